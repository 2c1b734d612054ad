/*
 * Builds the "system" permission tree for an administrator group from the function permissions its
 * parent group holds. initSysLeftTreeNormal walks up the group hierarchy until it finds an
 * ancestor with permissions, or falls back to the full-selection tree. It then filters those
 * "appId|entityNum|permItemId" strings and caches per-entity search data and node display names in
 * the page cache. getSelectPermRootNode turns the same strings into a
 * cloud/app/entity/permission-item tree, ordered by the metadata that getPermItemSet loads.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminDomainHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.model.permbase.Entity;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin whose name maps and page-cache entries are shared by the tree builders below; the
 * name maps must already hold app, entity and permission-item data before the tree is initialized.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	private Map<String, String> sysNodeNameMap;// 系统树节点code name对应
	private Map<String, String> sysNodeNameNumMap;// 系统树节点code (num)对应

	private Map<String, String> appIdNameMap;
	private Map<String, String> appIdNumberMap;
	private Map<String, String> entityNumNameMap;
	private Map<String, String> permItemIdNameMap;
	private Map<String, String> permItemIdNumberMap;
	/**
	 * Values are split on "|" into cloud id, then cloud number; an app with no entry here is
	 * placed under a synthetic "unknown" cloud node.
	 */
	private Map<String, String> appCloudInfoMap;
	
	
	/**
	 * 按上级管理员组的权限初始化系统左侧树，上级没有权限时按全选权限处理
	 */
	private void initSysLeftTreeNormal(TreeView tv, long adminScheme, long adminType, String langStr, Long adminGroupId) {
		// App、Entity、Permitem三级
		long level = 3;
		// Set only when the loop climbs a level, so it stays 0 when the first parent already has
		// permissions; it is only passed on in the fallback branch.
		long domainId = 0L;
		
		Set<String> adminGroupPerm = null;

		// Example: a level-4 group whose level-3 parent holds no rows sets level to 3 and moves to
		// the parent; if that parent's level-2 parent is also empty, level becomes 2 and the loop
		// ends in the full-selection branch.
		while (level > 2) {

			DynamicObject adminGroup = QueryServiceHelper.queryOne("perm_admingroup",
					"id, parent, level, domain_id", new QFilter[] { new QFilter("id", "=", adminGroupId) });
			long parent = adminGroup.getLong("parent");

			adminGroupPerm = getAdminGroupPermByParent(parent);
			
			if (adminGroupPerm.size() > 0) {// 如果存在权限，则退出
				break;
			}

			// 找不到上级权限，说明上级应该是顶级管理员组，那么按全选权限模式给权限
			level = adminGroup.getLong("level") - 1;

			adminGroupId = adminGroup.getLong("parent"); // 上级管理员组的id
			domainId = adminGroup.getLong("domain_id");
		}
		
		// Reached only when no ancestor down to level 3 had any permission rows, so the whole
		// system tree is offered instead.
		if (level <= 2) {// 没有权限，全选
			// 顶级管理员组权限是没有的，但是上面有权限，所以就当作全选权限的树处理
			initSysLeftTreeSuper(tv, adminScheme, adminType, langStr ,domainId);
			return;
		}

		// The "shownum" cache flag decides whether names get "(number)" suffixes and which name
		// map is filled.
		boolean showNum = "true".equals(this.getPageCache().get("shownum"));

		// Keyed by "appId|entityNum"; insertion order follows the cloud/app/entity order of
		// adminGroupPerm.
		Map<String, String> dataSource = new LinkedHashMap<String, String>(adminGroupPerm.size());

		// 用于分组排序，先获取每个应用所有实体，然后对每个实体所拥有的权限项进行合并
		String entityName = "", lastAppEnt = "", lastEntityName = "";

		List<String> entityPermItems = new ArrayList<String>(10);
		Set<String> groupPerm = new LinkedHashSet<String>(16);

		// Permissions of disabled clouds and apps are skipped; the null/empty checks avoid lookups
		// when nothing is disabled.
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
		
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
		
		// Filled with form numbers whose org-dimension tree visibility is known; an entity mapped
		// to "false" is hidden from the tree.
		Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
		Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
		formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
		formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
		
		PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);

		// One bulk cloud lookup for every app in the set, instead of one lookup per permission
		// string.
		Set<String> appIdSet = adminGroupPerm.stream().map(x -> x.split("\\|")[0]).collect(Collectors.toSet());
		Map<String, String> cloudAppIdMap = AppHelper.getCloudAppIdMap(appIdSet);
		
		// 查询全局用户权限过滤掉非全局用户权限
		Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
		// Apps in this set are restricted: only entities listed for them in allUserAppEntMap
		// survive, and an app with no listed entities loses all its permissions.
		Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
		
		// Each entry is "appId|entityNum|permItemId"; missing numbers or names become
		// "<id>(NotFound)" rather than being dropped.
		for (String perm : adminGroupPerm) {
			String appId = perm.split("\\|")[0];
			
			if (appSetNotEmpty && disabledAppIds.contains(appId)) {
				continue;
			}
			
			String cloudId = cloudAppIdMap.get(appId);
			if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
				continue;
			}
			
			String appNum = appIdNumberMap.get(appId);
			if (StringUtils.isEmpty(appNum)) {
				appNum = appId + "(NotFound)";
			}
			String appName = appIdNameMap.get(appId);
			if (StringUtils.isEmpty(appName)) {
				appName = appId + "(NotFound)";
			}

			String entityNum = perm.split("\\|")[1];
			// 不显示在组织中心显示属性为不可见的数据
			if ("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
				continue;
			}
			
			// 过滤掉非全局用户的权限
			if (allUserAppIdSet.contains(appId)) {
				Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
				if (null == allUserAppEntSet || allUserAppEntSet.isEmpty() || !allUserAppEntSet.contains(entityNum)) {
					continue;
				}
			}

			entityName = entityNumNameMap.get(entityNum);

			if (StringUtils.isEmpty(entityName)) {
				entityName = entityNum + "(NotFound)";
			}

			String permitemId = perm.split("\\|")[2];

			String permItemNum = permItemIdNumberMap.get(permitemId);

			if (StringUtils.isEmpty(permItemNum)) {
				permItemNum = permitemId + "(NotFound)";
			}

			String permitemName = permItemIdNameMap.get(permitemId);

			if (StringUtils.isEmpty(permitemName)) {
				permitemName = permitemId + "(NotFound)";
			}

			// Items are grouped while the app/entity pair stays the same, so each pair must appear
			// contiguously, which the ordering from getAdminGroupPermByParent provides; a pair
			// that reappeared later would overwrite its earlier entry with the later items.
			if (!(lastAppEnt.equals(appId + "|" + entityNum))) {// 如果当前在用的appEnt与以前的不一样

				if (!CollectionUtils.isEmpty(entityPermItems)) {
					// 管理员组的当前二级节点实体下级，如果有权限项，把它加入到treeSource中
					AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt,
							lastEntityName, entityPermItems);
					// The bean is serialized before the list is cleared, so reusing
					// entityPermItems for the next pair does not change the stored JSON.
					dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
					entityPermItems.clear();
				}

				lastAppEnt = appId + "|" + entityNum;
				lastEntityName = entityName;
			}

			entityPermItems.add(permitemId);

			// Example: name "Sales" with number "sd" is stored as "Sales(sd)"; putIfAbsent keeps
			// the first name recorded for an id.
			if (showNum) {
				appName = appName + "(" + appNum + ")";
				entityName = entityName + "(" + entityNum + ")";
				permitemName = permitemName + "(" + permItemNum + ")";

				sysNodeNameNumMap.putIfAbsent(appId, appName);
				sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
				sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);
			} else {
				sysNodeNameMap.putIfAbsent(appId, appName);
				sysNodeNameMap.putIfAbsent(entityNum, entityName);
				sysNodeNameMap.putIfAbsent(permitemId, permitemName);
			}

			String permKey = appId + "|" + entityNum + "|" + permitemId;

			groupPerm.add(permKey);
		}

		// Flushes the last pair, which the loop only stores when a different pair follows.
		if (!CollectionUtils.isEmpty(entityPermItems)) {

			AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName,
					entityPermItems);
			dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
		}

		// Later tree search and display read these cache keys; the tree itself goes through
		// putBigObject because it can be large.
		this.getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
		this.getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
		this.getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));

		// Only permissions that survived every filter above reach the tree.
		TreeNode rootNode = getSelectPermRootNode(tv, groupPerm,  this.getSysRootNodeText(), false);
		this.getPageCache().putBigObject("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
	}

	/**
	 * Loads the function permissions of the given group as ordered "appId|entityNum|permItemId"
	 * strings, limited to system apps plus the apps of the current form's usergroup domain; an
	 * empty set means the group has no usable rows.
	 */
	private Set<String> getAdminGroupPermByParent(long parent) {
		String permSql = " SELECT fappid app_id, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
		String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
		
		try (DataSet permDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent", DBRoute.permission, permSql, new Object[] {parent})) {
			
			try (DataSet appDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.queryapp", DBRoute.meta, appSql, null)) {
				// Left join keeps permission rows whose app is missing from metadata, with null
				// app columns at this stage.
				try (DataSet finalDsVirtual = permDS.leftJoin(appDS).on("app_id", "app_id")
						.select(new String[] { "app_id", "fentitynum", "fpermitemid" }, new String[] { "app_num", "app_seq", "cloudId" }).finish()
						.orderBy(new String[] { "app_seq", "app_num", "fentitynum" })) {// 应用的序号、编码、实体编码
					
					try(DataSet beforeFinalDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.beforeFinalDS", DBRoute.meta, "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ")){
						// Inner join on cloudId drops any row whose app has no matching cloud,
						// including rows whose app was not found; the final order is cloud seq,
						// app seq, app number, entity number.
						try(DataSet finalDs = finalDsVirtual.join(beforeFinalDS).on("cloudId", "cloudId")
								.select(new String[] { "app_id", "fentitynum", "fpermitemid", "app_num", "app_seq" }, new String[] { "cloudSeq" })
								.finish().orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "fentitynum" })) {// 云的序号 - 应用的序号、编码、实体编码
						
						Set<String> result = new LinkedHashSet<String>(100);
			
						// The domain comes from the "usergroup" value on the form model, not from
						// the parent id queried above.
						List<String> allSysAppIds=AdminSchemeHelper.queryAllSysApp(false,true,true);
			
						DynamicObject adminGroup = (DynamicObject) this.getModel()
								.getValue("usergroup");
			
						long domainId = adminGroup.getLong("domain.id");
			
						Map<Long, Set<String>> domainIdAppIdSetMap = AdminDomainHelper
								.getDomainIdAppIdSetMap(Sets.newHashSet(domainId));
						Set<String> domainPermAppIds = null == domainIdAppIdSetMap.get(domainId) ? new HashSet<>(0)
								: domainIdAppIdSetMap.get(domainId);
						if( domainPermAppIds!=null&&!domainPermAppIds.isEmpty() ){
							allSysAppIds.addAll(domainPermAppIds);
						}
			
						Row row;
						while (finalDs.hasNext()) {
							row = finalDs.next();

							String appId = row.getString("app_id");
							
							// Rows with an empty app id or an app outside the allowed list are
							// skipped; the LinkedHashSet keeps the sorted order and collapses
							// duplicate rows.
							if(StringUtils.isEmpty(appId)||!allSysAppIds.contains(appId)){
								continue;
							}
							
							String fentitynum = row.getString("fentitynum");
							String fpermitemid = row.getString("fpermitemid");
							result.add(appId + "|" + fentitynum + "|" + fpermitemid);
						}
			
						return result;
						
						}
					} 
				
				}
			}
		} 
	}

	
	/**
	 * Builds a root node with id "-1" and one child path per permission string: cloud#id, app#id,
	 * entity#entity@app, permitem#item@entity|app; the root is added to the view before children
	 * are attached.
	 */
	private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm,
			String rootName, boolean searchMode) {
		TreeNode rootNode = new TreeNode("", "-1", rootName, true);
		
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);

		boolean showNum = "true".equals(this.getPageCache().get("shownum"));
		
		String firstCloud = "";

		// 记录云
		Set<String> cloudIds = new HashSet<String>(16);
		// 记录所有的应用
		Set<String> appIds = new HashSet<String>(16);
		// 记录所有实体
		Set<String> entityIds = new HashSet<String>(16);
		
		TreeNode cloudNode = null, appNode = null, entityNode = null, permItemNode = null;

		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
		Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();

		int size = adminGroupPerm.size();
		Set<PermItem> permItemSet = getPermItemSet(adminGroupPerm, size);
		
		// 按云序号、应用序号、应用编码、实体编码排序，决定树的加载顺序
		List<PermItem> permItemList = permItemSet.stream().sorted(Comparator.comparing(Cloud::getCloudSeq, Comparator.nullsLast(Integer::compareTo))
				.thenComparing(App::getAppSeq, Comparator.nullsLast(Integer::compareTo))
				.thenComparing(App::getAppNumber, Comparator.nullsLast(String::compareTo))
				.thenComparing(Entity::getEntityNumber, Comparator.nullsLast(String::compareTo)))
				.collect(Collectors.toList());

		// Keeps one entry per app/entity pair in sorted order; a later item for the same pair
		// replaces the value but keeps the first position.
		Map<String, PermItem> perItemMap = new LinkedHashMap<>(8);
		
		for(PermItem permItem : permItemList) {
			perItemMap.put(permItem.getAppId() + "|" + permItem.getEntityNumber(), permItem);
		}
		
		final Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
		
		for (Map.Entry<String, PermItem> perItem : perItemMap.entrySet()) {
			String key = perItem.getKey();
			
			// For each sorted pair, every permission string is scanned and only matching ones are
			// attached, so the work grows with pairs times permissions.
			for (String perm : adminGroupPerm) {
				String[] ids = perm.split("\\|");
				String appId = ids[0];
				String entityId = ids[1];
				
				if(!Objects.equals(key, appId + "|" + entityId)) {
					continue;
				}
				
				String cloudInfoStr = appCloudInfoMap.get(appId);
				String cloudId;
				String[] cloudInfo;
				
				// The fallback array supplies a localized label as its third element and reuses
				// the id as the cloud number.
				if(cloudInfoStr == null) {
					cloudId = "unknown";
					cloudInfo = new String[] {cloudId, cloudId, ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin")}; 
				} else {
					cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
				}
				
				// Cloud nodes are created once per cloud id and found again through the root with
				// a search depth of 100.
				if (cloudIds.contains(cloudId)) {
					cloudNode = (TreeNode)rootNode.getTreeNode("cloud#" + cloudId, 100);
				} else {
					cloudIds.add(cloudId);
					String cloudNumber = cloudInfo[1];
					String cloudName = allCloudIdNameMap.get(cloudId);
					// Name fallback: a missing name or the text "null" uses the cloud number, or
					// the id when the number is empty; with showNum a real name gets "(number)" or
					// "(id)" appended.
					if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
						if (StringUtils.isEmpty(cloudNumber)) {
							cloudName = cloudId;
						} else {
							cloudName = cloudNumber;
						}
					} else {
						// 同时显示云编码
						if (showNum) {
							if (StringUtils.isEmpty(cloudNumber)) {
								cloudName = cloudName + '(' + cloudId + ')';
							} else {
								cloudName = cloudName + '(' + cloudNumber + ')';
							}
						}
					}
					cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
					if (StringUtils.isEmpty(firstCloud)) {
						firstCloud = cloudId;
						cloudNode.setIsOpened(true);
					}
					if (searchMode) {
						cloudNode.setIsOpened(true);
					}
					
					// Every new cloud node ends up opened, whatever the firstCloud and searchMode
					// branches set.
					cloudNode.setIsOpened(true);
					rootNode.addChild(cloudNode);
				}

				String appName = allAppIdNameMap.get(appId);
				String appNum = allAppIdNumberMap.get(appId);
				if (StringUtils.isEmpty(appName)) {
					appName = appId + "(NotFound)";
				} else {
					if (showNum)
						appName = new StringBuilder(appName).append("(").append(appNum).append(")").toString();
				}
				// Names already cached for the tree, which carry any "(number)" suffix, come
				// first; the plain entity name is used otherwise, and "(NotFound)" only when both
				// are empty.
				String entName = entityNumNameMap.get(entityId);
				String sysNodeNameNum_EntName = sysNodeNameNumMap.get(entityId);
				sysNodeNameNum_EntName = StringUtils.isEmpty(sysNodeNameNum_EntName) ? entName : sysNodeNameNum_EntName;
				String sysNodeNameEntName = sysNodeNameMap.get(entityId);
				sysNodeNameEntName = StringUtils.isEmpty(sysNodeNameEntName) ? entName : sysNodeNameEntName;
				String entityName = showNum
						? (StringUtils.isEmpty(sysNodeNameNum_EntName) ? entityId + "(NotFound)" : sysNodeNameNum_EntName)
						: (StringUtils.isEmpty(sysNodeNameEntName) ? entityId + "(NotFound)" : sysNodeNameEntName);
				String permitemId = ids[2];
				String permitemName = showNum
						? (StringUtils.isEmpty((String) sysNodeNameNumMap.get(permitemId))
								? (permitemId + "(NotFound)")
								: (String) sysNodeNameNumMap.get(permitemId))
						: (StringUtils.isEmpty((String) sysNodeNameMap.get(permitemId)) ? (permitemId + "(NotFound)")
								: (String) sysNodeNameMap.get(permitemId));
				// An app node is looked up under the current cloud node, so an app is expected to
				// belong to a single cloud.
				if (appIds.contains(appId)) {
					appNode = (TreeNode)cloudNode.getTreeNode("app#" + appId, 100);
				} else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#" + cloudId, "app#" + appId, appName, true);
					if (searchMode) {
						appNode.setIsOpened(true);
					}
					cloudNode.addChild(appNode);
				}

				// Entity ids include the app id because the same entity number can appear under
				// several apps.
				if (entityIds.contains(entityId + "@" + appId)) {
					entityNode = (TreeNode)appNode.getTreeNode("entity#" + entityId + "@" + appId, 100);
				} else {
					entityIds.add(entityId + "@" + appId);
					entityNode = new TreeNode("app#" + appId, "entity#" + entityId + "@" + appId, entityName, true);
					appNode.addChild(entityNode);
				}

				// Permission-item nodes are leaf nodes and are never deduplicated here, since each
				// input string is distinct.
				permItemNode = new TreeNode("entity#" + entityId + "@" + appId,
						"permitem#" + permitemId + "@" + entityId + "|" + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
		}

		return rootNode;
	}

	/**
	 * Loads cloud, app and entity metadata in three bulk calls and wraps each permission string in
	 * a PermItem used only for sorting; the permission-item id itself is not stored.
	 */
	private static Set<PermItem> getPermItemSet(Set<String> adminGroupPerm, int size) {
		Set<String> appIdSet = new HashSet<String>(size);
		Set<String> entNumSet = new HashSet<String>(size);
		
		for (String perm : adminGroupPerm) {
			//appId|entityNum|permitemId
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			appIdSet.add(appId);
			
			String entityId = ids[1];
			entNumSet.add(entityId);
		}
		
		Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
		Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
		Map<String, kd.bos.permission.model.perm.Entity> entityInfoMap = FormHelper.getEntityInfoMap(entNumSet);
		
		// Whether repeated app/entity pairs collapse depends on PermItem equality;
		// getSelectPermRootNode regroups by pair anyway.
		Set<PermItem> permItemSet = new HashSet<PermItem>(size);
		PermItem permItem = null;
		
		for (String perm : adminGroupPerm) {
			//appId|entityNum|permitemId
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			String entityId = ids[1];
			
			permItem = new PermItem();
			// Missing cloud, app or entity metadata leaves those fields null, which the
			// comparators treat as last.
			Cloud cloud = cloudMap.get(appId);
			if(null != cloud) {
				permItem.setCloudId(cloud.getCloudId());
				permItem.setCloudNumber(cloud.getCloudNumber());
				permItem.setCloudSeq(cloud.getCloudSeq());
				permItem.setCloudName(cloud.getCloudName());
			}
			
			App app = appMap.get(appId);
			// 避免出现null应用
			permItem.setAppId(appId);
			if(null != app) {
				permItem.setAppNumber(app.getAppNumber());
				permItem.setAppSeq(app.getAppSeq());
				permItem.setAppName(app.getAppName());
			}
			
			permItem.setEntityNumber(entityId);
			kd.bos.permission.model.perm.Entity entity = entityInfoMap.get(entityId);
			if(null != entity) {
				permItem.setEntityName(entity.getEntityName());
			}
			permItemSet.add(permItem);
		}
		return permItemSet;
	}

}
