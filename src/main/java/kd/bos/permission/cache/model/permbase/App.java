/*
 * App fields of a permission tree item: id, number, name and sequence.
 */
package kd.bos.permission.cache.model.permbase;

/**
 * Holds the app level of a permission tree item, adding app id, number, name and sequence to the
 * inherited cloud fields; Entity and PermItem extend it. AppHelper.getAppMap sets only these app
 * fields, leaving the cloud ones null, and the sequence is null when the row has none.
 */
public class App extends Cloud {
    private String appId;
    private String appNumber;
    private String appName;
    private Integer appSeq;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Integer getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(Integer appSeq) {
        this.appSeq = appSeq;
    }
}
