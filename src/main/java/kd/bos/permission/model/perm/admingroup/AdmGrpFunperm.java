/*
 * A function permission (app, entity, permission item) given to an admin group, as carried in the
 * save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpFunperm {
    private String appId;
    private String entNum;
    private String permItemId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
