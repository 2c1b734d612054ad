/* Stand-in for the platform's run mode service: blacklisted app and cloud ids (t_perm_blacklist). */
package kd.bos.servicehelper.runmode;

import java.util.StringJoiner;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static String getAppIdFromBlacklist() {
        return quotedIds("runmodeapp");
    }

    public static String getCloudIdsFromBlackList() {
        return quotedIds("runmodecloud");
    }

    /** The ids of the kind, each in single quotes, comma-joined; "" when none. */
    private static String quotedIds(String kind) {
        return DB.query(DBRoute.base, "SELECT fid FROM t_perm_blacklist WHERE fkind = ?", new Object[] {kind}, rs -> {
            StringJoiner ids = new StringJoiner(",");
            while (rs.next()) {
                ids.add("'" + rs.getString(1) + "'");
            }
            return ids.toString();
        });
    }
}
