/*
 * Org lookups of the permission module: number, name and corporate flag of orgs, their long
 * numbers in an org view (and the order those give), and the org pattern types.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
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

    /** Org id -> {number, name in the current language, Boolean corporate}. */
    public static Map<String, Object[]> getOrgInfoMap(Set<String> orgIds) {
        String sql = "SELECT o.fid, o.fnumber, l.fname, o.fiscorporateorg FROM t_org_org o"
                + " LEFT JOIN t_org_org_l l ON l.fid = o.fid AND l.flocaleid = ? WHERE " + SqlHelper.in("o.fid", orgIds);
        return DB.query(DBRoute.basedata, sql, params(orgIds, RequestContext.get().getLang().name()), rs -> {
            Map<String, Object[]> orgInfo = new HashMap<>();
            while (rs.next()) {
                orgInfo.put(rs.getString(1),
                        new Object[] {rs.getString(2), rs.getString(3), "1".equals(rs.getString(4))});
            }
            return orgInfo;
        });
    }

    /** Org id -> its long number in the view, with the '!' separators turned into ' '. */
    public static Map<String, String> getOrgIdLongNumMap(Set<String> orgIds, long viewId) {
        return SqlHelper.queryMap(DBRoute.basedata, "SELECT forgid, REPLACE(flongnumber, '!', ' ') FROM t_org_structure"
                + " WHERE fviewid = ? AND " + SqlHelper.in("forgid", orgIds), params(orgIds, viewId));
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
        return SqlHelper.queryMap(DBRoute.basedata, "SELECT fid, ftype FROM t_org_pattern");
    }

    /** The value, then the org ids as numbers for the IN list. */
    private static Object[] params(Set<String> orgIds, Object value) {
        List<Object> params = new ArrayList<>(Collections.singletonList(value));
        orgIds.forEach(id -> params.add(Long.valueOf(id)));
        return params.toArray();
    }
}
