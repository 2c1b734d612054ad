/*
 * Permission item lookups of the permission module: item names and numbers.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermItemHelper {

    /** Item id -> name in the current language, else the item's own name. */
    public static Map<String, String> getAllPermItemIdNameMap() {
        return queryMap("SELECT p.fid, COALESCE(l.fname, p.fname) FROM t_perm_permitem p"
                + " LEFT JOIN t_perm_permitem_l l ON l.fid = p.fid AND l.flocaleid = ?",
                RequestContext.get().getLang().name());
    }

    public static Map<String, String> getAllPermItemIdNumberMap() {
        return queryMap("SELECT fid, fnumber FROM t_perm_permitem");
    }

    /** Runs the query and maps its first column to its second. */
    private static Map<String, String> queryMap(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }
}
