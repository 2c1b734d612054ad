/*
 * Stand-in for the platform's operation service: only the save of an admin group's permissions. The
 * option carries JSON change maps {group number: [item, ...]}; their items are deleted from and
 * inserted into the group's tables.
 */
package kd.bos.servicehelper.operation;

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
    /** Change map name (between "willDel"/"willAdd" and "Map"), table, then column and item field pairs. */
    private static final String[][] CHANGES = {
        {"Funperm", "t_perm_admingroupfunperm", "fappid", "appId", "fentitynum", "entNum", "fpermitemid", "permItemId"},
        {"BizUnit", "t_perm_admingroupbizunit", "forgid", "orgId"},
        {"Org", "t_perm_admingrouporg", "forgid", "orgId"},
        {"App", "t_perm_admingroupapp", "fappid", "appId"},
        {"OrgAddUser", "t_perm_admingroupadduser", "fuserid", "userId"}};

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
            for (String change : new String[] {"willDel", "willAdd"}) {
                for (String[] c : CHANGES) {
                    apply(change.equals("willDel"), c, groupId, items(option, change + c[0] + "Map", number));
                }
            }
        } catch (KDException e) {
            return result(false, e.getMessage());
        }
        return result(true, null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(OperateOption option, String key, String number) {
        Map<String, List<Map<String, Object>>> map =
                SerializationUtils.fromJsonString(option.getVariableValue(key, null), Map.class);
        return map == null ? null : map.get(number);
    }

    private static void apply(boolean delete, String[] change, long groupId, List<Map<String, Object>> items) {
        if (items == null) {
            return;
        }
        StringBuilder columns = new StringBuilder("fusergroupid");
        StringBuilder where = new StringBuilder("fusergroupid = ?");
        for (int i = 2; i < change.length; i += 2) {
            columns.append(", ").append(change[i]);
            where.append(" AND ").append(change[i]).append(" = ?");
        }
        String sql = delete ? "DELETE FROM " + change[1] + " WHERE " + where
                : "INSERT INTO " + change[1] + " (" + columns + ") VALUES (?"
                        + ", ?".repeat(change.length / 2 - 1) + ")";
        for (Map<String, Object> item : items) {
            Object[] params = new Object[change.length / 2];
            params[0] = groupId;
            for (int i = 3; i < change.length; i += 2) {
                params[i / 2] = item.get(change[i]);
            }
            DB.execute(DBRoute.permission, sql, params);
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
