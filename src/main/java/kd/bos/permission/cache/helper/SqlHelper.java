/*
 * The SQL the lookups of this package share: a query that maps its first column to its second, and
 * an IN list of parameters.
 */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class SqlHelper {

    private SqlHelper() {
    }

    /** Runs the query and maps its first column to its second. */
    static Map<String, String> queryMap(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    /** "column IN (?, ...)", one parameter a value; with no values it matches no row. */
    static String in(String column, Collection<?> values) {
        return column + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }
}
