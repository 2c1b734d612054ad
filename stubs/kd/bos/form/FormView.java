/*
 * Stand-in for the platform's view of an open page: its show parameter, page cache, controls and
 * model, and what the page shows (notifications, the loading text, the confirmation waiting for an
 * answer, the list form shown, hidden controls, closed). Shown texts gather in messages until the
 * host takes them.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView {
    /** A confirmation on screen, waiting for the user's answer. */
    public record Confirm(String message, String detail, ConfirmCallBackListener listener) {
    }

    private final FormShowParameter parameter;
    private final Map<String, Control> controls;
    private final AbstractFormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private AbstractFormPlugin plugin;
    private String loadingText;
    private Confirm confirm;
    private ListShowParameter shownList;
    private DynamicObjectCollection shownRows;
    private boolean closed;

    public FormView(FormShowParameter parameter, Map<String, Control> controls, AbstractFormDataModel model) {
        this.parameter = parameter;
        this.controls = controls;
        this.model = model;
        model.setChangeListener(args -> plugin.propertyChanged(args));
        // As the client's grid does, a change of the entry's rows clears its selection.
        model.setEntryChangeListener(key -> this.<EntryGrid>getControl(key).selectRows());
    }

    /** Starts a request: the plugin that handles it, and no listeners left from the last request. */
    public void beginRequest(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        controls.values().forEach(Control::clearListeners);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** What the page has shown since the last call, and no more. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public Confirm takeConfirm() {
        Confirm taken = confirm;
        confirm = null;
        return taken;
    }

    public ListShowParameter getShownList() {
        return shownList;
    }

    public DynamicObjectCollection getShownRows() {
        return shownRows;
    }

    public void closeShownList() {
        shownList = null;
        shownRows = null;
    }

    public Set<String> getHidden() {
        return Collections.unmodifiableSet(hidden);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showLoading(LocaleString text) {
        loadingText = text.toString();
    }

    @Override
    public void hideLoading() {
        loadingText = null;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        messages.add("success: " + message);
    }

    /** The host always shows the current state of every control, so there is nothing to send. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
                messages.add("hidden: " + key);
            }
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirm = new Confirm(message, detail, listener);
        messages.add("confirm: " + message + (detail == null || detail.isEmpty() ? "" : " [" + detail + "]"));
    }

    /** Shows a list form: the rows of its form that pass its filters. */
    @Override
    public void showForm(FormShowParameter shown) {
        shownList = (ListShowParameter) shown;
        List<QFilter> filters = shownList.getListFilterParameter().getQFilters();
        shownRows = QueryServiceHelper.query(shownList.getBillFormId(), "id,number,name",
                filters.toArray(new QFilter[0]));
        messages.add("list " + shownList.getBillFormId() + ":");
        shownRows.forEach(row -> messages.add("  " + row.get("id") + " " + row.get("number") + " " + row.get("name")));
    }

    /** Runs a form operation through the plugin: before (which may cancel it), then after, with a successful result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            showErrorNotification(before.getCancelMessage());
            return result;
        }
        result.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (!result.isSuccess()) {
            showErrorNotification(operateName + ": " + result.getMessage());
        }
    }

    /** Closes the page at once; the host asks the plugin before it calls this. */
    @Override
    public void close() {
        closed = true;
        messages.add("closed");
    }
}
