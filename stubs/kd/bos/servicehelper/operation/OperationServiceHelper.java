/*
 * Stand-in for the platform's operation service: only the save of an admin group's permissions. The
 * option carries JSON change maps {group number: [item, ...]}; their items are deleted from and
 * inserted into the group's tables. What the group loses (function permissions, business units,
 * admin orgs, apps), every group below it loses too; extra users stay each group's own.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs "save" on "perm_admingroup" for the group objects[0]: all deletes first, then the inserts. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects,
            OperateOption option) {
        if (!"save".equals(operationKey) || !"perm_admingroup".equals(entity)) {
            return result(false, "Operation " + operationKey + " on " + entity + " is not supported.");
        }
        String number = objects[0].getString("number");
        try {
            Long groupId = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup WHERE fnumber = ?",
                    new Object[] {number}, rs -> rs.next() ? rs.getLong(1) : null);
            if (groupId == null) {
                return result(false, "Unknown admin group " + number + ".");
            }
            List<Long> group = List.of(groupId);
            List<Long> groupAndDescendants = withDescendants(groupId);

            execute("DELETE FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ?"
                    + " AND fpermitemid = ?", groupAndDescendants, items(option, "willDelFunpermMap", number),
                    "appId", "entNum", "permItemId");
            execute("DELETE FROM t_perm_admingroupbizunit WHERE fusergroupid = ? AND forgid = ?", groupAndDescendants,
                    items(option, "willDelBizUnitMap", number), "orgId");
            execute("DELETE FROM t_perm_admingrouporg WHERE fusergroupid = ? AND forgid = ?", groupAndDescendants,
                    items(option, "willDelOrgMap", number), "orgId");
            execute("DELETE FROM t_perm_admingroupapp WHERE fusergroupid = ? AND fappid = ?", groupAndDescendants,
                    items(option, "willDelAppMap", number), "appId");
            execute("DELETE FROM t_perm_admingroupadduser WHERE fusergroupid = ? AND fuserid = ?", group,
                    items(option, "willDelOrgAddUserMap", number), "userId");

            execute("INSERT INTO t_perm_admingroupfunperm (fusergroupid, fappid, fentitynum, fpermitemid)"
                    + " VALUES (?, ?, ?, ?)", group, items(option, "willAddFunpermMap", number),
                    "appId", "entNum", "permItemId");
            execute("INSERT INTO t_perm_admingroupbizunit (fusergroupid, forgid) VALUES (?, ?)", group,
                    items(option, "willAddBizUnitMap", number), "orgId");
            execute("INSERT INTO t_perm_admingrouporg (fusergroupid, forgid) VALUES (?, ?)", group,
                    items(option, "willAddOrgMap", number), "orgId");
            execute("INSERT INTO t_perm_admingroupapp (fusergroupid, fappid) VALUES (?, ?)", group,
                    items(option, "willAddAppMap", number), "appId");
            execute("INSERT INTO t_perm_admingroupadduser (fusergroupid, fuserid) VALUES (?, ?)", group,
                    items(option, "willAddOrgAddUserMap", number), "userId");
        } catch (KDException e) {
            return result(false, e.getMessage());
        }
        return result(true, null);
    }

    /** The group, then every group below it (through fparentid, all levels down). */
    private static List<Long> withDescendants(long groupId) {
        List<Long> groupIds = new ArrayList<>(List.of(groupId));
        for (int i = 0; i < groupIds.size(); i++) {
            groupIds.addAll(DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup WHERE fparentid = ?",
                    new Object[] {groupIds.get(i)}, rs -> {
                        List<Long> childIds = new ArrayList<>();
                        while (rs.next()) {
                            childIds.add(rs.getLong(1));
                        }
                        return childIds;
                    }));
        }
        return groupIds;
    }

    /** The items of the change map named key for the group number; none when the option has no such map. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(OperateOption option, String key, String number) {
        Map<String, List<Map<String, Object>>> map =
                SerializationUtils.fromJsonString(option.getVariableValue(key, null), Map.class);
        return map == null || map.get(number) == null ? List.of() : map.get(number);
    }

    /** Runs the statement once for each item and group: the group id, then the item's fields, as parameters. */
    private static void execute(String sql, List<Long> groupIds, List<Map<String, Object>> items, String... fields) {
        for (Map<String, Object> item : items) {
            for (Long groupId : groupIds) {
                List<Object> params = new ArrayList<>();
                params.add(groupId);
                for (String field : fields) {
                    params.add(item.get(field));
                }
                DB.execute(DBRoute.permission, sql, params.toArray());
            }
        }
    }

    private static OperationResult result(boolean success, String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        result.setMessage(message);
        if (message != null) {
            result.getAllErrorInfo().add(message);
        }
        return result;
    }
}
