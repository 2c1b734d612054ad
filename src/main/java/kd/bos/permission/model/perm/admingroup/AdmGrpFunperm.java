/*
 * A function permission (app, entity, permission item) given to an admin group, as carried in the
 * save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpFunperm {
    private String appId;
    private String entNum;
    private String permItemId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
