/* Stand-in for the platform's app management service: disabled clouds and apps (t_perm_blacklist). */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class ManageServiceHelper {
    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledCloudIds() {
        return getBlacklistIds("disabledcloud");
    }

    public static Set<String> getDisabledAppIds() {
        return getBlacklistIds("disabledapp");
    }

    /** The ids of one kind of t_perm_blacklist (also read by the run mode service). */
    public static Set<String> getBlacklistIds(String kind) {
        return DB.query(DBRoute.base, "SELECT fid FROM t_perm_blacklist WHERE fkind = ?", new Object[] {kind}, rs -> {
            Set<String> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
