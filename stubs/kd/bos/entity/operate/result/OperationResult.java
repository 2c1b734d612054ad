/* Stand-in for the platform's operation result: success, message and error lists. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message;
    private List<String> validateResult = new ArrayList<>();
    private List<String> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(List<String> validateResult) {
        this.validateResult = validateResult;
    }

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<String> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The host shows a result only through the view's showOperationResult, so there is nothing to turn off. */
    public void setShowMessage(boolean showMessage) {
    }
}
