/*
 * Org lookups of the permission module: number, name and corporate flag of orgs, their long
 * numbers in an org view (and the order those give), and the org pattern types.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgHelper {

    /** Org id -> {number, name in the current language, Boolean corporate} (null orgIds: all orgs). */
    public static Map<String, Object[]> getOrgInfoMap(Set<String> orgIds) {
        String sql = "SELECT o.fid, o.fnumber, l.fname, o.fiscorporateorg FROM t_org_org o"
                + " LEFT JOIN t_org_org_l l ON l.fid = o.fid AND l.flocaleid = ? WHERE " + in("o.fid", orgIds);
        return DB.query(DBRoute.basedata, sql, params(orgIds, RequestContext.get().getLang().name()), rs -> {
            Map<String, Object[]> orgInfo = new HashMap<>();
            while (rs.next()) {
                orgInfo.put(rs.getString(1),
                        new Object[] {rs.getString(2), rs.getString(3), "1".equals(rs.getString(4))});
            }
            return orgInfo;
        });
    }

    /** Org id -> its long number in the view, with the '!' separators turned into ' ' (null orgIds: all orgs). */
    public static Map<String, String> getOrgIdLongNumMap(Set<String> orgIds, long viewId) {
        return queryMap("SELECT forgid, REPLACE(flongnumber, '!', ' ') FROM t_org_structure WHERE fviewid = ? AND "
                + in("forgid", orgIds), params(orgIds, viewId));
    }

    /**
     * Sorts the ids in place by their long number in the view, so that each org's descendants follow it;
     * ids without a long number go last.
     */
    public static void orgDataSort(List<String> orgIds, long viewId) {
        Map<String, String> longNumbers = getOrgIdLongNumMap(new HashSet<>(orgIds), viewId);
        orgIds.sort(Comparator.comparing(longNumbers::get, Comparator.nullsLast(Comparator.<String>naturalOrder())));
    }

    /** Org pattern id -> its type. */
    public static Map<String, String> getOrgPatternTypeMap() {
        return queryMap("SELECT fid, ftype FROM t_org_pattern");
    }

    /** Runs the query and maps its first column to its second. */
    private static Map<String, String> queryMap(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    /** "column IN (?, ...)" over the ids: always true for null ids (all rows), false for no ids. */
    private static String in(String column, Set<String> ids) {
        if (ids == null) {
            return "1 = 1";
        }
        return column + " IN (" + (ids.isEmpty() ? "NULL" : String.join(", ", Collections.nCopies(ids.size(), "?")))
                + ")";
    }

    /** The values, then the org ids (if any) as numbers for the IN list. */
    private static Object[] params(Set<String> orgIds, Object... values) {
        List<Object> params = new ArrayList<>(Arrays.asList(values));
        if (orgIds != null) {
            orgIds.forEach(id -> params.add(Long.valueOf(id)));
        }
        return params.toArray();
    }
}
