/*
 * Backs a form where the organisations an admin group manages are assigned, using four
 * organisation trees: left and right trees for the business-unit view (15) and for the admin-org
 * view (1). The page cache carries all of this state between events. For each tree it holds a
 * serialized root TreeNode, a JSON set of checked node ids, the data source as search beans, and a
 * search flag. Check handlers read these entries, update the node flags and the id set, mirror the
 * change in the TreeView control, then write both entries back. Expansion loads child rows from
 * SQL, filtered by admin group unless a "_super" cache entry is set.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限分配--管理组 插件<br/>
 * 包含对树型控件的一系列操作，包括节点展开、节点点击、节点勾选事件
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	/**
	 * Works out the cache keys, the include-sub flag and the org view from treeViewKey. It toggles
	 * nodeId and, if needed, its descendants in the id set and the cached tree, then updates the
	 * control. Keys are recorded for only four trees; any other key leaves the cache key null.
	 */
	private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
		IPageCache pageCache = this.getPageCache();

		String longNumber = "";
		String leftNodesCheckedCacheKey = null;
		String orgRootNodeCacheKey = null;
		boolean includeSub = false;
		boolean searchMode = false;
		String treeSource = "";
		long viewId = 1L;

		if ("orgtree".equals(treeViewKey)) {
			// Gets the long number with '!' turned into spaces, or "" if the org has no row in
			// view 15.
			longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15); // 左侧树查询组织编码

			leftNodesCheckedCacheKey = "orgTreeLeftNodeIds";
			orgRootNodeCacheKey = "orgTreeLeftRoot";
			includeSub = (boolean) this.getModel().getValue("bizleftincludesub");
			// Any non-empty value under the tree's "_search" key counts as search mode.
			searchMode = !StringUtils.isEmpty(pageCache.get("orgtree_search"));
			treeSource = "bizLeftSource";
			viewId = 15;

		} else if ("adminorgtree".equals(treeViewKey)) {
			longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 1); // 左侧树查询组织编码

			leftNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
			includeSub = (boolean) this.getModel().getValue("adminleftincludesub");
			searchMode = !StringUtils.isEmpty(pageCache.get("adminorgtree_search"));
			treeSource = "adminLeftSource";

		} else if ("selectedorgtree".equals(treeViewKey)) {
			longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15); // 右侧树查询组织编码
			leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
			orgRootNodeCacheKey = "orgTreeRightRoot";
			includeSub = (boolean) this.getModel().getValue("bizrightincludesub");
			searchMode = !StringUtils.isEmpty(pageCache.get("selectedorgtree_search"));
			treeSource = "bizRightSource";
			viewId = 15;

		} else if ("selectedadminorgtree".equals(treeViewKey)) {
			longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 1); // 右侧树查询组织编码
			leftNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeRightRoot";
			includeSub = (boolean) this.getModel().getValue("adminrightincludesub");
			searchMode = !StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search"));
			treeSource = "adminRightSource";

		}

		// 获取树型控件勾选节点id集合
		String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
		Set<String> ids = new HashSet<>(1000); // 让其具有一定的初始容量，如果先是数据量过大的情况下，应该可以避免扩容，节省一些时间
		if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
			// 将缓存中的字符串反序列化成id集合
			ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
		}
		// 注意ids集合中的元素类型为String
		if (checked) {
			ids.add(nodeId);
		} else {
			ids.remove(nodeId);
		}

		// 勾选节点
		TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
		// If the node is not in the cached tree, the method returns before writing anything back,
		// so the in-memory change to ids is dropped.
		TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
		if (null == parentTreeNode) {
			return;
		}
		// The checked state is stored in the node's checkable flag, and it reaches the cache only
		// through the put at the end.
		parentTreeNode.setCheckable(checked);

		// 如果需要包含下级节点
		if (includeSub) {
			List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
			List<String> childrenNodes2HandleId = new ArrayList<>(10);
			if (searchMode) {

				// In search mode only descendants present in the cached tree are handled, walked
				// recursively from this node.
				synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
			} else {
				// 非搜索状态下，按长编码从数据源中匹配所有下级组织，而非只处理树中所显示出来的组织

				List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);

				// Example: parent "01!02" became "01 02" in queryOrgLongNumber and is now "01 02
				// ", so "01 02 03" matches while "01 021" and the parent itself do not.
				longNumber += ' '; // 组织编码后面要加一个空格，用于过滤其他组织，防止1.1与1.111等情况出现
				// 开始模糊查询数据源，并处理其节点

				Set<String> collect = dataSource.stream().map(AdminGroupOrgSearchBean::getId).collect(Collectors.toSet());
				// Long numbers are fetched in one batch for every id in the data source, then
				// matched by prefix below.
				Map<String, String> orgIdLongNumMap = OrgHelper.getOrgIdLongNumMap(collect, viewId);
				for (AdminGroupOrgSearchBean bean : dataSource) {
					String currentNodeId = bean.getId();
					String currentNodeLongNum = orgIdLongNumMap.get(currentNodeId);
					// A matching descendant changes the id set even when it is not loaded in the
					// cached tree, so unexpanded orgs are still recorded as checked.
					if (currentNodeLongNum.startsWith(longNumber)) {

						TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
						if (null != treeNode) {
							childrenNodes2Handle.add(treeNode);
							childrenNodes2HandleId.add(currentNodeId);
							treeNode.setCheckable(checked);
						}

						if (checked) {
							ids.add(currentNodeId);
						} else {
							ids.remove(currentNodeId);
						}
					}
				}
			}
			// 勾选所有子节点
			if (checked) {
				// checkNodes takes node objects and uncheckNodes takes ids, which is why two
				// parallel lists are built.
				tv.checkNodes(childrenNodes2Handle);
			} else {
				tv.uncheckNodes(childrenNodes2HandleId);
			}
		}

		// Both the tree and the id set must be written back, because the next event deserializes
		// fresh copies from the cache.
		pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
		// 将新的集合序列化成字符串并修改到缓存中
		pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
	}

	/**
	 * Returns the first row's flongnumber for the org in the given view, with every '!' replaced
	 * by a space, or "" if no row matches.
	 */
	private String queryOrgLongNumber(long orgId, long viewId) {
		String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";

		return DB.query(DBRoute.base,  sql, new Object[] { orgId, viewId }, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				String longNumber = "";
				if (rs.next()) {
					longNumber = rs.getString(1);
				}
				if (StringUtils.isNotEmpty(longNumber)) {
					longNumber = longNumber.replace("!", " ");
				}
				return longNumber;
			}
		});
	}

	/**
	 * 递归批量操作子节点
	 */
	private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle, List<String> childrenNodes2HandleId, boolean checked) {
		// Walks depth-first, setting each child's flag and updating ids. A node's whole subtree is
		// appended before its own sibling list, so deeper nodes come first in
		// childrenNodes2Handle. Ids go into childrenNodes2HandleId only when unchecking, because
		// only uncheckNodes needs them.
		List<TreeNode> children = treeNode.getChildren();
		if (!CollectionUtils.isEmpty(children)) {
			for (TreeNode child : children) {
				String id = child.getId();
				child.setCheckable(checked);
				if (checked) {
					ids.add(id);
				} else {
					ids.remove(id);
					childrenNodes2HandleId.add(id);
				}
				synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
			}
			childrenNodes2Handle.addAll(children);
		}
	}

	/**
	 * 取得组织的所有下级组织数据
	 *
	 * @param parentId      组织id
	 * @param adminGroupId  管理组id
	 * @param viewType      视图类型，"01"或"15"
	 * @return List<Map<String, String>>，父组织不存在时返回null
	 */
	public List<Map<String, String>> getOrgChildrenTreeData(final long parentId, final long adminGroupId, final String viewType) {
		// Each row becomes a map, collected through this captured list because the handler's own
		// return value is ignored.
		final List<Map<String, String>> orgTreeData = new ArrayList<>(10);
		// 管理组为null 则返回
		if (adminGroupId == 0) {
			// A zero admin group gives an empty list, not null.
			return orgTreeData;
		}
		// “_super”的写法为如：01_super，15_super
		String topTree = null;
		// With a "_super" entry present for the view, the admin-group join and filter are left
		// out, so all descendants are returned.
		if ("15".equals(viewType)) {
			topTree = this.getPageCache().get("15_super");
		} else {
			topTree = this.getPageCache().get("01_super");
		}

		String langName = RequestContext.get().getLang().name();
		String entryTableName = "";
		String entryKeyField = "forgid";
		String orgViewTypeValue = "";

		// viewType must be "01" or "15"; otherwise orgViewTypeValue stays "" and Long.valueOf
		// fails below.
		if (viewType.equals("01")) {
			entryTableName = "t_perm_admingrouporg";
			orgViewTypeValue = "1";
		} else if (viewType.equals("15")) {
			entryTableName = "t_perm_admingroupbizunit";
			orgViewTypeValue = "15";
		}
		// 查询父组织长编码，子组织根据父编码查询
		DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber", new QFilter[] { new QFilter("view.isdefault", "=", "1"), new QFilter("view", "=", Long.valueOf(orgViewTypeValue)), new QFilter("org.id", "=", parentId) });
		if (parentOrg == null) {
			return null;
		}
		// 从管理组表中通过看管组织树子组织ID取出所看管的组织
		StringBuilder sqlBuilder = new StringBuilder();
		// The query returns the id, name, parent, leaf flag and long number of every unfrozen
		// descendant in the view.
		sqlBuilder.append(" select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
		sqlBuilder.append(" from t_org_structure os ");
		if (StringUtils.isEmpty(topTree)) {
			sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.").append(entryKeyField).append(" = os.FORGID ");
			sqlBuilder.append(" left join t_perm_admingroup pa on pa.fid = pae.fusergroupid ");
		}
		sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
		// The inner join on torg.fid keeps only orgs with an enabled t_org_org row and a name in
		// the current language, which is spliced in as text.
		sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName).append("') ");
		sqlBuilder.append(" where os.FVIEWID = ").append(Long.parseLong(orgViewTypeValue)).append( " and os.FLONGNUMBER like  ? ").append( " and os.fisfreeze = '0' ");
		if (StringUtils.isEmpty(topTree)) {
			sqlBuilder.append(" and pa.fid = ? ");
		}
		// Ordering by long number lists parents before their descendants.
		sqlBuilder.append(" order by longnumber ");

		// The placeholder order in the SQL is the long-number pattern and then, if present, the
		// admin group id, and the array matches that order.
		SqlParameter[] params = null;

		if (StringUtils.isEmpty(topTree)) {
			params = new SqlParameter[2];
			params[1] = new SqlParameter(":pa.fid", java.sql.Types.BIGINT, adminGroupId);
		} else {
			params = new SqlParameter[1];
		}
		// The "!%" suffix matches every level below the parent, not just direct children: for "01"
		// it matches "01!02" and "01!02!03" but not "01" or "011".
		params[0] = new SqlParameter(":os.FLONGNUMBER", java.sql.Types.VARCHAR, parentOrg.getString("longnumber") + "!%");

		// 查询下级组织并组装树数据
		DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {

			@SuppressWarnings("hiding")
			@Override
			public Map<String, String> handle(ResultSet rs) throws KDException {
				try {
					while (rs.next()) {
						Map<String, String> map = new HashMap<>();
						// Rows whose org id is null or empty are skipped.
						if (rs.getString("org") != null) {
							if(rs.getString("org") != null) {
								if(StringUtils.isEmpty(rs.getString("org"))) {
									continue;
								}
							}
							
							map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
							map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
							map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
							map.put("isleaf", rs.getString("isleaf"));
							String longNumber = rs.getString("longnumber");
							if (longNumber != null) {
								// Separators become spaces, the same form queryOrgLongNumber
								// returns, so prefix tests on either value agree.
								longNumber = longNumber.replace('!', ' ');
							}
							map.put("longnumber", longNumber);
							orgTreeData.add(map);
						}
					}
				} catch (SQLException e) {
					// SQL errors are rethrown as KDException with the SQL error code.
					throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
				}
				// Returns null, since the results reach the caller only through orgTreeData.
				return null;
			}
		});

		return orgTreeData;

	}

	/**
	 * Clears the checked-id set for the tree and marks every node in its cached tree as unchecked.
	 * It changes the cache only, not the TreeView control.
	 */
	private void treeNodeUncheckAtRoot(String treeViewKey) {
		String treeNodeRootCache = null;
		if ("selectedorgtree".equals(treeViewKey)) {
			treeNodeRootCache = "orgTreeRightRoot";
			this.getPageCache().remove("orgTreeRightNodeIds");
		} else if ("orgtree".equals(treeViewKey)) {
			treeNodeRootCache = "orgTreeLeftRoot";
			this.getPageCache().remove("orgTreeLeftNodeIds");
		} else if ("selectedadminorgtree".equals(treeViewKey)) {
			treeNodeRootCache = "AdminOrgTreeRightRoot";
			this.getPageCache().remove("AdminOrgTreeRightNodeIds");
		} else if ("adminorgtree".equals(treeViewKey)) {
			treeNodeRootCache = "AdminOrgTreeLeftRoot";
			this.getPageCache().remove("AdminOrgTreeLeftNodeIds");
		}
		// The root must already be cached under the matching key, since the result is used without
		// a null check.
		TreeNode treeNodeRoot = SerializationUtils.fromJsonString(this.getPageCache().get(treeNodeRootCache), TreeNode.class);
		treeNodeRoot.setCheckable(false); // 根节点会被取消勾选

		List<TreeNode> children = treeNodeRoot.getChildren();
		uncheckChildNodes(children);
		this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));

	}

	/**
	 * 递归取消子节点的勾选状态
	 */
	private void uncheckChildNodes(List<TreeNode> nodes) {
		if (!CollectionUtils.isEmpty(nodes)) {
			nodes.forEach(x -> {
				x.setCheckable(false);
				List<TreeNode> children = x.getChildren();
				uncheckChildNodes(children);
			});
		}
	}

	/**
	 * 勾选根节点及其全部下级节点<br/>
	 * 如果当前为搜索状态，则从查询的缓存结果中取数据源，并反序列化缓存的树
	 *
	 * @param tv          树型控件
	 * @param treeViewKey 树型控件标识
	 */
	public void checkAtRoot(TreeView tv, String treeViewKey) {
		// Marks the root and every cached node as checked and adds every id from the tree's data
		// source to the checked set. The search-result source is used when that tree is in search
		// mode.
		IPageCache pageCache = this.getPageCache();
		String treeNodeCacheKey = "";
		String treeNodesCheckedCacheKey = "";
		String treeSource = "";

		if ("orgtree".equals(treeViewKey)) {
			treeNodeCacheKey = "orgTreeLeftRoot";
			treeNodesCheckedCacheKey = "orgTreeLeftNodeIds";
			treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search")) ? "bizLeftSource" : "bizLeftSource_search";
		} else if ("adminorgtree".equals(treeViewKey)) {
			treeNodeCacheKey = "AdminOrgTreeLeftRoot";
			treeNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
			treeSource = StringUtils.isEmpty(pageCache.get("adminorgtree_search")) ? "adminLeftSource" : "adminLeftSource_search";

		} else if ("selectedorgtree".equals(treeViewKey)) {
			treeNodeCacheKey = "orgTreeRightRoot";
			treeNodesCheckedCacheKey = "orgTreeRightNodeIds";
			treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search")) ? "bizRightSource" : "bizRightSource_search";

		} else if ("selectedadminorgtree".equals(treeViewKey)) {
			treeNodeCacheKey = "AdminOrgTreeRightRoot";
			treeNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
			treeSource = StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search")) ? "adminRightSource" : "adminRightSource_search";

		}
		Set<String> orgTreeLeftNodeIds;
		String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheKey);
		// Only a missing entry starts a new set; a stored value is always parsed as JSON.
		if (orgTreeLeftNodeIdsJson != null) {
			orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
		} else {
			orgTreeLeftNodeIds = new HashSet<>(16);
		}
		String treeSourceData = pageCache.get(treeSource);
		if (StringUtils.isNotEmpty(treeSourceData)) {
			List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
			for (AdminGroupOrgSearchBean bean : dataSource) {
				// Ids come from the whole data source, so orgs not yet loaded into the tree are
				// also recorded as checked.
				orgTreeLeftNodeIds.add(bean.getId());
			}
		}

		String orgTreeRootCache = pageCache.get(treeNodeCacheKey);
		// If no tree is cached, the id set grows in memory but is never written back.
		if (StringUtils.isNotEmpty(orgTreeRootCache)) {
			TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
			if (null != rootOrgNode) {
				rootOrgNode.setCheckable(true);
				List<TreeNode> childNodeNeedChecked = new ArrayList<>(1000);

				List<String> childrenNodes2HandleId = new ArrayList<>(10);
				synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);

				// 开始勾选子节点
				tv.checkNodes(childNodeNeedChecked);
				// 更新缓存
				this.getPageCache().put(treeNodesCheckedCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
				// Both entries are saved only after the control has been updated, which keeps the
				// cache and the tree in step.
				this.getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
			}
		} 
	}

	/**
	 * 节点展开事件，查询并加载子节点
	 *
	 * @param e TreeNodeEvent
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Left trees load children for the parent admin group and right trees for the admin group
		// itself. Each branch passes its own root and checked-id cache keys to
		// commonQueryTreeNodeChildren.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String adminGroupIdStr = (String) customParams.get("adminGroupId");
		String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
		// When the parent id equals this fixed string it is replaced by "0", so the Long.parseLong
		// calls below do not fail.
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
			adminGroupParentIdStr = "0";
		}
		// The adminGroupId custom parameter must be a numeric string, or parsing throws.
		Long adminGroupId = Long.parseLong(adminGroupIdStr);
		TreeView tv = (TreeView) e.getSource();
		String nodeId = (String) e.getNodeId();
		switch (tv.getKey()) {
		// 左侧树查询
		case "orgtree":
			// 根据条件查询子节点数据，左侧树按上级管理组查询
			adminGroupId = Long.parseLong(adminGroupParentIdStr);
			String topBizTree = this.getPageCache().get("15_super");
			if (StringUtils.isNotEmpty(topBizTree)) {
				// A "15_super" entry means the tree is not filtered by admin group, so 0 is passed
				// as the group id.
				commonQueryTreeNodeChildren(tv, nodeId, "15", 0L, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
			} else {
				commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
			}
			break;
		case "adminorgtree":
			adminGroupId = Long.parseLong(adminGroupParentIdStr);
			String topAdminTree = this.getPageCache().get("01_super");
			if (StringUtils.isNotEmpty(topAdminTree)) {
				// The "01_super" entry works the same way for the admin-org tree.
				commonQueryTreeNodeChildren(tv, nodeId, "01", 0L, "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
			} else {
				commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
			}
			break;
		case "selectedorgtree":
			// The right trees always use the form's own admin group, whatever the "_super" entries
			// say.
			commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeRightRoot", false, "orgTreeRightNodeIds");
			break;
		case "selectedadminorgtree":
			commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeRightRoot", false, "AdminOrgTreeRightNodeIds");
			break;
		// Unknown tree keys are ignored, so no children load for them.
		default:
			break;
		}

	}

}
