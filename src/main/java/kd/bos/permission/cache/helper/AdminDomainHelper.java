/*
 * Admin domain lookups of the permission module: the apps in each domain's range.
 */
package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AdminDomainHelper {

    /** Domain id -> the distinct app ids of its range (null domainIds: all domains). */
    public static Map<Long, Set<String>> getDomainIdAppIdSetMap(Set<Long> domainIds) {
        String sql = "SELECT DISTINCT fid, fappid FROM t_perm_admindomainrange";
        if (domainIds != null) {
            sql += " WHERE fid IN ("
                    + (domainIds.isEmpty() ? "NULL" : String.join(", ", Collections.nCopies(domainIds.size(), "?")))
                    + ")";
        }
        Object[] params = domainIds == null ? new Object[0] : domainIds.toArray();
        return DB.query(DBRoute.permission, sql, params, rs -> {
            Map<Long, Set<String>> domainApps = new HashMap<>();
            while (rs.next()) {
                domainApps.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getString(2));
            }
            return domainApps;
        });
    }
}
