/*
 * Stand-in for the host program that loads this plug-in: it opens a page from its definition and
 * turns each user action into a request. Every request gets a fresh plugin instance, which is given
 * the view and initialized before the event's handler runs; the page cache and the model carry the
 * state between requests. Node queries that the plugin asks the client for are sent as the next
 * requests. A handler's error is shown as an error notification, as the client shows it.
 */
package kd.bos.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormHost {
    private final Class<?> pluginClass;
    private final FormView view;
    private boolean open;

    @SuppressWarnings("unchecked")
    private FormHost(String formId, Map<String, String> params) throws IOException, ClassNotFoundException {
        Map<String, Object> definition;
        try (InputStream in = FormHost.class.getResourceAsStream("/forms/" + formId + ".json")) {
            definition = new ObjectMapper().readValue(in, Map.class);
        }
        pluginClass = Class.forName((String) definition.get("plugin"));
        Map<String, Control> controls = new LinkedHashMap<>();
        ((Map<String, String>) definition.get("controls")).forEach((key, type) -> controls.put(key, newControl(type, key)));
        ((List<String>) definition.get("checkDescendants")).forEach(key -> ((TreeView) controls.get(key)).setCheckDescendants(true));
        AbstractFormDataModel model = new AbstractFormDataModel(formId, (Map<String, String>) definition.get("fields"),
                (Map<String, Map<String, String>>) definition.get("entries"));
        FormShowParameter parameter = new FormShowParameter();
        params.forEach((key, value) -> {
            if ("status".equals(key)) {
                parameter.setStatus(OperationStatus.valueOf(value));
            } else if ("appId".equals(key)) {
                parameter.setAppId(value);
            } else {
                parameter.getCustomParams().put(key, value);
            }
        });
        view = new FormView(parameter, controls, model);
    }

    private static Control newControl(String type, String key) {
        switch (type) {
            case "Tab":
                return new Tab(key);
            case "TreeView":
                return new TreeView(key);
            case "Search":
                return new Search(key);
            case "Toolbar":
                return new Toolbar(key);
            case "EntryGrid":
                return new EntryGrid(key);
            case "BasedataEdit":
                return new BasedataEdit(key);
            default:
                return new Control(key);
        }
    }

    /**
     * Opens the page: "status" and "appId" go to the show parameter, the other params are custom
     * params. Once preOpenForm lets the page open, the opener takes the group's edit lock for a page
     * opened in EDIT status; when an opening handler fails, the page does not open and the lock is
     * released. The values set while the page opens are the model's starting point.
     */
    public static FormHost open(String formId, Map<String, String> params) throws IOException, ClassNotFoundException {
        FormHost host = new FormHost(formId, params);
        AbstractFormPlugin plugin = host.begin(host.pluginClass);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(host.view.getFormShowParameter());
        plugin.preOpenForm(e);
        if (e.isCancel()) {
            host.view.showErrorNotification(e.getCancelMessage());
            return host;
        }
        boolean edit = host.view.getFormShowParameter().getStatus() == OperationStatus.EDIT;
        if (edit) {
            MutexHelper.require("perm_admingroup", "modify", params.get("adminGroupId"));
        }
        host.open = host.run(plugin, p -> {
            p.afterCreateNewData(new EventObject(host.view));
            p.afterBindData(new EventObject(host.view));
        });
        if (!host.open && edit) {
            MutexHelper.release("perm_admingroup", "modify", params.get("adminGroupId"));
        }
        ((AbstractFormDataModel) host.view.getModel()).clearChanges();
        return host;
    }

    public boolean isOpen() {
        return open && !view.isClosed();
    }

    public FormView getView() {
        return view;
    }

    private AbstractFormPlugin begin(Class<?> type) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
            view.beginRequest(plugin);
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void request(Consumer<AbstractFormPlugin> handler) {
        run(begin(pluginClass), handler);
    }

    /** Runs the handler in the plugin's request, then the node queries it asked for; false when the handler failed. */
    private boolean run(AbstractFormPlugin plugin, Consumer<AbstractFormPlugin> handler) {
        boolean done = true;
        try {
            plugin.initialize();
            handler.accept(plugin);
        } catch (RuntimeException e) {
            view.showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
            done = false;
        }
        for (Control control : view.getControls().values()) {
            if (control instanceof TreeView) {
                TreeView tv = (TreeView) control;
                for (String nodeId : tv.takePendingQueries()) {
                    request(p -> tv.getQueryListeners().forEach(l -> l.queryTreeNodeChildren(new TreeNodeEvent(tv, nodeId))));
                }
            }
        }
        return done;
    }

    public void selectTab(String tabKey) {
        if (view.getHidden().contains(tabKey)) {
            view.showErrorNotification(tabKey + " is hidden");
            return;
        }
        request(p -> view.getControls().values().stream().filter(Tab.class::isInstance).map(Tab.class::cast)
                .forEach(tab -> tab.getTabSelectListeners().forEach(l -> l.tabSelected(new TabSelectEvent(tab, tabKey)))));
    }

    private TreeNode shownNode(TreeView tv, String nodeId) {
        TreeNode node = tv.findNode(nodeId);
        if (node == null) {
            view.showErrorNotification("node " + nodeId + " is not on screen in " + tv.getKey());
        }
        return node;
    }

    /** Expands a node; its children are asked for once, when it has an empty children list. */
    public void expand(String treeKey, String nodeId) {
        TreeView tv = view.getControl(treeKey);
        TreeNode node = shownNode(tv, nodeId);
        if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
            request(p -> tv.getQueryListeners().forEach(l -> l.queryTreeNodeChildren(new TreeNodeEvent(tv, nodeId))));
        }
        tv.expand(nodeId);
    }

    public void check(String treeKey, String nodeId, boolean checked) {
        TreeView tv = view.getControl(treeKey);
        TreeNode node = shownNode(tv, nodeId);
        if (node != null) {
            tv.setChecked(nodeId, checked);
            request(p -> tv.getCheckListeners().forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(tv, nodeId, checked))));
        }
    }

    public void search(String searchKey, String text) {
        Search search = view.getControl(searchKey);
        request(p -> search.getEnterListeners().forEach(l -> l.search(new SearchEnterEvent(search, text))));
    }

    public void click(String key) {
        Control control = view.getControl(key);
        request(p -> control.getClickListeners().forEach(l -> {
            l.beforeClick(new BeforeClickEvent(control));
            l.click(new EventObject(control));
        }));
    }

    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = view.getControl(toolbarKey);
        request(p -> toolbar.getItemClickListeners().forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey))));
    }

    public void setValue(String key, String value) {
        request(p -> p.getModel().setValue(key, value));
    }

    /** Selects entry rows; a row the entry doesn't have is refused. */
    public void selectRows(String entryKey, int... rows) {
        for (int row : rows) {
            if (row < 0 || row >= entryRows(entryKey).size()) {
                view.showErrorNotification("row " + row + " is not in " + entryKey);
                return;
            }
        }
        view.<EntryGrid>getControl(entryKey).selectRows(rows);
    }

    public void answer(MessageBoxResult result) {
        FormView.Confirm confirm = view.takeConfirm();
        if (confirm == null) {
            view.showErrorNotification("no confirmation on screen");
            return;
        }
        run(begin(confirm.listener().getPlugin().getClass()),
                p -> p.confirmCallBack(new MessageBoxClosedEvent(view, confirm.listener().getCallBackId(), result)));
    }

    /** Chooses rows of the list form shown, by id, and closes it. */
    public void pick(List<Long> ids) {
        if (view.getShownList() == null) {
            view.showErrorNotification("no list on screen");
            return;
        }
        if (ids.size() > 1 && !view.getShownList().isMultiSelect()) {
            view.showErrorNotification("the list takes one row");
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            if (view.getShownRows().stream().noneMatch(row -> id.equals(row.get("id")))) {
                view.showErrorNotification(id + " is not in the list");
                return;
            }
            rows.add(new ListSelectedRow(id));
        }
        CloseCallBack callBack = view.getShownList().getCloseCallBack();
        view.closeShownList();
        run(begin(callBack.getPlugin().getClass()), p -> p.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), rows)));
    }

    /** Asks the plugin before the page closes; it closes unless the plugin cancels. */
    public void close() {
        request(p -> {
            BeforeClosedEvent e = new BeforeClosedEvent(view);
            p.beforeClosed(e);
            if (!e.isCancel()) {
                view.close();
            }
        });
    }

    /** Calls a public method of the page's plugin by name in a request, as a client's call does, and returns its result. */
    public Object invoke(String method, String... args) {
        Object[] result = new Object[1];
        request(p -> {
            for (Method m : pluginClass.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = m.getParameterTypes()[i] == long.class ? (Object) Long.parseLong(args[i]) : args[i];
                    }
                    try {
                        result[0] = m.invoke(p, values);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                    }
                }
            }
        });
        return result[0];
    }

    public List<DynamicObject> entryRows(String entryKey) {
        return ((AbstractFormDataModel) view.getModel()).getEntryRows(entryKey);
    }
}
