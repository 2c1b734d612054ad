/*
 * An app given to an admin group, as carried in the save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpApp {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
