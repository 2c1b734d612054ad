/*
 * Drives the admin group permission form: each tab (business units, administrative organizations,
 * apps) builds its trees the first time it is selected, and child tree nodes are loaded lazily
 * from the group's assigned organizations. State passes between events through string keys in the
 * page cache: group info, assigned org lists, serialized tree roots, checked ids, "loaded" flags
 * and "*_change" flags. A save is checked in beforeDoOperation, which cancels it unless the
 * current user may operate on the group. afterDoOperation then turns every changed area into
 * delete/add maps and runs the "save" operation on perm_admingroup. On success it refreshes the
 * cached trees for the areas that changed.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员权限分配界面插件
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Used only by afterDoOperation to log an exception thrown during save.
     */
    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

    /**
     * Expands nodeId by adding, as children, the group's assigned orgs that lie below it. It
     * relies on orgIdList being ordered so that descendants follow their ancestor. Example: node
     * long number "A B" with list "A B C", "A B C D", "A B E": "A B C" is added as expandable
     * because the next entry starts with "A B C ". "A B C D" is skipped as a descendant of the
     * last added node. "A B E" is added. The new nodes are also appended to the serialized root
     * under treeRootCache.
     */
    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType,
            Long adminGroupId, String treeRootCache, boolean isLeftTree,
            String treeNodeIdCheckedCache) {
        // Node id "-1" never gets children loaded.
        if ("-1".equals(nodeId)) {
            return;
        }
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;
        boolean isBizTree = false;
        // viewId stays 1 for view "01" and becomes 15 only for view "15". For any other
        // orgViewType the cache key and messages stay null.
        Long viewId = 1L;
        // 业务单元视图
        if (orgViewType.equals("15")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。",
                    "AdminGroupPermPlugin_30", "bos-permission-formplugin", new Object[0]);
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。",
                    "AdminGroupPermPlugin_12", "bos-permission-formplugin", new Object[0]);
            isBizTree = true;
            viewId = 15L;
            // 行政组织视图
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。",
                    "AdminGroupPermPlugin_31", "bos-permission-formplugin", new Object[0]);
            errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。",
                    "AdminGroupPermPlugin_13", "bos-permission-formplugin", new Object[0]);
        }
        // 分配到当前管理员的组织ID
        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgIdList;
        // An empty JSON array counts as missing, so the list is queried again, as it also is after
        // a save removes the cache key.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgIdList = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgIdList = this.queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        // 当前编号
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper
                .getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        // A node without a long number in this view cannot be compared by prefix. The user gets
        // the not-in-view message plus the org id for 7 seconds, and no children are added.
        if (checkedNodeLongNumber == null) {
            StringBuilder mes = new StringBuilder(errorMsgNotInView).append(ResManager
                    .loadKDString("请修复组织数据[orgId:%s]。", "AdminGroupPermPlugin_32",
                            "bos-permission-formplugin", nodeId));
            this.getView().showTipNotification(mes.toString(), 7000);
            return;
        }
        // Turns '!' separators into spaces so the node's long number matches the space-separated
        // prefix tests below.
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');
        TreeNode treeRootNodeCache = SerializationUtils
                .fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        // i tracks the position of orgId in orgIdList so that i + 1 can peek at the next entry.
        // Every branch increments it before continuing.
        int size = orgIdList.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        String lastLongNumber = "_";
        // LinkedHashSet removes duplicates but keeps list order for the two lookups; the loop
        // itself still walks orgIdList.
        Set<String> orgIdSet = new LinkedHashSet<>(orgIdList);
        Map<String, String> orgIdLongNumMap = OrgHelper.getOrgIdLongNumMap(orgIdSet, viewId);
        Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(orgIdSet);
        for (String orgId : orgIdList) {
            Object[] objArr = orgInfoMap.get(orgId);
            // Each info array must hold number, name and the corporate flag at index 2; orgs
            // without full info are skipped silently.
            if (null == objArr || objArr.length < 3) {
                i++;
                continue;
            }
            String orgNumber = (String) objArr[0];
            String orgName = (String) objArr[1];
            orgName = '(' + orgNumber + ") " + orgName;
            String orgLongNumber = orgIdLongNumMap.get(orgId);
            // An assigned org with no long number in this view is left out, and a warning that
            // some orgs are not in the view is shown.
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // 只处理下级组织
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber
                    .startsWith(checkedNodeLongNumber + " ")) {
                i++;
                continue;
            }
            // Skips anything under the last node added, so only the top-most descendants present
            // in the list become children. Deeper orgs appear when those children are expanded.
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber
                    .equals(lastLongNumber)) {
                i++;
                continue;
            }
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            // The last entry in the list has no successor, so it is never given a child list and
            // shows as a leaf.
            if (i + 1 < size) {
                // 下一个组织是当前组织的下级时，当前节点可展开
                String orgIdNext = orgIdList.get(i + 1);
                Object[] objArrNext = orgInfoMap.get(orgIdNext);
                // When the next entry lacks info, the current org is not added either.
                if (null == objArrNext || objArrNext.length < 3) {
                    i++;
                    continue;
                }
                String nextLongNumber = orgIdLongNumMap.get(orgIdNext);
                // An empty child list marks the node as expandable, so expanding it later triggers
                // another lazy query.
                if (nextLongNumber != null && nextLongNumber.startsWith(orgLongNumber + " ")) {
                    node.setChildren(new ArrayList<>());
                }
            }
            node.setId(orgId);
            node.setText(orgName);
            node.setLongNumber(orgLongNumber);
            // Unboxed from the info array; only the business unit tree uses it, to show the
            // legal-entity icon.
            boolean isCorporateOrg = (Boolean) objArr[2];
            if (isBizTree && isCorporateOrg) {
                node.setIcon("kdfont kdfont-faren");
            }
            nodes.add(node);
            // Remembered so that the next iterations can skip this org's descendants.
            lastLongNumber = orgLongNumber;
            i++;
        }
        tv.addNodes(nodes);
        // 选中操作
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        // The set of checked ids is read from the cache as a raw Set; when nothing is cached it
        // stays empty.
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            // New nodes whose ids were checked earlier are re-checked, so the checked state
            // survives lazy loading.
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);
        // 内存树对象维护
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        // 添加子节点
        if (parentTreeNode.getChildren() == null) {
            parentTreeNode.setChildren(new ArrayList<>(10));
        }
        parentTreeNode.getChildren().addAll(nodes);
        getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
    }

    /**
     * No filtering or change is applied before an F7 selection opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Builds each tab's trees only on first selection; a "tree_*_loaded" flag in the page cache
     * prevents rebuilding. The system tab is not handled here.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        String currentGroupInfo = getPageCache().get("current_group_info");
        // "current_group_info" must already be cached in the form "id_parentId_level". For
        // example, "1001_1000_2" gives group 1001, parent 1000 and level 2.
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);

        if ("tabpage_bizunit".equals(tabKey)) {
            String treeLoaded = getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            // The loaded flag is set only after both builds return, so if they throw, the tree is
            // built again on the next selection.
            initUnitTree("15", adminGroupParentId, level);
            buildSelectedOrgTree(adminGroupId, "15", level);
            getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_adminorg".equals(tabKey)) {
            String treeLoaded = getPageCache().get("tree_adminorg_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            initUnitTree("01", adminGroupParentId, level);
            buildSelectedOrgTree(adminGroupId, "01", level);
            // Only the administrative organization tab also loads the group's extra users.
            loadExtraUser(adminGroupId);
            getPageCache().put("tree_adminorg_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            String treeLoaded = getPageCache().get("tree_app_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            initAppTree(adminGroupParentId, adminGroupId, level);
            buildSelectedAppTree(adminGroupId, level);
            getPageCache().put("tree_app_loaded", "true");
        }
    }

    /**
     * Toggling "shownum" rebuilds both system trees, and toggling "appshownum" rebuilds the app
     * trees. The new value is stored in the page cache under the same key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is used; its new value must be non-null because toString
        // is called on it below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("shownum".equals(propName)) {
            this.getView().showLoading(new LocaleString(
                    ResManager.loadKDString("正在加载...", "AdminGroupPermPlugin_33",
                            "bos-permission-formplugin", new Object[0])));
            IPageCache pageCache = this.getPageCache();
            pageCache.put("shownum", newValue + "");
            Map<String, Object> customParams = this.getView().getFormShowParameter()
                    .getCustomParams();
            // Group id and level come from the form's custom parameters here, not from
            // "current_group_info" as in the other branch.
            String adminGroupStr = (String) customParams.get("adminGroupId");
            String levelStr = (String) customParams.get("level");
            long adminGroupId = Long.parseLong(adminGroupStr);
            long level = Long.parseLong(levelStr);
            // The cached left root is dropped only when the new value is "false". It is removed
            // with removeBigObject, while the right root below uses remove.
            if ("false".equals(newValue.toString())) {
                pageCache.removeBigObject("sysTreeLeftRoot");
            }
            this.initSysLeftTree(adminGroupId, level);
            if ("false".equals(newValue.toString())) {
                pageCache.remove("sysTreeRightRoot");
            }
            this.initSysRightTree(adminGroupId, level);
            this.getView().hideLoading();
        } else if ("appshownum".equals(propName)) {
            IPageCache pageCache = getPageCache();
            pageCache.put("appshownum", newValue + "");
            String currentGroupInfo = getPageCache().get("current_group_info");
            String[] info = currentGroupInfo.split("_");
            Long adminGroupId = Long.parseLong(info[0]);
            Long adminGroupParentId = Long.parseLong(info[1]);
            Long level = Long.parseLong(info[2]);
            initAppTree(adminGroupParentId, adminGroupId, level);
            buildSelectedAppTree(adminGroupId, level);
        }
    }

    /**
     * Before a save, cancels it unless the current user's operable admin group ids include this
     * group. An empty set also cancels. The outcome is stored as "cancel" or "pass" under
     * "bos_perm_save_confirmorvalidate".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            if ("bos_perm_save".equals(operationKey)) {
                // 安全校验：当前用户须有权操作该管理员组
                DynamicObject currentAdminGroup = (DynamicObject) this.getModel()
                        .getValue("usergroup");
                Long adminGroupId = currentAdminGroup.getLong("id");
                Set<String> canSavePermAdmGroupIdSet = AdminGroupService
                        .getCanOperAdmGroupIdSet(RequestContext.get().getCurrUserId(), false, null);
                // Ids are compared as strings, so the group's long id is converted with
                // String.valueOf first.
                if (CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)
                        || !canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
                    args.setCancel(true);
                    getPageCache().put("bos_perm_save_confirmorvalidate", "cancel");
                    args.setCancelMessage(ResManager.loadKDString("您无权访问该管理员组分组授权信息。",
                            "AdminGroupPermPlugin_0", "bos-permission-formplugin",
                            new Object[0]));
                    return;
                }
                getPageCache().put("bos_perm_save_confirmorvalidate", "pass");
            }
        }
    }

    /**
     * After the save button runs, saves the current admin group through the "save" operation on
     * perm_admingroup. An option carries the log metadata and the serialized delete/add maps for
     * every changed area. Success refreshes cache and trees; failure copies the result into the
     * form operation's result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String objectId = args.getOperateKey();
        // 保存
        if ("bos_perm_save".equals(objectId)) {
            DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
            Long adminGroupId = currentAdminGroup.getLong("id");
            try {
                long level = currentAdminGroup.getLong("level");
                String curAdmGrpNumber = currentAdminGroup.getString("number");
                OperateOption option = OperateOption.create();
                option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
                option.setVariableValue("permlog_busitype", "admingroupperm_save");
                option.setVariableValue("permlog_op", "save");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getSave());
                option.setVariableValue("permlog_interfacemethod",
                        "AdminGroupPermPlugin.save");
                String formNum = this.getModel().getDataEntityType().getName();
                option.setVariableValue("permlog_formnum", formNum);
                String curAppNum = this.getView().getFormShowParameter().getAppId();
                option.setVariableValue("currbizappid", curAppNum);
                option.setVariableValue("appnumber", curAppNum);
                // 变化的授权数据
                Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = new HashMap<>(8);
                Map<String, Set<AdmGrpFunperm>> willAddFunpermMap = new HashMap<>(8);
                Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = new HashMap<>(8);
                Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap = new HashMap<>(8);
                Map<String, Set<AdmGrpOrg>> willDelOrgMap = new HashMap<>(8);
                Map<String, Set<AdmGrpOrg>> willAddOrgMap = new HashMap<>(8);
                Map<String, Set<AdmGrpApp>> willDelAppMap = new HashMap<>(8);
                Map<String, Set<AdmGrpApp>> willAddAppMap = new HashMap<>(8);
                Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = new HashMap<>(8);
                Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = new HashMap<>(8);
                IPageCache pageCache = this.getPageCache();
                // Any non-empty value of a "*_change" key marks that area as changed.
                String sys_change = pageCache.get("sys_change");
                if (StringUtils.isNotEmpty(sys_change)) {
                    this.getChangeFunpermMap(curAdmGrpNumber, willDelFunpermMap, willAddFunpermMap,
                            pageCache);
                    option.setVariableValue("willDelFunpermMap",
                            SerializationUtils.toJsonString(willDelFunpermMap));
                    option.setVariableValue("willAddFunpermMap",
                            SerializationUtils.toJsonString(willAddFunpermMap));
                }
                String biz_change = pageCache.get("biz_change");
                if (StringUtils.isNotEmpty(biz_change)) {
                    this.getChangeBizUnitMap(adminGroupId, curAdmGrpNumber, willDelBizUnitMap,
                            willAddBizUnitMap, pageCache);
                    option.setVariableValue("willDelBizUnitMap",
                            SerializationUtils.toJsonString(willDelBizUnitMap));
                    option.setVariableValue("willAddBizUnitMap",
                            SerializationUtils.toJsonString(willAddBizUnitMap));
                }

                String admin_change = pageCache.get("admin_change");
                if (StringUtils.isNotEmpty(admin_change)) {
                    this.getChangeOrgMap(adminGroupId, curAdmGrpNumber, willDelOrgMap,
                            willAddOrgMap, pageCache);
                    option.setVariableValue("willDelOrgMap",
                            SerializationUtils.toJsonString(willDelOrgMap));
                    option.setVariableValue("willAddOrgMap",
                            SerializationUtils.toJsonString(willAddOrgMap));
                }

                String app_change = pageCache.get("app_change");
                if (StringUtils.isNotEmpty(app_change)) {
                    this.getChangeAppMap(curAdmGrpNumber, willDelAppMap, willAddAppMap, pageCache);
                    option.setVariableValue("willDelAppMap",
                            SerializationUtils.toJsonString(willDelAppMap));
                    option.setVariableValue("willAddAppMap",
                            SerializationUtils.toJsonString(willAddAppMap));
                }

                String extraUser_change = pageCache.get("extraUser_change");
                if (StringUtils.isNotEmpty(extraUser_change)) {
                    this.getChangeOrgAddUserMap(curAdmGrpNumber, willDelOrgAddUserMap,
                            willAddOrgAddUserMap, pageCache);
                    option.setVariableValue("willDelOrgAddUserMap",
                            SerializationUtils.toJsonString(willDelOrgAddUserMap));
                    option.setVariableValue("willAddOrgAddUserMap",
                            SerializationUtils.toJsonString(willAddOrgAddUserMap));
                }
                // Tells the save operation that it was started from this view.
                option.setVariableValue("bos_perm_formop_invokeFromView", "true");
                OperationResult executeOperate = OperationServiceHelper
                        .executeOperate("save", "perm_admingroup",
                                new DynamicObject[] {currentAdminGroup}, option);
                // The refresh below uses the same change flags read before the save.
                if (executeOperate.isSuccess()) {
                    // 刷新页面缓存数据
                    if (StringUtils.isNotEmpty(sys_change)) {
                        // The saved system permission set becomes the new baseline, so the next
                        // save compares against what was just stored.
                        Set<String> currentPerm = SerializationUtils
                                .fromJsonString(pageCache.get("Current_SysData"), Set.class);
                        pageCache.put("Origin_SysData",
                                SerializationUtils.toJsonString(currentPerm));
                        pageCache.remove("sysTreeRightRoot");
                        this.initSysRightTree(adminGroupId, level);
                    }
                    if (StringUtils.isNotEmpty(biz_change)) {
                        pageCache.remove("orgTreeRightRoot");
                        // Removing the cached org list makes the lazy node query fall back to
                        // querying the stored assignments again.
                        pageCache.remove(adminGroupId + "_current_BizDatas");
                        this.buildSelectedOrgTree(adminGroupId, "15",
                                level);
                    }
                    if (StringUtils.isNotEmpty(admin_change)) {
                        pageCache.remove("AdminOrgTreeRightRoot");
                        pageCache.remove(adminGroupId + "_current_AdminOrgDatas");
                        this.buildSelectedOrgTree(adminGroupId, "01",
                                level);
                    }
                    if (StringUtils.isNotEmpty(app_change)) {
                        // Removing the cached current app data before buildSelectedAppTree has it
                        // rebuilt for the saved state.
                        pageCache.remove("Current_AppData");
                        buildSelectedAppTree(adminGroupId, level);
                    }
                    if (StringUtils.isNotEmpty(extraUser_change)) {
                        this.loadExtraUser(adminGroupId);
                    }
                    // Called only after the per-area refresh, which still reads the change flags
                    // and cached data.
                    this.removeCache();
                    args.getOperationResult().setSuccess(true);
                    FormOperate op = (FormOperate) args.getSource();
                    // A caller can set "bos_perm_ext_suppress_save_success_tip" to "true" on the
                    // option to hide the success tip; it defaults to "false".
                    if (!"true"
                            .equals(op.getOption().getVariableValue("bos_perm_ext_suppress_save_success_tip", "false"))) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "AdminGroupPermPlugin_34", "bos-permission-formplugin",
                                new Object[0]), 2000);
                    }
                    return;
                }
                // On failure, the validation result, message and errors are copied into this
                // operation's result. Its own message display is turned off and the result is
                // shown through showOperationResult.
                OperationResult operationResult = args.getOperationResult();
                operationResult.setSuccess(false);
                operationResult.setValidateResult(executeOperate.getValidateResult());
                operationResult.setMessage(executeOperate.getMessage());
                operationResult.setAllErrorInfo(executeOperate.getAllErrorInfo());
                operationResult.setShowMessage(false);
                this.getView().showOperationResult(executeOperate, ConstantsHelper.getSave());
            } catch (Exception e) {
                args.getOperationResult().setSuccess(false);
                logger.warn("管理员权限配置保存失败，{}", e.getMessage(), e);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                        "AdminGroupPermPlugin_35", "bos-permission-formplugin",
                        new Object[0]));
            }
        }
    }

}
