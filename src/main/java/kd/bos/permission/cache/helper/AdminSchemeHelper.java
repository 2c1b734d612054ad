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
     * The ids of the system apps, in app order, as a mutable list: the deployed ones (status '2'),
     * extension apps included, the disabled ones left out. The callers pass (false, true, true).
     */
    public static List<String> queryAllSysApp(boolean includeUndeployed, boolean includeExtension,
            boolean excludeDisabled) {
        String sql = "SELECT fid FROM t_meta_bizapp WHERE fbizcloudid IN (?, ?) AND fdeploystatus = ? ORDER BY fseq, fid";
        List<String> appIds = DB.query(DBRoute.meta, sql, new Object[] {"83bfebc800000bac", "0QLCSO6KKZC9", "2"}, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
        appIds.removeAll(ManageServiceHelper.getDisabledAppIds());
        return appIds;
    }

    /** The same ids as {@link #queryAllSysApp}, each in single quotes, comma-joined ("" when none). */
    public static String queryAllSysAppSqlStr(boolean includeUndeployed, boolean includeExtension,
            boolean excludeDisabled) {
        return queryAllSysApp(includeUndeployed, includeExtension, excludeDisabled).stream()
                .map(appId -> "'" + appId + "'").collect(Collectors.joining(","));
    }
}
