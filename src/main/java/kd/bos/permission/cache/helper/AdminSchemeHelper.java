/*
 * Admin scheme lookups of the permission module: the system apps, i.e. the apps of the two system
 * clouds.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public class AdminSchemeHelper {

    /**
     * The ids of the system apps, in app order, as a mutable list.
     *
     * @param includeUndeployed also apps not deployed (otherwise only deploy status '2')
     * @param includeExtension also extension apps (those with an original app in fmasterid)
     * @param excludeDisabled leave out the disabled apps
     */
    public static List<String> queryAllSysApp(boolean includeUndeployed, boolean includeExtension,
            boolean excludeDisabled) {
        String sql = "SELECT fid FROM t_meta_bizapp WHERE fbizcloudid IN (?, ?) AND (? OR fdeploystatus = ?)"
                + " AND (? OR fmasterid IS NULL OR fmasterid = ?) ORDER BY fseq, fid";
        Object[] params = {"83bfebc800000bac", "0QLCSO6KKZC9", includeUndeployed, "2", includeExtension, ""};
        List<String> appIds = DB.query(DBRoute.meta, sql, params, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
        if (excludeDisabled) {
            appIds.removeAll(ManageServiceHelper.getDisabledAppIds());
        }
        return appIds;
    }

    /** The same ids as {@link #queryAllSysApp}, each in single quotes, comma-joined ("" when none). */
    public static String queryAllSysAppSqlStr(boolean includeUndeployed, boolean includeExtension,
            boolean excludeDisabled) {
        return queryAllSysApp(includeUndeployed, includeExtension, excludeDisabled).stream()
                .map(appId -> "'" + appId + "'").collect(Collectors.joining(","));
    }
}
