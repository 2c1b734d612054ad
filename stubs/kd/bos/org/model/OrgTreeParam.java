/* Stand-in for the platform's org tree parameter: the view and whether disabled or frozen orgs count. */
package kd.bos.org.model;

public class OrgTreeParam {
    private long orgViewId;
    private boolean includeDisable;
    private boolean includeFreeze;

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }
}
