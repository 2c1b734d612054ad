/*
 * Admin group facts of the permission module (HR domain, top level), from the admin group rows
 * kept in CacheMrg.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.AdminDomainHelper;

public class AdminPermCache {

    /** Whether any of the groups belongs to the HR domain. */
    public static boolean hasHrDomainAdminGroup(Set<Long> adminGroupIds) {
        Long hrDomainId = AdminDomainHelper.getHrDomainId();
        if (hrDomainId == null) {
            return false;
        }
        return adminGroupIds.stream().map(AdminPermCache::getAdminGroup)
                .anyMatch(group -> group != null && group[1] == hrDomainId);
    }

    /** Whether the group is at the top level (level 1). */
    public static boolean isTopLevelAdminGroup(Long adminGroupId) {
        long[] group = getAdminGroup(adminGroupId);
        return group != null && group[0] == 1L;
    }

    /** {level, domain id} of the group, read once and then kept in CacheMrg; null when there is no such group. */
    private static long[] getAdminGroup(Long adminGroupId) {
        Map<Long, long[]> groups = CacheMrg.get(CacheMrg.ADMIN_GROUP, ConcurrentHashMap::new);
        return groups.computeIfAbsent(adminGroupId, id -> DB.query(DBRoute.permission,
                "SELECT flevel, fdomainid FROM t_perm_admingroup WHERE fid = ?", new Object[] {id},
                rs -> rs.next() ? new long[] {rs.getLong(1), rs.getLong(2)} : null));
    }
}
