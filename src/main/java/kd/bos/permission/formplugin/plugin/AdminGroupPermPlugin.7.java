/*
 * Edits what an admin group is granted (business units, administrative orgs, apps and permission
 * items) through pairs of left candidate trees and right selected trees. Button clicks reach
 * click, which checks that the current user may operate on the group and then routes to an add or
 * remove handler. Each handler writes only to the page cache. It sets dataChanged and a per-area
 * change flag, moves ids between that area's add and delete id sets through updateAddCache and
 * updateDelCache, updates the cached right-side data, and then rebuilds the right tree. For org
 * handlers, a view type of "15" selects the business-unit cache keys and any other value selects
 * the administrative-org keys.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.util.StringUtils;

/**
 * Implements tree query, click, check, F7 and tab listener interfaces so one plugin can receive
 * all those events; the methods here cover form opening, data binding and button clicks.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
		TreeNodeCheckListener ,BeforeF7SelectListener, TabSelectListener{

	/**
	 * 打开表单前校验
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 特殊用户打开时跳过后续校验
		String showFormSpecial =(String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		// A "true" special-user flag returns before both the unable-info check and the admin
		// check, so the form opens with no further checks.
		if("true".equals(showFormSpecial)){
			return;
		}
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		// 传入了不可打开的提示信息时取消打开
		if(StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		// Reached only when neither custom parameter ended the method early, so the admin check
		// always runs last.
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}

	/**
	 * 绑定数据后处理
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 处理单组织
		if (PermFormCommonUtil.isSingleOrg()) {
			IFormView view = this.getView();
			// When PermFormCommonUtil reports a single org, only the tabpage_bizunit page is
			// hidden; the other tabs stay as bound.
			view.setVisible(Boolean.FALSE,new String[]{"tabpage_bizunit"});
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
		DynamicObject adminGroup = (DynamicObject) this.getModel().getValue("usergroup");
		Long adminGroupId = adminGroup.getLong("id");
		// The group id is compared as a string with the ids the current user may operate on. An
		// empty set or a missing id throws here, before any button is handled, so no cache is
		// changed.
		Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(
				RequestContext.get().getCurrUserId(), false, null);
		if (CollectionUtils.isEmpty(canSavePermAdmGroupIdSet) || !canSavePermAdmGroupIdSet.contains(String.valueOf(adminGroupId))){
			throw new KDBizException(ResManager.loadKDString("您无权访问该管理员组分组授权信息。","AdminGroupPermPlugin_0",
					 "bos-permission-formplugin", new Object[0]));
		}
		// The group's level is passed to the org handlers, which use it when rebuilding the
		// selected org tree.
		Long level = adminGroup.getLong("level");
		Control c = (Control) evt.getSource();
		String ctrlKey = c.getKey();
		// Keys not listed reach default and do nothing. Each org button pair differs only in the
		// view type it passes: "15" for business units, "01" for administrative orgs.
		switch (ctrlKey) {
		case "btn_addorg":
			addOrg(adminGroupId, level, "15");
			break;
		case "btn_deleteorg":
			removeSelOrg(adminGroupId, level, "15");
			break;
		case "btn_addadminorg":
			addOrg(adminGroupId, level, "01");
			break;
		case "btn_deleteadminorg":
			removeSelOrg(adminGroupId, level, "01");
			break;
		case "btn_addapp":
			addApp();
			break;
		case "btn_delapp":
			removeSelApp();
			break;
		case "btn_addsys":
			addSys();
			break;
		case "btn_delsys":
			removeSys();
			break;
		default:
			break;
		}
	}

	/**
	 * 移除已选应用
	 */
	private void removeSelApp() {
		// Removal reads the check state of the right tree, selectedapptree; adding reads the left
		// tree, apptree.
		TreeView tv = (TreeView) getControl("selectedapptree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermPlugin_17",
							"bos-permission-formplugin", new Object[0]),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		// 标识数据变化
		this.getPageCache().put("dataChanged", "true");
		String operKey_Model = "app_change";
		pageCache.put(operKey_Model, "true");
		// 需要移入左侧的ids
		Set<String> removeIds = new HashSet<>(16);
		for (String nodeId : checkedNodeIds) {
			// Only app# nodes are taken, so checked nodes with any other prefix are skipped. For
			// "app#A1|C1", the last '#' and '|' give app "A1" and cloud "C1", stored as "C1|A1",
			// the key form the app caches use.
			if (nodeId.startsWith("app#")) {
				int app = nodeId.lastIndexOf('#');
				int cloud = nodeId.lastIndexOf('|');
				String appSub = nodeId.substring(app + 1, cloud);
				String cloudSub = nodeId.substring(cloud + 1);
				removeIds.add(cloudSub + "|" + appSub);
			}
		}
		//移除缓存
		updateAddCache(removeIds, false, "app_add_ids");
		//加入移除ids
		updateDelCache(removeIds, true, "app_del_ids");
		// 变更右侧应用授权树
		rebuildAppRightTree(false, removeIds);
	}

	/**
	 * 添加应用授权
	 */
	private void addApp() {
		TreeView tv = (TreeView) getControl("apptree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermPlugin_18",
							"bos-permission-formplugin", new Object[0]),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		this.getPageCache().put("dataChanged", "true");
		String operKey_Model = "app_change";
		pageCache.put(operKey_Model, "true");
		// 需要移入右侧的ids
		Set<String> addIds = new LinkedHashSet<>(16);
		for (String nodeId : checkedNodeIds) {
			if (nodeId.startsWith("app#")) {
				int app = nodeId.lastIndexOf('#');
				int cloud = nodeId.lastIndexOf('|');
				String appSub = nodeId.substring(app + 1, cloud);
				String cloudSub = nodeId.substring(cloud + 1);
				addIds.add(cloudSub + "|" + appSub);
			}
		}
		//修改缓存
		updateAddCache(addIds, true, "app_add_ids");
		updateDelCache(addIds, false, "app_del_ids");
		// 创建右边的节点
		rebuildAppRightTree(true, addIds);
		//取消左侧树节点勾选
		tv.uncheckNodes(checkedNodeIds);
	}

	/**
	 * 构建右边权限树
	 */
	@SuppressWarnings("unchecked")
	private void rebuildAppRightTree(boolean isAdd, Set<String> apps) {
		IPageCache pageCache = this.getPageCache();
		String operKey_App = "Current_AppData";
		// Current_AppData holds the JSON set of selected cloud|app keys. When it is absent, the
		// method starts from an empty ordered set and then applies the add or remove.
		String appDataStr = pageCache.get(operKey_App);
		Set<String> appData = new LinkedHashSet<>(16);
		if (StringUtils.isNotEmpty(appDataStr)) {
			appData = (Set<String>) SerializationUtils.fromJsonString(appDataStr, LinkedHashSet.class);
		}
		if (isAdd) {
			appData.addAll(apps);
		} else {
			appData.removeAll(apps);
		}
		pageCache.put(operKey_App, SerializationUtils.toJsonString(appData));
		// 构造右侧树
		TreeView tv = (TreeView) getControl("selectedapptree");
		// The right tree is always cleared and rebuilt in full, not patched node by node.
		tv.deleteAllNodes();
		// With no apps left, only the common root node is added, so the tree is never left without
		// nodes.
		if (appData.size() == 0) {
			TreeNode commonRightRootNode = this.getCommonRightRootNode();
			tv.addNode(commonRightRootNode);
		} else {
			DynamicObject adminGroup = (DynamicObject) this.getModel().getValue("usergroup");
			Long adminGroupId = adminGroup.getLong("id");
			Long level = adminGroup.getLong("level");
			buildSelectedAppTree(adminGroupId, level);
		}
	}

	/**
	 * 去除业务单元或行政组织
	 */
	@SuppressWarnings("unchecked")
	private void removeSelOrg(Long adminGroupId, Long level, String viewType) {
		String noticeMsg = null;
		String rightNodeIdCacheKey = null;
		String toDelIdCacheKey = null;
		String toAddIdCacheKey = null;
		String modelChangeKey = null;
		// Only the literal "15" selects the business-unit keys; any other view type falls to the
		// administrative-org keys.
		if (viewType.equals("15")) {
			noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermPlugin_19", "bos-permission-formplugin",
					new Object[0]);
			rightNodeIdCacheKey = "orgTreeRightNodeIds";
			toDelIdCacheKey = "biz_del_ids";
			toAddIdCacheKey = "biz_add_ids";
			modelChangeKey = "biz_change";
		} else {
			noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdminGroupPermPlugin_20", "bos-permission-formplugin",
					new Object[0]);
			rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
			toDelIdCacheKey = "admin_del_ids";
			toAddIdCacheKey = "admin_add_ids";
			modelChangeKey = "admin_change";
		}
		// 获取右边树的ids
		String rightNodeIds = this.getPageCache().get(rightNodeIdCacheKey);
		if (StringUtils.isEmpty(rightNodeIds)) {
			this.getView().showTipNotification(noticeMsg);
			return;
		}
		Set<String> rightNodeIdSets = (Set<String>) SerializationUtils.fromJsonString(rightNodeIds, Set.class);
		if (rightNodeIdSets.size() == 0) {
			this.getView().showTipNotification(noticeMsg);
			return;
		}
		this.getPageCache().put("dataChanged", "true");
		this.getPageCache().put(modelChangeKey, "true");
		// 将要移出的从待添加集合中移除
		updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
		// 这些移出操作也需要保存，需要添加到del集合中
		updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
		// 移出数据
		deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
		// 构造右侧树
		buildSelectedOrgTree(adminGroupId, viewType, level);
		// The right-node-id cache is cleared last, so a second removal click without new checks
		// only shows the notice.
		this.getPageCache().remove(rightNodeIdCacheKey);
	}

	/**
	 * 删除分录
	 */
	@SuppressWarnings("unchecked")
	private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType) {
		IPageCache pageCache = this.getPageCache();
		String currentOrgDataCacheKey = null;
		String orgSourceKey = null;
		if ("15".equals(viewType)) {
			currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
			orgSourceKey = "bizRightSource";
		} else {
			currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
			orgSourceKey = "adminRightSource";
		}
		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(orgSourceKey),
				AdminGroupOrgSearchBean.class);
		// When the group's current org list is not cached yet, it is loaded through
		// queryOrgLongNumberByAdminGroupId and then reduced.
		String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
		List<String> orgData = null;
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else {
			orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
		}
		Iterator<String> it = orgData.iterator();
		while (it.hasNext()) {
			String data = it.next();
			// Entries look like "<orgId>_split_..."; for "1001_split_x" the id compared is "1001".
			// An entry with an empty leading part is skipped, so it always stays in the list.
			String orgId = data.split("_split_")[0];
			if (StringUtils.isEmpty(orgId)) {
				continue;
			}
			if (toDeleteIds.contains(orgId)) {
				it.remove();
			}
		}
		// Right-side source beans are matched on the bean id alone, the same ids that were removed
		// from the org list.
		dataSource.removeIf(bean -> {
			return toDeleteIds.contains(bean.getId());
		});
		// Both lists are written back, so the next add or remove starts from the reduced data.
		pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
		pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
	}

	/**
	 * 业务单元或行政组织添加授权
	 */
	@SuppressWarnings("unchecked")
	private void addOrg(Long adminGroupId, Long level, String viewType) {
		String treeViewKey = null;
		String noticeMsg = null;
		String rootTreeNodeCacheKey = null;
		String leftNodeIdCacheKey = null;
		String rightNodeIdCacheKey = null;
		String toDelIdCacheKey = null;
		String toAddIdCacheKey = null;
		String modelChangeKey = null;
		if (viewType.equals("15")) {
			treeViewKey = "orgtree";
			noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermPlugin_22", "bos-permission-formplugin",
					new Object[0]);
			rootTreeNodeCacheKey = "orgTreeLeftRoot";
			leftNodeIdCacheKey = "orgTreeLeftNodeIds";
			rightNodeIdCacheKey = "orgTreeRightNodeIds";
			toDelIdCacheKey = "biz_del_ids";
			toAddIdCacheKey = "biz_add_ids";
			modelChangeKey = "biz_change";
		} else {
			treeViewKey = "adminorgtree";
			noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdminGroupPermPlugin_23", "bos-permission-formplugin",
					new Object[0]);
			rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
			leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
			rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
			toDelIdCacheKey = "admin_del_ids";
			toAddIdCacheKey = "admin_add_ids";
			modelChangeKey = "admin_change";
		}

		// The ids to add come from the cached left-node-id set, not from the tree's check state; a
		// missing or empty set only shows the notice.
		String leftNodeIdCacheJson = this.getPageCache().get(leftNodeIdCacheKey);
		if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
			this.getView().showTipNotification(noticeMsg, 2000);
			return;
		}
		Set<String> leftNodeIds = (Set<String>) SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
		if (leftNodeIds.size() == 0) {
			this.getView().showTipNotification(noticeMsg, 2000);
			return;
		}
		this.getPageCache().put("dataChanged", "true");
		this.getPageCache().put(modelChangeKey, "true");

		// 在页面缓存中记录需要更改的ids
		updateAddCache(leftNodeIds, true, toAddIdCacheKey);
		updateDelCache(leftNodeIds, false, toDelIdCacheKey);

		// 清除页面左右树的缓存
		this.getPageCache().remove(leftNodeIdCacheKey);
		this.getPageCache().remove(rightNodeIdCacheKey);

		// 数据增加分录
		adjustEntry(adminGroupId, leftNodeIds, true, viewType);
		// 构造右侧树
		buildSelectedOrgTree(adminGroupId, viewType, level);
		// 左侧树节点不再勾选
		TreeView tree = (TreeView) getControl(treeViewKey);
		List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
		tree.uncheckNodes(checkedNodeIdList);
		// 处理第一行树节点的对勾
		TreeNode rootTreeNode = (TreeNode) SerializationUtils
				.fromJsonString(this.getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
		// The cached left root is made non-checkable and its children are unchecked, then saved
		// back, so the cached copy carries no checks.
		rootTreeNode.setCheckable(false);
		List<TreeNode> children = rootTreeNode.getChildren();
		uncheckChildNodes(children);
		this.getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
	}

	/**
	 * 对分录进行调整
	 */
	@SuppressWarnings("unchecked")
	private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType) {
		IPageCache pageCache = this.getPageCache();
		String currentOrgDataCacheKey;
		String orgSourceKey;
		if ("15".equals(viewType)) {
			currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
			orgSourceKey = "bizRightSource";
		} else {
			currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
			orgSourceKey = "adminRightSource";
		}
		// An empty cache falls back to the query, the same way deleteEntryByList does, so add and
		// remove work on the same list.
		String orgIdListStr = pageCache.get(currentOrgDataCacheKey);
		List<String> orgIdList = null;
		if (StringUtils.isNotEmpty(orgIdListStr)) {
			orgIdList = SerializationUtils.fromJsonStringToList(orgIdListStr, String.class);
		} else {
			orgIdList = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
		}
		// 分录增加数据
		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(orgSourceKey),
				AdminGroupOrgSearchBean.class);

		if (isAdd) {

			// The LinkedHashSet drops duplicates: add returns false for ids already present. With
			// an existing list ["1","2"] and nodeIds {"2","3"}, only "3" gets a new bean.
			Set<String> orgIdSet = new LinkedHashSet<>(orgIdList);
			for (String nodeId : nodeIds) {
				boolean success = orgIdSet.add(nodeId);
				if (success) {
					// New beans carry only the id, with empty strings and false for every other
					// field.
					dataSource.add(new AdminGroupOrgSearchBean(nodeId, "", "", false, "", ""));
				}
			}
			// View id is 15 for view type "15" and 1 otherwise, and it goes to
			// OrgHelper.orgDataSort.
			long viewId = 1L;
			if (viewType.equals("15")) {
				viewId = 15L;
			}

			// The list passed to orgDataSort is the one cached next, so any reordering it makes to
			// the list is stored.
			orgIdList = new ArrayList<String>(orgIdSet);
			OrgHelper.orgDataSort(orgIdList, viewId);
		}
		// When isAdd is false, both lists are stored again unchanged.
		pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
		pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
	}

	/**
	 * 在右边删除系统授权
	 */
	@SuppressWarnings("unchecked")
	private void removeSys() {
		TreeView tv = (TreeView) getControl("selectedsystree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermPlugin_24",
							"bos-permission-formplugin", new Object[0]),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		// 标识数据变化
		this.getPageCache().put("dataChanged", "true");
		String operKey_Model = "sys_change";
		pageCache.put(operKey_Model, "true");
		// 需要从分录移出的
		Map<String, String> dataSource = (Map<String, String>) SerializationUtils
				.fromJsonString(pageCache.get("sysRightSource"), Map.class);
		Map<String, List<String>> entityPermItems = new HashMap<>(16);
		Set<String> removeIds = new HashSet<>(16);
		for (String nodeId : checkedNodeIds) {
			// For "permitem#P1@E1|A1", the last '#', '@' and '|' give P1, E1 and A1. The id is
			// stored as "A1|E1|P1" and P1 is grouped under "A1|E1".
			if (nodeId.startsWith("permitem#")) {
				int permItem = nodeId.lastIndexOf('#');
				int entity = nodeId.lastIndexOf('@');
				int app = nodeId.lastIndexOf('|');
				String permItemSub = nodeId.substring(permItem + 1, entity);
				String entitySub = nodeId.substring(entity + 1, app);
				String appSub = nodeId.substring(app + 1);
				// app|entity|permItem
				removeIds.add(appSub + "|" + entitySub + "|" + permItemSub);
				entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> {
					return new ArrayList<String>(10);
				}).add(permItemSub);
			}
		}
		for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
			String appEntity = entry.getKey();
			List<String> permItems = entry.getValue();
			String source = dataSource.get(appEntity);
			AdminGroupSysSearchBean bean = (AdminGroupSysSearchBean) SerializationUtils.fromJsonString(source,
					AdminGroupSysSearchBean.class);
			// 如果权限项数量一致，说明直接移除所有权限项
			if (bean.getPermItems().size() == permItems.size()) {
				dataSource.remove(appEntity);
			} else {
				bean.getPermItems().removeAll(permItems);
				dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
			}
		}
		// The map is written back before the id caches change, so the rebuild that follows sees
		// the reduced sources.
		this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
		// 更新系统权限的增删缓存
		updateAddCache(removeIds, false, "sys_add_ids");
		updateDelCache(removeIds, true, "sys_del_ids");
		// 重新生成右侧树
		rebuildSysRightTree(false, removeIds);
	}

}
