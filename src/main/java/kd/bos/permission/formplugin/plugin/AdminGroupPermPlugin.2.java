/*
 * Builds and filters the selection trees of a form that edits an admin group's permission scope:
 * systems with their permission items, business units, administrative organizations and apps, each
 * with a pending-choice tree and a chosen tree. Each tree's full data is kept as JSON in the page
 * cache, and its search box filters that cached data and redraws the tree. An empty search
 * restores the normal tree and drops any filtered copy. Organization trees are redrawn by sorting
 * the matched ids and nesting them by long number, and app trees by grouping cloud|app keys under
 * one node per cloud. addListener reads the group id, level and parent id from the form's custom
 * parameters before wiring any handler.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.util.StringUtils;

/**
 * Form plugin that addListener registers as the query and check listener for the four organization
 * trees, the tab select listener for the main tab and the F7 listener for the exception-user
 * field.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Display names for the app search tree, looked up by both cloud id and app id;
     * getAppTreeRootNodeForSearch gets a null node text for any id with no entry.
     */
    private Map<String, String> appNodeNameMap;

    /**
     * 添加事件监听
     *
     */
    private void addListener() {
        // adminGroupId and level must be present and numeric, since Long.parseLong throws on null
        // or non-digit text; the parent id is only parsed when level is not 1.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        long adminGroupId = Long.parseLong(adminGroupStr);
        long level = Long.parseLong(levelStr);
        long adminGroupParentId = 0L;
        // A level-1 group has no parent, so its parent id stays 0 and the parent parameter may be
        // absent.
        if (level != 1L) {
            adminGroupParentId = Long.parseLong(adminGroupParentStr);
        }
        // 待选中的系统Search
        Search sysLeftSearch = this.getControl("sysleftsearch");
        // Pending systems search: the cached sysLeftSource maps a key to a bean JSON, and every
        // permission item of each entity whose name contains the text becomes a key|permItem
        // entry. Example: key k with items p1 and p2 yields "k|p1" and "k|p2".
        sysLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            TreeView tv = this.getControl("systree");
            // The tree is cleared before either branch, so the empty-text branch redraws it from
            // scratch through initSysLeftTree.
            tv.deleteAllNodes();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new LinkedHashSet<>(16);
                Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysLeftSource"), Map.class);
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
                    //实体名称包含查询文本
                    if (bean.getEntityName().contains(searchText)) {
                        for (String permItem : bean.getPermItems()) {
                            selectData.add(entry.getKey() + '|' + permItem);
                        }
                    }
                }
                // The filtered root replaces sysTreeLeftRoot in the cache, so later reads of that
                // key see only the search result until an empty search removes it.
                TreeNode rootNode = getSelectPermRootNode(tv, selectData, getSysRootNodeText(), true);
                pageCache.putBigObject("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
            } else {
                this.getPageCache().removeBigObject("sysTreeLeftRoot");
                this.initSysLeftTree(adminGroupId, level);
            }
        });
        // 已选中的系统Search
        Search sysRightSearch = this.getControl("sysrightsearch");
        // Chosen systems search: same key|permItem matching as the pending side, but the entity
        // name can carry its number, and the tree is cleared only once a non-empty source has been
        // read, so an empty cache leaves the current tree on screen.
        sysRightSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            TreeView tv = this.getControl("selectedsystree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new LinkedHashSet<>(16);
                String sysRightSource = pageCache.get("sysRightSource");
                if (StringUtils.isEmpty(sysRightSource)) {
                    return;
                }
                Map<String, String> dataSource = SerializationUtils.fromJsonString(sysRightSource, Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                // With shownum set to "true" the match also runs against the number suffix, so
                // searching a number finds entities whose name lacks it.
                boolean showNum = "true".equals(this.getPageCache().get("shownum"));
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    String value = entry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(value, AdminGroupSysSearchBean.class);
                    String entityName = bean.getEntityName();
                    if (null == bean || StringUtils.isEmpty(entityName)) {
                        continue;
                    }
                    String appEntity = bean.getAppEntity();
                    // The number is the part of appEntity after the last separator character; when
                    // none is present lastIndexOf gives -1 and the whole string is used.
                    String entityNum = appEntity.substring(appEntity.lastIndexOf(124) + 1);
                    entityName = showNum ? entityName + "(" + entityNum + ")" : entityName;
                    //单据名称包含查询文本
                    if (entityName.contains(searchText)) {
                        for (String permItem : bean.getPermItems()) {
                            selectData.add(entry.getKey() + '|' + permItem);
                        }
                    }
                }
                tv.deleteAllNodes();
                getSelectPermRootNode(tv, selectData, getSelectSysRootNodeText(), true);
            } else {
                // An empty search rebuilds the full chosen tree from its cache, passing an empty
                // set.
                this.rebuildSysRightTree(true, new HashSet<>(16));
            }
        });
        // =============业务单元===============
        Search bizLeftSearch = this.getControl("bizleftsearch");
        // Lambdas may only capture effectively final locals and adminGroupParentId is reassigned
        // above, so this copy carries it into the handlers.
        long finalAdminGroupParentId = adminGroupParentId;
        // Pending business-unit search: keeps each cached bizLeftSource org whose name or number
        // contains the text, then redraws orgtree with only those, nested by long number.
        bizLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = this.getControl("orgtree");
                int i = 0;
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                //待选业务单元
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizLeftSource"), AdminGroupOrgSearchBean.class);
                // One batch lookup fetches number, name and legal-entity flag for every cached id
                // instead of one lookup per org.
                Set<String> collect = dataSource.stream().map(AdminGroupOrgSearchBean::getId).collect(Collectors.toSet());
                /* 此处的orgInfoMap为<id, <number,name,isCorporateOrg>> */
                Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(collect);
                //待构造树的列表
                List<String> orgIdList = new ArrayList<>(10);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    String orgId = bean.getId();
                    Object[] objArr = orgInfoMap.get(orgId);
                    // Orgs with no info are skipped but still counted in i, so the 1000 limit
                    // counts them as well as the matches.
                    if (null == objArr || objArr.length < 3) {
                        i++;
                        continue;
                    }
                    String orgNumber = null == objArr[0] ? "" : (String) objArr[0];
                    String orgName = null == objArr[1] ? "" : (String) objArr[1];
                    // A match on either the name or the number keeps the org; a null number or
                    // name is treated as empty, which never contains a non-empty text.
                    if (!orgName.contains(searchText) && !orgNumber.contains(searchText)) {
                        continue;
                    }
                    // Passing 1000 counted orgs shows a tip and returns before any node is deleted
                    // or the cache is touched, so the previous tree and source stay. Example: 990
                    // unresolved orgs plus 11 matches reach 1001 and abort.
                    if (++i > 1000) {
                        this.getView().showTipNotification(this.getSearchTips());
                        return;
                    }
                    orgIdList.add(orgId);
                    selectSource.add(bean);
                }
                // 对需要构建树的组织视图进行排序，以确定构建树的顺序
                List<String> dataList = new ArrayList<>(orgIdList);
                // Sorting fixes the build order; buildOrgTreeForSearch can only attach a node to
                // an ancestor placed earlier, so an unsorted list could leave children under the
                // root.
                OrgHelper.orgDataSort(dataList, 15L);
                // The _search flag and the filtered bizLeftSource_search copy mark that orgtree
                // shows a search result; both are removed on an empty search.
                pageCache.put("orgtree_search", "true");
                tv.deleteAllNodes();
                this.buildOrgTreeForSearch("orgTreeLeftRoot", tv, getBizUnitRootNodeText(), dataList, true);
                // 更新待选数据源
                pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("orgtree_search");
                pageCache.remove("bizLeftSource_search");
                // A cached 15_super value chooses the super-user build of the full tree; otherwise
                // the normal build uses the parent group and level.
                if (StringUtils.isNotEmpty(pageCache.get("15_super"))) {
                    this.initUnitTreeSuper("15");
                } else {
                    this.initUnitTreeNormal("15", finalAdminGroupParentId, level);
                }
            }
        });
        // 已选中的业务单元
        Search bizRightSearch = this.getControl("bizrightsearch");
        // Chosen business-unit search: same filter and 1000 limit as the pending side over
        // bizRightSource, drawn into selectedorgtree; an empty cache returns with the tree
        // untouched.
        bizRightSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = this.getControl("selectedorgtree");
                int i = 0;
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                String bizRightSourceStr = pageCache.get("bizRightSource");
                if (StringUtils.isEmpty(bizRightSourceStr)) {
                    return;
                }
                //已选业务单元
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(bizRightSourceStr, AdminGroupOrgSearchBean.class);
                Set<String> collect = dataSource.stream().map(AdminGroupOrgSearchBean::getId).collect(Collectors.toSet());
                //获取组织信息
                /* 此处的orgInfoMap为<id, <number,name,isCorporateOrg>> */
                Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(collect);
                //待构造树的列表
                List<String> orgIdList = new ArrayList<>(10);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    String orgId = bean.getId();
                    Object[] objArr = orgInfoMap.get(orgId);
                    if (null == objArr || objArr.length < 3) {
                        i++;
                        continue;
                    }
                    String orgNumber = null == objArr[0] ? "" : (String) objArr[0];
                    String orgName = null == objArr[1] ? "" : (String) objArr[1];
                    if (!orgName.contains(searchText) && !orgNumber.contains(searchText)) {
                        continue;
                    }
                    if (++i > 1000) {
                        this.getView().showTipNotification(this.getSearchTips());
                        return;
                    }
                    orgIdList.add(orgId);
                    selectSource.add(bean);
                }
                // 对需要构建树的组织视图进行排序，以确定构建树的顺序
                List<String> dataList = new ArrayList<>(orgIdList);
                OrgHelper.orgDataSort(dataList, 15L);
                pageCache.put("selectedorgtree_search", "true");
                tv.deleteAllNodes();
                this.buildOrgTreeForSearch("orgTreeRightRoot", tv, getSelBizUnitRootText(), dataList, true);
                // 更新数据源
                pageCache.put("bizRightSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("selectedorgtree_search");
                pageCache.remove("bizRightSource_search");
                // An empty search drops the filtered state and rebuilds the chosen tree for this
                // group with the same "15" argument.
                this.buildSelectedOrgTree(adminGroupId, "15", level);
            }
        });
        // =============行政组织===============
        Search adminLeftSearch = this.getControl("adminleftsearch");
        // Pending administrative-organization search: same filter as for business units over
        // adminLeftSource, but sorted and nested under view 1 and built without legal-entity
        // icons.
        adminLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = this.getControl("adminorgtree");
                int i = 0;
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                //待选组织列表
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("adminLeftSource"), AdminGroupOrgSearchBean.class);
                Set<String> collect = dataSource.stream().map(AdminGroupOrgSearchBean::getId).collect(Collectors.toSet());
                //获取组织信息
                /* 此处的orgInfoMap为<id, <number,name,isCorporateOrg>> */
                Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(collect);
                //待构造树的列表
                List<String> orgIdList = new ArrayList<>(10);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    String orgId = bean.getId();
                    Object[] objArr = orgInfoMap.get(orgId);
                    if (null == objArr || objArr.length < 3) {
                        i++;
                        continue;
                    }
                    String orgNumber = null == objArr[0] ? "" : (String) objArr[0];
                    String orgName = null == objArr[1] ? "" : (String) objArr[1];
                    if (!orgName.contains(searchText) && !orgNumber.contains(searchText)) {
                        continue;
                    }
                    if (++i > 1000) {
                        this.getView().showTipNotification(this.getSearchTips());
                        return;
                    }
                    orgIdList.add(orgId);
                    selectSource.add(bean);
                }
                // 对需要构建树的组织视图进行排序，以确定构建树的顺序
                List<String> dataList = new ArrayList<>(orgIdList);
                OrgHelper.orgDataSort(dataList, 1L);
                pageCache.put("adminorgtree_search", "true");
                tv.deleteAllNodes();
                this.buildOrgTreeForSearch("AdminOrgTreeLeftRoot", tv, getAdminOrgRootNodeText(), dataList, false);
                // 更新待选列表数据源
                pageCache.put("adminLeftSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("adminorgtree_search");
                pageCache.remove("adminLeftSource_search");
                // Checks 01_super the same way the business-unit search checks 15_super.
                if (StringUtils.isNotEmpty(pageCache.get("01_super"))) {
                    this.initUnitTreeSuper("01");
                } else {
                    this.initUnitTreeNormal("01", finalAdminGroupParentId, level);
                }
            }
        });
        // 已选中的行政组织
        Search adminRightSearch = this.getControl("adminrightsearch");
        // Chosen administrative-organization search over adminRightSource, drawn into
        // selectedadminorgtree; an empty cache returns with the tree untouched.
        adminRightSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = this.getControl("selectedadminorgtree");
                int i = 0;
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                String adminRightSourceStr = pageCache.get("adminRightSource");
                if (StringUtils.isEmpty(adminRightSourceStr)) {
                    return;
                }
                // 已选列表数据源
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(adminRightSourceStr, AdminGroupOrgSearchBean.class);
                Set<String> collect = dataSource.stream().map(AdminGroupOrgSearchBean::getId).collect(Collectors.toSet());
                //获取组织信息
                /* 此处的orgInfoMap为<id, <number,name,isCorporateOrg>> */
                Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(collect);
                //待构造树的列表
                List<String> orgIdList = new ArrayList<>(10);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    String orgId = bean.getId();
                    Object[] objArr = orgInfoMap.get(orgId);
                    if (null == objArr || objArr.length < 3) {
                        i++;
                        continue;
                    }
                    String orgNumber = null == objArr[0] ? "" : (String) objArr[0];
                    String orgName = null == objArr[1] ? "" : (String) objArr[1];
                    if (!orgName.contains(searchText) && !orgNumber.contains(searchText)) {
                        continue;
                    }
                    if (++i > 1000) {
                        this.getView().showTipNotification(this.getSearchTips());
                        return;
                    }
                    orgIdList.add(orgId);
                    selectSource.add(bean);
                }
                // 对需要构建树的组织视图进行排序，以确定构建树的顺序
                List<String> dataList = new ArrayList<>(orgIdList);
                OrgHelper.orgDataSort(dataList, 1L);
                pageCache.put("selectedadminorgtree_search", "true");
                tv.deleteAllNodes();
                this.buildOrgTreeForSearch("AdminOrgTreeRightRoot", tv, getSelAdminOrgRootNodeText(), dataList, false);
                // 更新数据源
                pageCache.put("adminRightSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("selectedadminorgtree_search");
                pageCache.remove("adminRightSource_search");
                this.buildSelectedOrgTree(adminGroupId, "01", level);
            }
        });
        // =============应用授权===============
        Search appLeftSearch = this.getControl("appleftsearch");
        // Pending app search: appLeftSource maps keys to names, and each key whose name contains
        // the text is kept; the keys must have the cloud|app form that getAppTreeRootNodeForSearch
        // splits.
        appLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            TreeView tv = this.getControl("apptree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appLeftSource"), Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    // Unlike the chosen-side search, a null name here is not skipped.
                    if (entry.getValue().contains(searchText)) {
                        selectData.add(entry.getKey());
                    }
                }
                // Clearing happens only after a non-empty source was read, so an empty cache keeps
                // the current tree.
                tv.deleteAllNodes();
                this.getAppTreeRootNodeForSearch(tv, selectData, getAppRootNodeText());
            } else {
                // Empty text rebuilds the full pending app tree from the group, its parent and
                // level; the app search writes nothing to the cache, so nothing needs removing.
                this.initAppTree(finalAdminGroupParentId, adminGroupId, level);
            }
        });
        Search appRightSearch = this.getControl("apprightsearch");
        // Chosen app search over appRightSource; entries with a null name are skipped, then the
        // matches are grouped by cloud in selectedapptree.
        appRightSearch.addEnterListener(see -> {
            IPageCache pageCache = this.getView().getPageCache();
            TreeView tv = this.getControl("selectedapptree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appRightSource"), Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    if (null == entry.getValue() || !entry.getValue().contains(searchText)) {
                        continue;
                    }
                    selectData.add(entry.getKey());
                }
                tv.deleteAllNodes();
                this.getAppTreeRootNodeForSearch(tv, selectData, getSelectAppRootNodeText());
            } else {
                // An empty search rebuilds the full chosen app tree, passing an empty set.
                this.rebuildAppRightTree(true, new HashSet<>(16));
            }
        });
        // 待选择组织的树控件
        TreeView bizUnitTree = this.getControl("orgtree");
        // The same plugin instance answers node queries and checks for all four organization
        // trees.
        bizUnitTree.addTreeNodeQueryListener(this);
        bizUnitTree.addTreeNodeCheckListener(this);
        // 待选择行政组织树
        TreeView adminOrgTree = this.getControl("adminorgtree");
        adminOrgTree.addTreeNodeQueryListener(this);
        adminOrgTree.addTreeNodeCheckListener(this);
        // 已选择组织的树控件
        TreeView selBizUnitTree = this.getControl("selectedorgtree");
        selBizUnitTree.addTreeNodeQueryListener(this);
        selBizUnitTree.addTreeNodeCheckListener(this);
        // 已选择行政组织树
        TreeView selAdminOrgTree = this.getControl("selectedadminorgtree");
        selAdminOrgTree.addTreeNodeQueryListener(this);
        selAdminOrgTree.addTreeNodeCheckListener(this);
        // 主Tab
        Tab mainTab = this.getControl("tabap");
        mainTab.addTabSelectListener(this);
        //行政例外人员
        BasedataEdit additionUser = this.getControl("admin_exception_user");
        // Lets this plugin act on the exception-user field's F7 lookup before it opens.
        additionUser.addBeforeF7SelectListener(this);
        // 添加按钮监听
        this.addClickListeners(
                "btn_addorg", "btn_deleteorg",
                "btn_addadminorg", "btn_deleteadminorg",
                "btn_addapp", "btn_delapp",
                "btn_addsys", "btn_delsys");
        // ToolBar
        this.addItemClickListeners("tbmain", "toolbarap");
    }


    /**
     * 构建搜索组织树
     *
     * @param rootCache     根节点缓存键
     * @param tv            树视图对象
     * @param rootNodeName  组织视图名称
     * @param orgIdList     组织ID集合
     * @param isBizTree     是否为业务单元树
     */
    private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgIdList, boolean isBizTree) {
        // The root uses id -1, the parent id every org node starts with, and is added to the view
        // before its children are filled in.
        TreeNode root = new TreeNode("", "-1", rootNodeName, false);
        root.setIsOpened(true);
        tv.addNode(root);
        // An empty list leaves only the root, which is still cached and returned.
        if (!CollectionUtils.isEmpty(orgIdList)) {
            root.setChildren(new ArrayList<>(10));
            //组织树
            Map<String, TreeNode> nodeMap = new HashMap<>(orgIdList.size());
            // View 15 for business-unit trees and 1 otherwise, matching the view ids the callers
            // pass to orgDataSort.
            long viewId = isBizTree ? 15L : 1L;
            Set<String> orgIdSet = new LinkedHashSet<>(orgIdList);
            //获取组织长编码(id为key, longnumber为value)
            Map<String, String> orgIdLongNumMap = OrgHelper.getOrgIdLongNumMap(orgIdSet, viewId);
            //获取组织信息
            /* 此处的orgInfoMap为<id, <number,name,isCorporateOrg>> */
            Map<String, Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(orgIdSet);

            // nodeMap is keyed by long number and filled as nodes are placed, so the list order
            // decides which ancestors can be found.
            for (String orgId : orgIdList) {
                Object[] objArr = orgInfoMap.get(orgId);
                if (null == objArr || objArr.length < 3) {
                    continue;
                }
                String orgNumber = (String) objArr[0];
                String orgName = (String) objArr[1];
                // Node text is "(number) name", e.g. number 01 and name Sales give "(01) Sales".
                orgName = '(' + orgNumber + ") " + orgName;
                // Only business-unit trees show the legal-entity icon, though the flag is read for
                // every org.
                boolean isCorporateOrg = (Boolean) objArr[2];
                String longNumber = orgIdLongNumMap.get(orgId);
                // Working copy of the long number that the loop below trims one level at a time.
                String parentLongNumber = orgIdLongNumMap.get(orgId);
                TreeNode node = new TreeNode("-1", orgId, orgName);
                node.setIsOpened(true);
                if (isBizTree && isCorporateOrg) {
                    node.setIcon("kdfont kdfont-faren");
                }
                //通过检查长编码是否包含空格来判断节点是否为顶级节点
                if (!longNumber.contains(" ")) {
                    root.addChild(node);
                } else {
                    //获取父级长编码
                    TreeNode parentNode;
                    // Walks up the long number, dropping the last space-separated segment each
                    // pass, until an already placed ancestor is found or no space is left.
                    // Example: "A B C" tries "A B" then "A"; if neither was placed, the node goes
                    // under the root.
                    do {
                        parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(" "));
                        parentNode = nodeMap.get(parentLongNumber);
                    } while (parentNode == null && parentLongNumber.contains(" "));
                    //存在父节点直接挂在到父节点
                    if (parentNode != null) {
                        // The parent is the nearest placed ancestor, which may be several levels
                        // up when the orgs between are not in the list.
                        node.setParentid(parentNode.getId());
                        parentNode.addChild(node);
                    } else {
                        //不存在则直接添加到根节点下
                        root.addChild(node);
                    }
                }
                // Registered after placement so later descendants can attach to it; an org with
                // the same long number as an earlier one replaces that entry.
                nodeMap.put(longNumber, node);
            }
        }
        // The root is cached as JSON under the given key, so the cached tree holds only the search
        // result.
        this.getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
        return root;
    }


    /**
     * 权限查询-应用树结构
     *
     * @param tv           树结构
     * @param selectData   树的数据
     * @param rootNodeText 根节点名称
     */
    private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
        // Builds a two-level tree: one node per cloud under the root, each holding its apps;
        // clouds appear in the set's iteration order, which a HashSet does not fix.
        TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
        rootNode.setIsOpened(true);
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(selectData)) {
            for (String data : selectData) {
                // Each entry must hold at least one '|': part 0 is the cloud id and part 1 the app
                // id.
                String[] dataInfo = data.split("\\|");
                String cloudId = dataInfo[0];
                String appId = dataInfo[1];

                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    // Cloud nodes get id "cloud#"+cloudId and are reused through cloudNodes, so
                    // several apps of one cloud share one node.
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, appNodeNameMap.get(cloudId), true);
                    treeNode.setIsOpened(true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }
                // The app node id carries the cloud id too, e.g. app a1 in cloud c1 gives
                // "app#a1|c1", so one app under two clouds keeps distinct ids.
                TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appNodeNameMap.get(appId), false);
                treeNode.addChild(children);
            }
        }
        // Unlike the org search tree, this root is added after all children are attached and is
        // not cached here.
        tv.addNode(rootNode);
        return rootNode;
    }
}
