/* Stand-in for the platform's run mode service: blacklisted app and cloud ids (t_perm_blacklist). */
package kd.bos.servicehelper.runmode;

import java.util.stream.Collectors;
import kd.bos.servicehelper.smc.ManageServiceHelper;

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
        return ManageServiceHelper.getBlacklistIds(kind).stream().map(id -> "'" + id + "'")
                .collect(Collectors.joining(","));
    }
}
