/*
 * Admin domain lookups of the permission module: the HR domain and the apps in each domain's range.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class AdminDomainHelper {

    /** Domain id -> the distinct app ids of its range. */
    public static Map<Long, Set<String>> getDomainIdAppIdSetMap(Set<Long> domainIds) {
        String sql = "SELECT DISTINCT fid, fappid FROM t_perm_admindomainrange WHERE " + SqlHelper.in("fid", domainIds);
        return DB.query(DBRoute.permission, sql, domainIds.toArray(), rs -> {
            Map<Long, Set<String>> domainApps = new HashMap<>();
            while (rs.next()) {
                domainApps.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getString(2));
            }
            return domainApps;
        });
    }

    /** The id of the HR domain (t_perm_param "hrdomain"); null when there is none. */
    public static Long getHrDomainId() {
        String hrDomain = SqlHelper.queryMap(DBRoute.permission, "SELECT fkey, fvalue FROM t_perm_param WHERE fkey = ?",
                "hrdomain").get("hrdomain");
        return StringUtils.isEmpty(hrDomain) ? null : Long.valueOf(hrDomain);
    }
}
