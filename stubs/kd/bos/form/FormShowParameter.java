/* Stand-in for the platform's parameters a page is shown with: custom params, status, app id. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

/**
 * Holds only a few of the platform class's settings; it has no setFormId, for one, which the
 * platform class offers.
 */
public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private OperationStatus status = OperationStatus.VIEW;
    private String appId;
    private CloseCallBack closeCallBack;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
