/*
 * Builds the trees of an admin-group permission form: an organization tree (business-unit view
 * when the view type is "15", administrative-org view otherwise) and the left and right
 * system-permission trees. The org tree walks up the admin-group parent chain until a group with
 * org data is found; if none is found it falls back to super-admin mode with group id 0. The right
 * tree is either restored from the page cache or rebuilt from the group's function permissions,
 * ordered by cloud, app and entity. The page cache is the shared state: tree roots, data sources,
 * org id lists and the "shownum" flag are stored there so later calls can restore instead of
 * requery.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员组权限表单插件：加载组织树、系统权限树及其数据源。
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {








	/**
	 * Maps an entity number to its display name; it is consulted before the FormHelper name map
	 * when naming grouped permission entries.
	 */
	private Map<String, String> sysNodeNameMap;

	/**
	 * 查询用户组的组织及其当前用户组::父级用户组,加载行政组织树和业务单元树用
	 *
	 * @param viewType
	 * @param adminGroupParentId
	 * @param level
	 */

	private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {

		// The cache key combines the starting group id with a per-view suffix, so business-unit
		// and admin-org data are cached separately.
		String currentOrgDataCacheKey;
		if ("15".equals(viewType)) {
			currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
		} else {
			currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
		}
		List<String> orgIdList = null;
		Long curentGrouId = adminGroupParentId;

		// 逐级向上查找有组织数据的用户组
		while (level > 1) {
			orgIdList = queryOrgLongNumberByAdminGroupId(curentGrouId, viewType, true);
			if (!CollectionUtils.isEmpty(orgIdList)) {
				// 有值，查询完毕
				break;
			} else {
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
						"id, parent ,level", new QFilter[] { new QFilter("id", "=", curentGrouId) });
				curentGrouId = adminGroup.getLong("parent.id");
				level = adminGroup.getLong("level") - 1;
			}
		}

		// This is also reached directly when the method is entered with level 1, because the loop
		// is skipped and orgIdList is still null.
		if (level == 1 && CollectionUtils.isEmpty(orgIdList)) {
			initUnitTreeSuper(viewType);
		} else {
			getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
			loadUnitTree(viewType, orgIdList);
		}
	}

	private void loadUnitTree(String viewType, List<String> orgIdList) {

	    boolean isBizTree = false;
        long viewId = 1L;

	    String treeViewKey;

	    String rootNodeText;
	    String errorMsg;
	    String rootNodeCacheKey;

	    if("15".equals(viewType)) {
	        treeViewKey = "orgtree";
	        rootNodeText = getBizUnitRootNodeText();
	        errorMsg = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermPlugin_12", "bos-permission-formplugin", new Object[0]);
	        rootNodeCacheKey = "orgTreeLeftRoot";

	        isBizTree = true;
	        viewId = 15L;

	    }else{
	        treeViewKey = "adminorgtree";
	        rootNodeText = getAdminOrgRootNodeText();
	        errorMsg = ResManager.loadKDString("部分行政组织不在视图中。", "AdminGroupPermPlugin_13", "bos-permission-formplugin", new Object[0]);
	        rootNodeCacheKey = "AdminOrgTreeLeftRoot";
	    }
		TreeView tv = this.getControl(treeViewKey);
		tv.deleteAllNodes();
		// 添加虚拟根节点
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("-1");
		root.setText(rootNodeText);
		root.setIsOpened(true);

		// i is kept in step with the loop position so that orgIdList.get(i + 1) looks at the entry
		// after the current one; every path that skips an entry increments it.
		int i = 0;
		int size = orgIdList.size();
		String lastLongNumber = "";
		String longNumber = "";
		Set<String> orgIdSet = new LinkedHashSet<>(orgIdList);
		// Long numbers are resolved in the chosen view (1 or 15), while number, name and the
		// corporate flag come from orgInfoMap as elements 0, 1 and 2.
		Map<String,String> orgIdLongNumMap = OrgHelper.getOrgIdLongNumMap(orgIdSet, viewId);
		Map<String,Object[]> orgInfoMap = OrgHelper.getOrgInfoMap(orgIdSet);
		for (String orgId : orgIdList) {

			Object[] objArr = orgInfoMap.get(orgId);
			if (null ==objArr || objArr.length < 3) {
				i++;
				continue;
			}
			longNumber = orgIdLongNumMap.get(orgId);
			if (StringUtils.isEmpty(longNumber)) {
				i++;
				continue;
			}

			// The list is expected in long-number order, so descendants follow their ancestor.
			// With kept "A", both "A" and "A B" are skipped, but "AB" is kept because the match
			// requires a trailing space. The first entry is never dropped here unless its long
			// number starts with a space.
			if (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + " ")) {
				// 已被上一节点包含，需去重
				i++;
				continue;
			}

			lastLongNumber = longNumber;
			TreeNode childNode = new TreeNode();

			String orgNumber = (String) objArr[0];
			String orgName = (String) objArr[1];
			orgName = '(' + orgNumber + ") " + orgName;
			boolean isCorporateOrg = (boolean) objArr[2];
			childNode.setText(orgName);
			childNode.setParentid("-1");
			childNode.setId(orgId);



			if(isBizTree && isCorporateOrg){
				childNode.setIcon("kdfont kdfont-faren");
			}
			// 查看下一集是否存在
			if (i + 1 < size) {
				String orgIdNext = orgIdList.get(i + 1);
				Object[] objArrNext = orgInfoMap.get(orgIdNext);
				if (null == objArrNext || objArrNext.length < 3) {
					continue;
				}
				String nextLongNumber = orgIdLongNumMap.get(orgIdNext);
				// A following org with no long number in this view ends the load with the
				// view-specific tip, before the root is cached or added to the control.
				if (StringUtils.isEmpty(nextLongNumber)) {
					this.getView().showTipNotification(errorMsg, 2000);
					return;
				}
				if (nextLongNumber.startsWith(longNumber + " ")) {
					childNode.setChildren(new ArrayList<>(10));
				}

			}
			root.addChild(childNode);
			i++;
		}
		// Cached under a per-view key so the root can be reused without rebuilding.
		getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
		tv.addNode(root);
		String firstNodeId = null;
		List<TreeNode> childNodes = root.getChildren();
		if(!CollectionUtils.isEmpty(childNodes)){
			firstNodeId = childNodes.get(0).getId();
		}
		// Requests the first org's children and expands it, so the tree opens showing one level
		// below the first top node.
		if(StringUtils.isNotEmpty(firstNodeId)){
			tv.queryTreeNodeChildren("-1", firstNodeId);
			tv.expand(firstNodeId);
		}
	}

	/**
	 * 超级管理员模式的单元树
	 * 
	 * @param viewType
	 */
	private void initUnitTreeSuper(String viewType) {

		String currentOrgDataCacheKey;
		if ("15".equals(viewType)) {
			currentOrgDataCacheKey = "0_current_BizDatas";
		} else {
			currentOrgDataCacheKey = "0_current_AdminOrgDatas";
		}
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(Long.parseLong(viewType));
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		// Only the existence of a root org in the view is checked; disabled and frozen orgs are
		// excluded from the lookup.
		TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

		// 顶级组织为空
		if (firstOrgNode == null) {
			if ("15".equals(viewType)) {
				getView().showErrorNotification(
						ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。", "AdminGroupPermPlugin_14",
								"bos-permission-formplugin", new Object[0]));
			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。", "AdminGroupPermPlugin_15",
								"bos-permission-formplugin", new Object[0]));
			}
			return;
		}

		
		// 设置超级管理员模式
		List<String> orgIdList = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
		getPageCache().put(viewType + "_super", "true");
		getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgIdList));
		loadUnitTree(viewType, orgIdList);

	}

	/**
	 * 
	 * 初始化系统权限右树
	 * 
	 * @param adminGroupId
	 *            管理员组id
	 * @param level
	 *            管理员组级次
	 */
	private void initSysRightTree(Long adminGroupId, Long level) {
		TreeView sysTvRight = this.getControl("selectedsystree");
		sysTvRight.deleteAllNodes();

		TreeNode rootNode = null;
		IPageCache pageCache = this.getPageCache();
		boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("shownum"));
		String rootNodeStr = pageCache.get("sysTreeRightRoot");

		// A cached root is reused only when numbers are not being shown; with "shownum" on, the
		// tree is always rebuilt.
		if (StringUtils.isNotEmpty(rootNodeStr) && !isShowNum) {
			rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
			sysTvRight.addNode(rootNode);
			return;
		}

		Map<String, String> dataSource = null;
		String sysRightSourceStr = pageCache.get("sysRightSource");
		if (StringUtils.isNotEmpty(sysRightSourceStr)) {
			dataSource = SerializationUtils.fromJsonString(sysRightSourceStr, Map.class);
		}

		if ((null == dataSource || dataSource.isEmpty() == true)) {
			// Groups at level 1 or below get a fixed virtual root and no permission query.
			if (level <= 1L) {
				// 用户组管理员
				rootNode = getVirtualRightRootNode();
			} else {
				String entityNum = "";
				String lastAppEnt = "";
				String lastEntityNum = "";
				List<String> entityPermItems = new ArrayList<>(10);
				Set<String> groupPerm = new LinkedHashSet<>(16);
				dataSource = new HashMap<>(100);
				Set<String> adminGroupPerm = new LinkedHashSet<>(100);

				// 1.已选的功能权限
				try (DataSet permDS = getPermDS(adminGroupId);
						DataSet appDS = getAppDS();
						DataSet permDS2 = permDS.leftJoin(appDS).on("app_id", "app_id")
								.select(new String[] { "app_id", "entity_num", "fpermitemid" },
										new String[] { "app_num", "app_seq", "cloudId" })
								.finish().orderBy(new String[] { "app_seq", "app_num", "entity_num" });
						// 关联业务云的顺序号，用于排序
						DataSet beforeFinalDS = DB.queryDataSet("initSysRightTree.beforeFinalDS", DBRoute.meta,
								"SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
						DataSet permDS3 = permDS2.leftJoin(beforeFinalDS).on("cloudId", "cloudId")
								.select(new String[] { "app_id", "entity_num", "fpermitemid", "app_num", "app_seq" },
										new String[] { "cloudSeq" })
								.finish().orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "entity_num",
										"fpermitemid" });) {

					while (permDS3.hasNext()) {
						Row row = permDS3.next();
						String appId = row.getString("app_id");
						// Permission rows with an empty app id are dropped before keys are built.
						if (StringUtils.isEmpty(appId)) {
							continue;
						}
						// Each permission becomes one "appId|entityNum|permItemId" key; the
						// LinkedHashSet keeps the sorted order and removes duplicates.
						adminGroupPerm.add(appId + "|" + row.getString("entity_num") + "|"
								+ row.getString("fpermitemid"));
					}
				}

				if (adminGroupPerm.size() > 0) {
					// Entity numbers are collected once so names can be fetched in the current
					// request language in a single call.
					Set<String> entNumColle = adminGroupPerm.stream().map(perm -> {
						String[] info = perm.split("\\|");
						return info[1];
					}).collect(Collectors.toSet());
					Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(entNumColle),
							RequestContext.get().getLang().name());

					for (String perm : adminGroupPerm) {
						String[] info = perm.split("\\|");
						String appId = info[0];
						entityNum = info[1];
						String permitemId = info[2];
						// 同一个应用下的同一实体下的所有功能权限放在一起,便于检索
						if (!lastAppEnt.equals(appId + "|" + entityNum)) {
							if (!CollectionUtils.isEmpty(entityPermItems)) {
								// 处理上一个应用实体的权限项
								String entityName = sysNodeNameMap.get(lastEntityNum);
								if (StringUtils.isEmpty(entityName)) {
									entityName = lastEntityNum;
								}
								AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt, entityName,
										entityPermItems);
								// 只放第一次
								dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
								entityPermItems.clear();
							}
							lastAppEnt = appId + "|" + entityNum;
							lastEntityNum = entityNum;
						}
						entityPermItems.add(permitemId);
						String permKey = appId + "|" + entityNum + "|" + permitemId;
						groupPerm.add(permKey);
					}

					// Flushes the last group, which the change check inside the loop never
					// reaches.
					if (!CollectionUtils.isEmpty(entityPermItems)) {
						AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt,
								null == sysNodeNameMap.get(entityNum) ? entityNameMap.get(entityNum)
										: sysNodeNameMap.get(entityNum),
								entityPermItems);
						dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
					}
					rootNode = this.getSelectPermRootNode(sysTvRight, groupPerm, getSelectSysRootNodeText(), false);
				} else {
					// A group above level 1 with no stored permissions gets the common empty root.
					rootNode = getCommonRightRootNode();
				}
				// Current and original selections start from the same set; the data source lets
				// later calls rebuild the tree without querying.
				getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
				getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
				getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
			}
		} else {
			// 按缓存的数据源重建右树
			TreeView tv = this.getControl("selectedsystree");
			Set<String> rightTreeData = new LinkedHashSet<>(16);
			for (Map.Entry<String, String> entry : dataSource.entrySet()) {
				AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(),
						AdminGroupSysSearchBean.class);
				for (String permItem : bean.getPermItems()) {
					rightTreeData.add(entry.getKey() + '|' + permItem);
				}
			}
			tv.deleteAllNodes();
			this.getSelectPermRootNode(tv, rightTreeData, getSelectSysRootNodeText(), false);
			return;
		}

		// The root and its first-level children are opened before the root is cached under
		// "sysTreeRightRoot" for reuse.
		rootNode.setIsOpened(true);
		List<TreeNode> childrenNodes = rootNode.getChildren();
		if (childrenNodes != null && childrenNodes.isEmpty() == false) {
			for (TreeNode tn : childrenNodes) {
				if (tn == null) {
					continue;
				}
				tn.setIsOpened(true);
			}
		}
		sysTvRight.addNode(rootNode);
		this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
	}

	private static DataSet getAppDS() {
		// Supplies app number, sequence and cloud id, joined to permissions on app_id for
		// ordering.
		String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
		return DB.queryDataSet("initSysRightTree.queryAppInfo", DBRoute.meta, appSql, null);
	}

	private static DataSet getPermDS(Long adminGroupId) {
		// Returns the stored function permissions for one admin group as app id, entity number and
		// permission item.
		String permSql = " SELECT fappid app_id, fentitynum entity_num, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
		return DB.queryDataSet("initSysRightTree.querySeletedPerm", DBRoute.permission, permSql,
				new Object[] { adminGroupId });
	}

	private TreeNode getCommonRightRootNode() {
		// The common and virtual roots share id "-1" and differ only in text.
		return new TreeNode("", "-1", getCommonRootText(), false);
	}

	private TreeNode getVirtualRightRootNode() {
		return new TreeNode("", "-1", getVirtualRightRootText(), false);
	}

	/**
	 * 初始化系统左树
	 * 
	 * @param adminGroupId
	 * @param level
	 */
	private void initSysLeftTree(Long adminGroupId, Long level) {

		TreeView tv = this.getControl("systree");
		boolean showNum = "true".equals(getPageCache().get("shownum"));
		tv.deleteAllNodes();

		IPageCache pageCache = this.getPageCache();
		// The left root is read as a big object, not a normal cache entry, and is reused unless
		// numbers are shown.
		String rootNodeStr = pageCache.getBigObject("sysTreeLeftRoot");
		if (!StringUtils.isEmpty(rootNodeStr) && !showNum) {
			TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
			tv.addNode(rootNode);
			return;
		}

		String langStr = RequestContext.get().getLang().name();

		// Scheme, type and domain come from the form's "usergroup" value, so that field must be
		// set before this runs.
		DynamicObject adminGroup = (DynamicObject) this.getModel().getValue("usergroup");
		long adminScheme = adminGroup.getLong("adminscheme.id");
		long adminType = adminGroup.getLong("admintype.id");
		long domainId = adminGroup.getLong("domain.id");
		// 级次不大于2时按超级管理员方式加载
		if ((level <= 2L)) {
			initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, domainId);
		} else {
			initSysLeftTreeNormal(tv, adminScheme, adminType, langStr, adminGroupId);
		}

	}

}
