/* Stand-in for the platform's view of an open page, as its plugin sees it. */
package kd.bos.form;

import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares only a few of the platform view's methods; the platform interface has many more, such
 * as getPageId, which code built on this stub cannot call.
 */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showLoading(LocaleString text);

    void hideLoading();

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result, String operateName);

    void close();
}
