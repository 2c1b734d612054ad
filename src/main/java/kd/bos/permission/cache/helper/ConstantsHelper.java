/*
 * Shared texts of the permission module.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    /** The name of the save operation, "保存". */
    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_0", "bos-permission-cache");
    }
}
