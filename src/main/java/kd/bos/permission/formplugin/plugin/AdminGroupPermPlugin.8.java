/*
 * Tracks the permission and extra-user edits of one admin group form in the page cache as JSON
 * until the group is saved. Checked permission nodes are parsed into app|entity|item keys and
 * merged into a grouped source map. The same keys go into the pending-add and pending-delete sets,
 * and the selected-permission tree is redrawn from the full current set. Extra users follow the
 * same add/delete bookkeeping on the entry grid. Saving may first ask for confirmation when child
 * groups exist, and organisation ids for either org view are queried, sorted and cached per group.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    /**
     * Looked up by entity number in addSys to give a newly created permission group bean its
     * display name.
     */
    private Map<String, String> sysNodeNameMap;
    /**
     * Assigned when the left business unit tree is queried: keys are org ids, values are empty,
     * and a copy is also stored under bizUnitNodeMap in the page cache.
     */
    private Map<String, String> bizUnitNodeMap;
    /**
     * Same shape as bizUnitNodeMap, but assigned for the management organisation view ("01") and
     * cached under adminOrgNodeMap.
     */
    private Map<String, String> adminOrgNodeMap;

    /*
     * PART: sysright
     * FUNC: methods about sysright
     */
    private void addSys() {
        TreeView tv = this.getControl("systree");
        // Nothing is cached or redrawn unless at least one node is checked, so an empty selection
        // only shows a tip.
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermPlugin_25", "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;// 用户还没有选择任何权限
        }

        IPageCache pageCache = this.getPageCache();
        // Setting dataChanged makes isConfirmChanged consider the form dirty on save.
        this.getPageCache().put("dataChanged", "true");
        pageCache.put("sys_change", "true");

        // Keyed by "app|entity"; each value is a serialized AdminGroupSysSearchBean that holds
        // that entity's permission items.
        Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);

        Map<String, List<String>> entityPermItems = new LinkedHashMap<>(16);
        Set<String> addIds = new LinkedHashSet<>(16);

        for (String nodeId : checkedNodeIds) {
            // Only permission item leaves are handled; other checked nodes are skipped. For an id
            // like "permitem#P1@E1|A1", the last '#', '@' and '|' split it into item P1, entity E1
            // and app A1. Using the last occurrence means any extra separators must sit in earlier
            // segments.
            if (nodeId.startsWith("permitem#")) {
                int permItem = nodeId.lastIndexOf('#');
                int entity = nodeId.lastIndexOf('@');
                int app = nodeId.lastIndexOf('|');
                String permItemSub = nodeId.substring(permItem + 1, entity);
                String entitySub = nodeId.substring(entity + 1, app);
                String appSub = nodeId.substring(app + 1);
                // 记录新增的权限
                addIds.add(appSub + "|" + entitySub + "|" + permItemSub);
                // Groups items by "A1|E1" in check order, so each entity's bean is updated once
                // below.
                entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList<>(10)).add(permItemSub);
            }
        }

        for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {// 添加
            String appEntity = entry.getKey();
            String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
            List<String> permItems = entry.getValue();
            String source = dataSource.get(appEntity);
            // An entity without a bean gets a new one. Otherwise the items are appended to the
            // existing bean's list and it is re-serialized.
            if (StringUtils.isEmpty(source)) {// 新的数据
                AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, sysNodeNameMap.get(entityNum), permItems);
                dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
            } else {
                // 按分组添加数据
                AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                bean.getPermItems().addAll(permItems);
                dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
            }
        }

        // The whole map is written back because the cache only holds strings; changes to the local
        // map are lost without this put.
        this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));

        // 添加的缓存
        updateAddCache(addIds, true, "sys_add_ids");
        // 添加后取消标记为删除
        updateDelCache(addIds, false, "sys_del_ids");
        rebuildSysRightTree(true, addIds);

        // 取消选中tree target
        tv.uncheckNodes(checkedNodeIds);

    }



    /**
     * Adds or removes perms in the Current_SysData set, writes it back, then redraws
     * selectedsystree from scratch. An empty set shows only the common-right root node; otherwise
     * the tree is built from the set under the selected-system root text.
     */
    private void rebuildSysRightTree(boolean isAdd, Set<String> perms) {
        IPageCache pageCache = this.getPageCache();
        String adminGroupPermStr = pageCache.get("Current_SysData");
        Set<String> adminGroupPerm = new LinkedHashSet<>(16);
        if (StringUtils.isNotEmpty(adminGroupPermStr)) {
            adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, LinkedHashSet.class);
        }
        if (isAdd) {
            adminGroupPerm.addAll(perms);
        } else {
            adminGroupPerm.removeAll(perms);
        }
        pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
        TreeView tv = this.getControl("selectedsystree");
        // All nodes are deleted first because the tree is rebuilt whole rather than patched.
        tv.deleteAllNodes();
        if (adminGroupPerm.size() == 0) {
            TreeNode commonRightRootNode = this.getCommonRightRootNode();
            tv.addNode(commonRightRootNode);
        } else {
            this.getSelectPermRootNode(tv, adminGroupPerm, this.getSelectSysRootNodeText(), false);
        }
    }

    // true代表更新成功
    private boolean updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {
        String toDeleteIdsJson = this.getPageCache().get(cacheKey);
        Set<String> toDeleteIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
            toDeleteIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
        }
        boolean idsChanged;
        if (isDelete) {
            idsChanged = toDeleteIdSet.addAll(ids);
        } else {
            idsChanged = toDeleteIdSet.removeAll(ids);
        }
        if (idsChanged) {
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeleteIdSet));
        }
        return idsChanged;
    }

    // true代表更新成功
    private boolean updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {
        String toAddIdsJson = this.getPageCache().get(cacheKey);
        Set<String> toAddIdSet = new LinkedHashSet<>(16);
        if (StringUtils.isNotEmpty(toAddIdsJson)) {
            toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, LinkedHashSet.class);
        }
        boolean idsChanged;
        if (isAdd) {
            idsChanged = toAddIdSet.addAll(ids);
        } else {
            idsChanged = toAddIdSet.removeAll(ids);
        }
        if (idsChanged) {
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
        }
        return idsChanged;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the three toolbar keys below act; any other item key is ignored.
        switch (itemKey) {
            case "btn_save":
                this.saveItemClick();
                break;

            case "add_user":
                this.showUserList();
                break;

            case "del_user":
                this.deleteExtraUser();
                break;
            default:
                break;
        }

    }

    private void saveItemClick() {
        // Assumes the usergroup field holds a value; its id is used to look up child groups.
        DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
        Long adminGroupId = currentAdminGroup.getLong("id");

        // 有变动且存在下级分组时，先弹出确认框
        if (isConfirmChanged(adminGroupId)) {
            return;
        }

        OperateOption opt = OperateOption.create();
        // 调用保存模型操作
        this.getView().invokeOperation("bos_perm_save", opt);

    }

    /**
     * Returns true only when the form has unsaved changes and some perm_admingroup row has this
     * group as its parent. In that case it has already shown an OK/Cancel box.
     */
    private boolean isConfirmChanged(Long adminGroupId) {
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.isEmpty(pageCache.get("dataChanged"))) {
            return false;
        }

        // 有变动
        if (QueryServiceHelper.exists("perm_admingroup",
            new QFilter[] {new QFilter("parent", "=", adminGroupId)})) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_save", this);
            this.getView()
                .showConfirm(
                    ResManager.loadKDString("授权内容调整会影响下级管理员分组管辖范围，确认保存吗？", "AdminGroupPermPlugin_21",
                        "bos-permission-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmCallBacks);

            // 取消确认校验消息参数
            this.getPageCache().put("bos_perm_save_confirmorvalidate", "cancel");
            return true;
        }

        return false;
    }

    /**
     * 删除扩展人
     */
    private void deleteExtraUser() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Nothing is changed when no row is selected.
        int[] rowIndex = entryGrid.getSelectRows();
        if (null == rowIndex || rowIndex.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminGroupPermPlugin_26",
                "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;// 用户还没有选择任何人
        }

        // 当前管理员分组扩展人id
        String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
        // Current_ExtraUser holds user ids as strings, so the grid's Long ids are converted with
        // String.valueOf to match.
        Set<String> curExtraUserIds = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
        Set<String> delIds = new HashSet<>(16);

        // 收集选中行的用户id
        for (int index : rowIndex) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            if (null != entryRowEntity) {
                Long userId = (Long) entryRowEntity.get("admin_exception_user_id");
                if (null != userId) {
                    delIds.add(String.valueOf(userId));
                }
            }
        }

        this.getPageCache().put("dataChanged", "true");
        this.getPageCache().put("extraUser_change", "true");
        // delIds要撤销已经添加的用户，并且执行删除
        updateAddCache(delIds, false, "user_add_ids");
        // 标记删除的用户
        updateDelCache(delIds, true, "user_del_ids");
        // Rows are deleted only after their user ids are read, because deleting first would leave
        // the indexes pointing at missing or shifted rows.
        this.getModel().deleteEntryRows("entryentity", rowIndex);

        // 保存当前分组中所有扩展人员
        curExtraUserIds.removeAll(delIds);
        this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(curExtraUserIds));

    }

    /**
     * 显示用户f7列表
     */
    private void showUserList() {
        // 当前管理员分组扩展人id
        String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
        Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
        // Cached ids are strings; they are parsed to Long because the service takes a Set<Long>. A
        // non-numeric id would throw NumberFormatException here.
        Set<Long> extraUserIds = extraUserIdsStr.stream().map(Long::parseLong).collect(Collectors.toSet());

        ListShowParameter lsp = AdmGrpOrgAddUserService.getUserF7LspMap(null, extraUserIds);

        if (null == lsp) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("获取用户弹框列表失败。", "AdminGroupTreeListPlugin_21",
                        "bos-permission-formplugin", new Object[0]));
            return;
        }
        // 设置回调
        lsp.setCloseCallBack(new CloseCallBack(this, "addUser"));

        this.getView().showForm(lsp);
    }

    /**
     * Returns org ids (forgid), not long numbers, sorted by OrgHelper for the chosen view. The
     * query result is cached both as a tree data source and under a per-group key. For example,
     * group 42 with view "15" reads t_perm_admingroupbizunit, caches under "42_BizDatas" and sorts
     * with view id 15.
     */
    private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType,
        boolean isLeftTree) {
        // 判断是 管理组织树还是业务单元树
        String entryTableName = "";
        String entryKeyField = "forgId";
        String originOrgDataCacheKey = "";

        if (orgViewType.equals("01")) {
            entryTableName = "t_perm_admingrouporg";
            originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
        } else if (orgViewType.equals("15")) {
            entryTableName = "t_perm_admingroupbizunit";
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
        }

        StringBuilder sql = new StringBuilder();
        // Group id 0 ignores the link tables and lists every enabled, unfrozen org in the view, so
        // no entry table is needed.
        if (adminGroupId == 0) {
            sql.append(" SELECT os.forgid FROM t_org_org org ").append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
                .append(" and fviewid = ").append(Long.parseLong(orgViewType))
                .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ");
        } else {
            sql.append(" SELECT os.forgid ").append(" FROM ").append(entryTableName).append(" pa ")
                .append(" INNER JOIN t_org_org org ON org.fid = pa.").append(entryKeyField)
                .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ").append(" and fviewid = ")
                .append(Long.parseLong(orgViewType)).append(" WHERE pa.fusergroupid = ").append(adminGroupId);
            // Only the left, assignable tree filters out disabled or frozen orgs. The right tree
            // shows every linked org, whatever its state.
            if (isLeftTree) {
                // 展示的是允许分配的，要过滤掉冻结的
                sql.append(" AND org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
            }
        }
        Set<String> orgIdSet = new LinkedHashSet<>(1000);
        Map<String, String> orgNodeMap = new HashMap<>(1000);
        Set<AdminGroupOrgSearchBean> dataSourceSet = new LinkedHashSet<>(1000);
        try (DataSet ds = DB.queryDataSet("AdminGroupPermPlugin_queryOrgLongNumberByAdminGroupId",
            DBRoute.basedata, sql.toString()).distinct()) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String orgId = row.getString("forgid");
                orgIdSet.add(orgId);
                orgNodeMap.put(orgId, "");
                // Each bean carries only the org id; its other text fields are empty and the
                // boolean is false.
                dataSourceSet.add(new AdminGroupOrgSearchBean(orgId, ""    , "", false, "", ""));
            }
        }
        List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(dataSourceSet);
        // 构造左边树
        if (isLeftTree && orgViewType.equals("15")) {
            // 业务单元树
            bizUnitNodeMap = orgNodeMap;
            this.getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
            this.getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));

        } else if (isLeftTree && orgViewType.equals("01")) {
            // 管理组织树
            adminOrgNodeMap = orgNodeMap;
            this.getPageCache().put("adminOrgNodeMap", SerializationUtils.toJsonString(adminOrgNodeMap));
            this.getPageCache().put("adminLeftSource", SerializationUtils.toJsonString(dataSource));

        } else if (!isLeftTree && orgViewType.equals("15")) {
            // 右边树
            this.getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));

        } else {
            this.getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));

        }

        // 构造排好序的组织id集合
        long viewId = 1L;
        if (orgViewType.equals("15")) {
            viewId = 15L;
        }
        List<String> orgIdList = new ArrayList<>(orgIdSet);
        // The sort works on the list in place, so the cached copy and the returned list share the
        // sorted order.
        OrgHelper.orgDataSort(orgIdList, viewId);
        getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
        return orgIdList;
    }


}
