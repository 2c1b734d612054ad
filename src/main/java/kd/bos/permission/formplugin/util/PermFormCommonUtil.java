/*
 * Common functions of the permission forms: single-org mode, the standard cloud and app
 * blacklists, and closing a form.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;

public class PermFormCommonUtil {

    /** Whether single-org mode is on (t_perm_param "singleorg" '1'). */
    public static boolean isSingleOrg() {
        return !queryIds("SELECT fvalue FROM t_perm_param WHERE fkey = ? AND fvalue = ?", "singleorg", "1").isEmpty();
    }

    /** The app ids of the standard blacklist, as a mutable list. */
    public static List<String> getAppIdsFromStdBlackList() {
        return queryIds("SELECT fid FROM t_perm_blacklist WHERE fkind = ?", "stdapp");
    }

    /** The cloud ids of the standard blacklist, as a mutable list. */
    public static List<String> getCloudIdsFromStdBlackList() {
        return queryIds("SELECT fid FROM t_perm_blacklist WHERE fkind = ?", "stdcloud");
    }

    /** Closes the form without asking again. */
    public static void closeClientForm(IFormView view) {
        view.close();
    }

    /** Runs the query and returns its first column. */
    private static List<String> queryIds(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
