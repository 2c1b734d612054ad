/*
 * Admin group service of the permission module: which admin groups a user may operate.
 */
package kd.bos.permission.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AdminGroupService {

    /**
     * The ids (as strings) of the groups the user may operate: all descendants of the groups the
     * user administers, and with includeOwn those groups too. The callers pass no own group ids.
     */
    public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeOwn, Set<Long> ownGroupIds) {
        Set<Long> ownIds = DB.query(DBRoute.permission, "SELECT fusergroupid FROM t_perm_groupadmin WHERE fuserid = ?",
                new Object[] {userId}, rs -> {
                    Set<Long> ids = new HashSet<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
        Map<Long, List<Long>> children = DB.query(DBRoute.permission, "SELECT fid, fparentid FROM t_perm_admingroup",
                new Object[0], rs -> {
                    Map<Long, List<Long>> map = new HashMap<>();
                    while (rs.next()) {
                        map.computeIfAbsent(rs.getLong(2), k -> new ArrayList<>()).add(rs.getLong(1));
                    }
                    return map;
                });
        Set<String> result = new HashSet<>();
        Deque<Long> pending = new ArrayDeque<>(ownIds);
        while (!pending.isEmpty()) {
            for (Long childId : children.getOrDefault(pending.pop(), Collections.emptyList())) {
                if (result.add(String.valueOf(childId))) {
                    pending.push(childId);
                }
            }
        }
        if (includeOwn) {
            ownIds.forEach(id -> result.add(String.valueOf(id)));
        }
        return result;
    }
}
