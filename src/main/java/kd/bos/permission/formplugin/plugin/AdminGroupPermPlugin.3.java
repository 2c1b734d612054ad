/*
 * Backs the form where an administrator edits what an admin group may manage: its apps, its
 * business units or administrative orgs, and its extra administrators. On new data it checks that
 * the current user may operate the group, stores the group's id, parent and level in the page
 * cache, and builds left (assignable) and right (assigned) trees. Trees and lists are kept in the
 * page cache as JSON so they survive between requests, usually as an Origin/current pair seeded
 * from the same query. Level 1 groups have no assignment records, so their right trees show a
 * placeholder text. Deeper groups take their assignable range from the nearest ancestor that has
 * one.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分级授权-管理员分组授权编辑插件
 *
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
	/**
	 * 云或应用的id与节点名称的映射
	 */
	private Map<String, String> appNodeNameMap;
	
	/**
	 * appId与appName的映射关系
	 */
	private Map<String, String> appIdNameMap;
	/**
	 * appId与appNumber的映射关系
	 */
	private Map<String, String> appIdNumberMap;
	
	/**
	 * Check access, cache the group info, then build both trees; nothing is written to the model
	 * until the access check passes.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "MultiDimAssignPermPlugin_17", "bos-permission-formplugin")));
		// All three parameters arrive as strings; Long.parseLong throws NumberFormatException if
		// adminGroupId or level is absent or not numeric.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String adminGroupStr = (String) customParams.get("adminGroupId");
		String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
		String levelStr = (String)customParams.get("level");
		Long adminGroupId = Long.parseLong(adminGroupStr);
		// The check compares raw strings, so the id passed in must match the set's text exactly,
		// e.g. "42" against "42".
		Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(RequestContext.get().getCurrUserId(),true, null);
		if(CollectionUtils.isEmpty(canSavePermAdmGroupIdSet) || !canSavePermAdmGroupIdSet.contains(adminGroupStr)) {
			throw new KDBizException(ResManager.loadKDString("您无权访问该管理员分组授权信息。", "AdminGroupPermPlugin_0", "bos-permission-formplugin"));
		}
		
		getModel().setValue("usergroup", adminGroupId);
		
		// 将当前分组级别、ID、父ID缓存起来
		Long level = Long.parseLong(levelStr);
		// A level 1 group is cached with parent "0" whatever parent was passed, e.g. id 42 at
		// level 1 gives "42_0_1", while id 42 at level 3 under 7 gives "42_7_3".
		if (level == 1) {
			adminGroupParentIdStr = "0";
		}
		getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);

		// 加载左侧树
		initSysLeftTree(adminGroupId, level);

		// 加载右侧已分配树
		initSysRightTree(adminGroupId, level);
				
		// Paired with the showLoading call at the start of the method.
		getView().hideLoading();
	}

	/**
	 * 加载额外管理员
	 * @param adminGroupId
	 */
	private void loadExtraUser(Long adminGroupId) {
		// 1.额外管理员
		Set<String> currentExtraUser = new HashSet<String>(16);
		// Each row of perm_admingroupadduser holds one extra user for the group; only user_id is
		// read.
		DynamicObjectCollection extraUsers = QueryServiceHelper.query("perm_admingroupadduser", "user_id",
				new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
		// Old rows are cleared first so reloading does not append duplicates to entryentity.
		getModel().deleteEntryData("entryentity");
		getModel().beginInit();
		// The setter has a single field, so each addRow passes exactly one value, the user id.
		TableValueSetter vs = new TableValueSetter(new String[]{});
		vs.addField("admin_exception_user");
		for (DynamicObject extraUser : extraUsers) {
			long userId = extraUser.getLong("user_id");
			vs.addRow(new Object[] { userId });
			// Ids are kept as strings in a set, so a user listed twice appears once in the cache
			// but twice in the entry.
			currentExtraUser.add(String.valueOf(userId));
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
		getModel().endInit();
		getView().updateView("entryentity");

		// Both keys start from the same JSON set, so right after loading the two are equal.
		getPageCache().put("Origin_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
		getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
	}
	
	/**
	 * 加载已分配应用树
	 * 
	 * @param adminGroupId 管理分组ID
	 * @param level        管理员分组级别
	 */
	private void buildSelectedAppTree(Long adminGroupId, Long level) {
		// The tree is rebuilt from scratch each call; the root always has id "-1" and an empty
		// parent.
		TreeView tv = this.getControl("selectedapptree");
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode();
		rootNode.setId("-1");
		rootNode.setParentid("");
		rootNode.setText(getSelectAppRootNodeText());
		rootNode.setIsOpened(true);
		// 顶级管理员分组没有任何应用分配记录，所以跳过
		Set<String> appRanges = null;
		Map<String,String> dataSource = new HashMap<>(16);
		// Only groups of level 2 or deeper have assigned apps; level 1 jumps to the placeholder
		// text below.
		if (level >= 2) {
			// The current cache wins over the database, so a rebuild after edits shows the edited
			// set; only a first load queries and seeds both Current_AppData and Origin_AppData.
			String appRangeStr = this.getPageCache().get("Current_AppData");
			if (StringUtils.isNotEmpty(appRangeStr)) {
				appRanges = (Set<String>) SerializationUtils.fromJsonString(appRangeStr, LinkedHashSet.class);
			} else {
				appRanges = this.loadAssignedAppRange(adminGroupId);
				this.getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
				this.getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
			}
			// An empty assigned set means the group inherits its superior's scope, and the root
			// text says so.
			if (CollectionUtils.isEmpty(appRanges)) {
				rootNode.setText(getCommonRootText());
			}else {
				boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));
				String cloudId = null,cloudName = null,appId = null,appName = null;
				Set<String> appIdSet = new HashSet<>(8);
				// Entries here have the form cloudId|appId; index 1 is the app id, so every entry
				// needs at least two parts.
				for (String appRange : appRanges) {
					String[] appInfo = appRange.split("\\|");
					appId = appInfo[1];
					appIdSet.add(appId);
				}
				// The cloud and name lookups are fetched once for all apps rather than per entry.
				Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
				Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);
				Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
				Map<String,TreeNode> cloudNodes = new HashMap<>(16);
				for (String appRange : appRanges) {
					String[] appInfo = appRange.split("\\|");
					cloudId = appInfo[0];
					cloudName = allCloudIdNameMap.get(cloudId);
					appId = appInfo[1];
					Cloud cloud = cloudMap.get(appId);
					// When no cloud is found for the app, a marker text containing the app id
					// stands in as the number.
					String cloudNumber = null == cloud ? "cannotFindCloudByAppId_" + appId : cloud.getCloudNumber();
					// The literal "null" counts as missing, since concatenating a null id into an
					// entry yields that text.
					if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
						if(null != cloud){
							cloudId = cloud.getCloudId();
						}
					}
					if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
						if(null != cloud){
							cloudName = cloudNumber;
						}
					}
					appName = allAppIdNameMap.get(appId);
					// With numbers shown, entries whose cloud still has no name are dropped, and a
					// cloud name gets its suffix only once, e.g. "Finance" with number FI becomes
					// "Finance(FI)".
					if (isShowNum) {
						appName += "(" + appIdNumberMap.get(appId) + ")";
						if (StringUtils.isEmpty(cloudName)) {
							continue;
						}
						if (!cloudName.contains("(") && !cloudName.contains(")")) {
							cloudName += "(" + (null != cloud? cloudNumber :cloudId) + ")";
						}
					}
					
					// One cloud node per cloud id; e.g. entries c1|a1 and c1|a2 give node cloud#c1
					// with children app#a1|c1 and app#a2|c1.
					TreeNode treeNode = cloudNodes.get(cloudId);
					if (treeNode == null) {
						treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
						cloudNodes.put(cloudId, treeNode);
						rootNode.addChild(treeNode);
					}
					TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + '|'+cloudId, appName, false);
					treeNode.addChild(children);
					// appRightSource maps cloudId|appId to the shown app name for every node
					// added.
					dataSource.put(cloudId + '|' + appId, appName);
				}
			}
		}else {
			rootNode.setText(getVirtualRightRootText());
		}
		tv.addNode(rootNode);
		// Written even when empty, so appRightSource is always present after this call.
		this.getPageCache().put("appRightSource",SerializationUtils.toJsonString(dataSource));
	}
	
	/**
	 * 初始化应用左树
	 * 
	 * @param adminParentGroupId 上级管理分组ID
	 * @param adminGroupId       管理分组ID
	 * @param level              管理员分组级别
	 */
	private void initAppTree(Long adminParentGroupId, Long adminGroupId, Long level) {
		// step 初始化左树
		TreeView tv = this.getControl("apptree");
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);
		rootNode.setIsOpened(true);
		// step 如果有上级或者本级授权，则从该授权范围中查出所有应用
		String cloudId = null, cloudName = null, appId = null, appName = null;
		Set<String> appRanges = null;
		// Walks upward from the parent while level > 2. E.g. level 4 under P: query P (flag
		// false); if empty, move to P's parent at level 3 and query again; if still empty, move up
		// to level 2 and the loop ends.
		Long currentGroupId = adminParentGroupId;
		while (level > 2) {
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
					"id, parent ,level", new QFilter[] { new QFilter("id", "=", currentGroupId) });
			appRanges = this.queryAssignableAppRange("apptree",currentGroupId, false);
			if(!CollectionUtils.isEmpty(appRanges)) {
				break;
			}else {
				currentGroupId = adminGroup.getLong("parent.id");
				level--;
			}
		}
		// When no ancestor above level 2 had a range, the range is queried with the flag true from
		// wherever the walk stopped.
		if(level<=2 && CollectionUtils.isEmpty(appRanges)){
			appRanges = this.queryAssignableAppRange("apptree",currentGroupId, true);
		}
	
		// 不显示（屏蔽）的云节点
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (disabledCloudIds == null) {
			disabledCloudIds = new HashSet<>(10);
		}
		// A fixed cloud id is always added, so cloudSetNotEmpty is always true here.
		disabledCloudIds.add("2HGKCE94QELW");
		boolean cloudSetNotEmpty = !disabledCloudIds.isEmpty();
		
		// 不显示（屏蔽）的应用节点
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (disabledAppIds == null) {
			disabledAppIds = new HashSet<>(10);
		}
		disabledAppIds.add("2HGKTA7HH43C");
		// 非HR领域（非HR域分组，分组ID非0），不能给HR领域应用授权
		if (adminGroupId.longValue() != 0L
				&& !AdminPermCache.hasHrDomainAdminGroup(Collections.singleton(adminGroupId))
				&& !AdminPermCache.isTopLevelAdminGroup(adminGroupId)) {
			Set<String> excludeHRAppIds = AppHelper.getExcludeHRAppIds();
			if (excludeHRAppIds != null && !excludeHRAppIds.isEmpty()) {
				disabledAppIds.addAll(excludeHRAppIds);
			}
		}
		boolean appSetNotEmpty = !disabledAppIds.isEmpty();
		
		// step 构建异构应用树
		Map<String,String> dataSource = new HashMap<>(appRanges.size());
		Map<String,TreeNode> cloudNodes = new HashMap<>(16);
		Set<String> appIdSet = new HashSet<>(8);
		// Entries here have four parts, cloudId|cloudName|appId|appName, so the app id is index 2.
		for (String appRange : appRanges) {
			String[] appInfo = appRange.split("\\|");
			appId = appInfo[2];
			appIdSet.add(appId);
		}
		// 查询应用所属的云及所有应用、云的名称
		Map<String, Cloud> cloudMap  = CloudHelper.getCloudMap(appIdSet);
		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);
		Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
		for (String appRange : appRanges) {
			String[] appInfo = appRange.split("\\|");
			cloudId = appInfo[0];
			// Cloud name falls back in order: entry name, else cloud id; then if empty or "null",
			// the name from the Cloud lookup, then its number, then its id. E.g. c1|null|a1|Sales
			// ends with the looked-up name of a1's cloud.
			cloudName = StringUtils.isEmpty(appInfo[1]) ? cloudId : appInfo[1];
			appId = appInfo[2];
			Cloud cloud = cloudMap.get(appId);
			String cloudNumFromBean = "", cloudNameFromBean = "", cloudIdFromBean = "";
			if (cloud != null) {
				cloudNumFromBean = cloud.getCloudNumber();
				cloudIdFromBean = cloud.getCloudId();
				cloudNameFromBean = allCloudIdNameMap.get(cloudIdFromBean);
			}
			// 如果云ID为空，则获取Cloud中云Id
			if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
				cloudId = cloudIdFromBean;
			}
			// 如果云名称为空，则获取Cloud中云Name
			if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
				if (StringUtils.isNotEmpty(cloudNameFromBean)) {
					cloudName = cloudNameFromBean;
				}
				// 如果云名称还是为空，则获取Cloud中云Number，没有Number，就直接用Id
				if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
					if (StringUtils.isEmpty(cloudNumFromBean)) {
						cloudName = cloudIdFromBean;
					} else {
						cloudName = cloudNumFromBean;
					}
				}
			}
			// Names go into appNodeNameMap before the disabled filters, so hidden clouds and apps
			// still get entries.
			appNodeNameMap.put(cloudId, cloudName);
			// 如果应用名称为空，则依次从缓存映射和全部应用名称中获取
			appName = StringUtils.isEmpty(appInfo[3]) ? appId : appInfo[3];
			if(StringUtils.isEmpty(appName)) {
				appName = appIdNameMap.get(appId);
			}
			if(StringUtils.isEmpty(appName)) {
				appName = allAppIdNameMap.get(appId);
			}
			appNodeNameMap.put(appId, appName);

			// 不显示（屏蔽）树云节点
			if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
				continue;
			}
			
			// 不显示（屏蔽）树应用节点
			if (appSetNotEmpty && disabledAppIds.contains(appId)) {
				continue;
			}
			
			TreeNode treeNode = cloudNodes.get(cloudId);
			if (treeNode == null) {
				treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
				cloudNodes.put(cloudId, treeNode);
				rootNode.addChild(treeNode);
			}
			TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + '|'+cloudId, appName, false);
			treeNode.addChild(children);
			dataSource.put(cloudId + '|' + appId, appName);
		}
		tv.addNode(rootNode);
		// appLeftSource has the same key form as appRightSource, cloudId|appId.
		this.getPageCache().put("appLeftSource",SerializationUtils.toJsonString(dataSource));
		this.getPageCache().put("appNodeNameMap",SerializationUtils.toJsonString(appNodeNameMap));
	}
	
	/**
	 * 初始化已分配业务单元树，行政组织树
	 * @param adminGroupId
	 * @param orgViewType
	 * @param level
	 */
	private void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
		boolean isBizTree = false;
		String selTreeKey, rootNodeText, currentOrgDataCacheKey, originOrgDataCacheKey, treeNodeRootCache ;
		Long viewId = 1L;
		//选择业务单元树
		if (orgViewType.equals("15")) {
			selTreeKey = "selectedorgtree";
			rootNodeText = getSelBizUnitRootText();
			currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
			originOrgDataCacheKey = adminGroupId + "_BizDatas";
			treeNodeRootCache = "orgTreeRightRoot";
			isBizTree = true;
			viewId = 15L;
		}
		//选择行政组织树
		else {
			selTreeKey = "selectedadminorgtree";
			rootNodeText = getSelAdminOrgRootNodeText();
			currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
			originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
			treeNodeRootCache = "AdminOrgTreeRightRoot";
		}
		TreeView tree = (TreeView)this.getControl(selTreeKey);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("-1");
		root.setIsOpened(true);
		// Level 1 gets only a placeholder root, which is still cached under the root key before
		// returning.
		if (level == 1) {
			//顶级管理员分组没有任何组织分配记录，所以跳过
			root.setText(getVirtualRightRootText());
			tree.addNode(root);
			this.getPageCache().put(treeNodeRootCache,SerializationUtils.toJsonString(root));
			return;
		}
		root.setText(rootNodeText);
		List<String> orgIdList;
		// As with apps, the current cache wins; a database load seeds both the origin and current
		// keys.
		String orgIdListStr = this.getPageCache().get(currentOrgDataCacheKey);
		if (StringUtils.isNotEmpty(orgIdListStr)) {
			orgIdList = SerializationUtils.fromJsonStringToList(orgIdListStr, String.class);
		} else {
			orgIdList = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
			this.getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
			this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
		}
		Set<String> orgIdSet = new LinkedHashSet<>(orgIdList);
		Map<String, String> orgIdLongNumMap = OrgHelper.getOrgIdLongNumMap(orgIdSet, viewId);
		Map<String,Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(orgIdSet);
		// i tracks the position in orgIdList by hand so the next org can be peeked; every path
		// through the loop increments it.
		int i = 0, size = orgIdList.size();
		// Long numbers separate levels with a space. An org is skipped when its long number equals
		// or starts with the last added one plus a space, e.g. "A", "A B", "C" adds A, skips "A
		// B", adds C. Descendants must follow their ancestor in the list.
		String lastLongNumber = "_";// 用于判断当前组织是否是上一个节点的子节点
		String firstOrgNodeId = null;
		for(String orgId : orgIdList){
			Object[] objArr = orgInfoMap.get(orgId);
			// Orgs with no info or fewer than three fields are skipped.
			if( null == objArr || objArr.length < 3){
				i++;
				continue;
			}
			String orgLongNumber = orgIdLongNumMap.get(orgId);
			if( null == orgId || orgLongNumber.startsWith(lastLongNumber+" ") || orgLongNumber.equals(lastLongNumber)){
				i++;
				continue;
			}

			String orgNumber = (String)objArr[0];
			String orgName = (String)objArr[1];
			// Shown text is "(number) name".
			orgName = '('+orgNumber+")"+" "+orgName;
			TreeNode newNode = new TreeNode();
			newNode.setParentid("-1");
			newNode.setId(orgId);
			// objArr[2] is a Boolean flag; the legal-person icon is only used in the business unit
			// tree.
			boolean isCorporateOrg = (Boolean)objArr[2];
			if(isBizTree && isCorporateOrg){
				newNode.setIcon("kdfont kdfont-faren");
			}
			newNode.setText(orgName);
			if(firstOrgNodeId == null) {
				firstOrgNodeId = orgId;
			}
			
			if(i + 1 < size){
				String orgIdNext = orgIdList.get(i + 1);
				Object[] objArrNext = orgInfoMap.get(orgIdNext);
				if( null == objArrNext || objArrNext.length < 3){
				    i++;
				    continue;
				}
				String nextLongNumber = orgIdLongNumMap.get(orgIdNext);
				// If the next org is a descendant, an empty children list is attached so the node
				// appears expandable; its children are not added here.
				if(nextLongNumber.startsWith(orgLongNumber + " ")){
					newNode.addChildren(new ArrayList<TreeNode>(10));
				}
			}

			lastLongNumber =  orgLongNumber;
			root.addChild(newNode);
			i++;
		}
		// Only a list that was empty from the start gets the common text; a list whose orgs were
		// all skipped keeps the normal root text.
		if(size == 0){
			root.setText(getCommonRootText());
		}
		tree.addNode(root);
		// The finished root is cached so it can be reused without rebuilding.
		this.getPageCache().put(treeNodeRootCache,SerializationUtils.toJsonString(root));
		if(StringUtils.isNotEmpty(firstOrgNodeId)) {
			// The first shown org has its children queried and is expanded so the tree opens on
			// it.
			tree.queryTreeNodeChildren("-1", firstOrgNodeId);
			tree.expand(firstOrgNodeId);
		}
	}
	
	/**
	 * 已选应用树根节点文案
	 */
	private String getSelectAppRootNodeText() {
		return ResManager.loadKDString("已选应用", "AdminGroupPermPlugin_1", "bos-permission-formplugin");
	}

	/**
	 * 待选应用树根节点文案
	 */
	private String getAppRootNodeText() {
		return ResManager.loadKDString("待选应用", "AdminGroupPermPlugin_2", "bos-permission-formplugin");
	}
	/**
	 * 已选行政组织树-根节点文案
	 */
	private String getSelAdminOrgRootNodeText() {
		return ResManager.loadKDString("已选行政组织", "AdminGroupPermPlugin_3", "bos-permission-formplugin");
	}
	/**
	 * 已选业务单元-根节点文案
	 */
	private String getSelBizUnitRootText() {
		return ResManager.loadKDString("已选业务单元", "AdminGroupPermPlugin_4", "bos-permission-formplugin");
	}
	/**
	 * 与上级管理员范围相同时-根节点文案
	 */
	private String getCommonRootText() {
		// Used as the right root text when a level 2 or deeper group has no assigned apps or orgs.
		return ResManager.loadKDString("同上级管理员范围", "AdminGroupPermPlugin_5", "bos-permission-formplugin");
	}
	
	/**
	 * 顶级管理员分组已分配树-根节点文案
	 */
	private String getVirtualRightRootText() {
		// Used for level 1 groups, whose right trees have no assignment records.
		return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermPlugin_6", "bos-permission-formplugin");
	}
	
	/**
	 * 已选系统权限-根节点文案
	 */
	private String getSelectSysRootNodeText() {
		return ResManager.loadKDString("已分配权限", "AdminGroupPermPlugin_7", "bos-permission-formplugin");
	}
	
	/**
	 * 可选系统权限-根节点文案
	 */
	private String getSysRootNodeText() {
		return ResManager.loadKDString("可分配权限", "AdminGroupPermPlugin_8", "bos-permission-formplugin");
	}
	
	/**
	 * 可选业务单元-根节点文案
	 */
	private String getBizUnitRootNodeText() {
		return ResManager.loadKDString("待选业务单元", "AdminGroupPermPlugin_9", "bos-permission-formplugin");
	}
	/**
	 * 可选行政组织-根节点文案
	 */
	private String getAdminOrgRootNodeText() {
		return ResManager.loadKDString("待选行政组织", "AdminGroupPermPlugin_10", "bos-permission-formplugin");
	}
	
	/**
	 * 搜索提示
	 */
	private String getSearchTips() {
		return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermPlugin_11", "bos-permission-formplugin");
	}
		
	/**
	 * 初始化待选组织树
	 * @param level
	 */
	private void initUnitTree(String viewType,Long adminGroupParentId ,Long level){
		// Level 1 and 2 groups use the full range; deeper groups pass the parent's level, e.g.
		// level 3 passes 2.
		if(level <= 2){
			initUnitTreeSuper(viewType);
		}
		else {
			initUnitTreeNormal(viewType,adminGroupParentId,level - 1);
		}
	}

}
