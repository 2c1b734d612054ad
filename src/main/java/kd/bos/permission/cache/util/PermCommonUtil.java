/*
 * Common functions of the permission module: entity names, which forms show on the permission
 * tree of a dimension, the "all users" apps, the super-admin strategy, closing data sets, and the
 * check that the current user administers an admin group.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.FormHelper;

public class PermCommonUtil {

    /** Entity number -> entity name in the current language. */
    public static Map<String, String> getAllEntNumAndNameMap() {
        return FormHelper.getEntityNameMap(null, RequestContext.get().getLang().name());
    }

    /**
     * Puts form number -> "true"/"false": whether the form shows on the tree of the dimension in
     * params ("dimension"). With params "dimDiffHide" "1", forms set only for other dimensions are
     * put as "false".
     */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> params, Map<String, String> statusMap) {
        Object dimension = params.get("dimension");
        boolean dimDiffHide = "1".equals(params.get("dimDiffHide"));
        for (String[] row : rows("SELECT fformnum, fdimension, fshowontree FROM t_perm_formshowontree")) {
            if (Objects.equals(row[1], dimension)) {
                statusMap.put(row[0], String.valueOf("1".equals(row[2])));
            } else if (dimDiffHide) {
                // A row of the dimension itself, read before or after, wins.
                statusMap.putIfAbsent(row[0], "false");
            }
        }
    }

    /** The ids of the "all users" apps. */
    public static List<String> getAllUserAppIds() {
        return rows("SELECT DISTINCT fappid FROM t_perm_alluserappent").stream().map(row -> row[0])
                .collect(Collectors.toList());
    }

    /**
     * Whether the super-admin ("old admin") strategy is on (t_perm_param "superadminstrategy" '1'); kept
     * in CacheMrg.
     */
    public static boolean isSuperAdminStrategy() {
        return CacheMrg.get(CacheMrg.HAS_ENABLE_OLD_ADMIN, () -> !rows("SELECT fvalue FROM t_perm_param"
                + " WHERE fkey = ? AND fvalue = ?", "superadminstrategy", "1").isEmpty());
    }

    public static void closeDataSet(DataSet[] dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /** Cancels the opening with a message when the current user administers no admin group. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (rows("SELECT fusergroupid FROM t_perm_groupadmin WHERE fuserid = ?",
                RequestContext.get().getCurrUserId()).isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您不是管理员，无权访问该页面。", "PermCommonUtil_0",
                    "bos-permission-cache"));
        }
    }

    /** Runs the query and returns its rows, each column as a string. */
    private static List<String[]> rows(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String[]> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
