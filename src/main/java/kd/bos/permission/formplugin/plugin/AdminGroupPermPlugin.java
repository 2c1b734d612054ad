/*
 * Form plugin for an admin-group permission page that answers tree node queries, clicks and
 * checks, F7 selection and tab switches. Its initialize step rebuilds a set of id-to-name and
 * id-to-number lookup maps from JSON strings held in the page cache. Because these instance fields
 * are reassigned on every initialize, the page cache is what carries them between calls. Node maps
 * default to empty. Reference tables are loaded from helper classes once and then kept in the page
 * cache. Listener registration comes last, after every map is set.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminDomainHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.model.permbase.Entity;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Every deserialized JSON map or set taken as Map<String, String> or Set<String> is an unchecked
 * conversion, and this annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
		BeforeF7SelectListener, TabSelectListener {
	/**
	 * Used only by afterDoOperation to log an exception thrown during save.
	 */
	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	private static final String BOS_PERM_EXT_SUPPRESS_SAVE_SUCCESS_TIP = "bos_perm_ext_suppress_save_success_tip";

	/**
	 * Node key (app id, entity number or item id) to its display label without codes; filled only
	 * when the page cache flag shownum is not "true", and cached as sysNodeNameMap.
	 */
	private Map<String,String> sysNodeNameMap;
	/**
	 * Same keys as sysNodeNameMap, but each label has its code in parentheses; filled only when
	 * shownum is "true".
	 */
	private Map<String,String> sysNodeNameNumMap;
	/**
	 * Display names for the app search tree, looked up by both cloud id and app id;
	 * getAppTreeRootNodeForSearch gets a null node text for any id with no entry.
	 */
	private Map<String, String> appNodeNameMap;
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
	private Map<String, String> orgPatternTypeMap;// 组织的business_pattern和type对应的map
	/**
	 * appId与appName的映射关系
	 */
	private Map<String, String> appIdNameMap;
	/**
	 * appId与appNumber的映射关系
	 */
	private Map<String, String> appIdNumberMap;
	/**
	 * Entity number to a preferred entity name; a non-empty entry here wins over the entity_name
	 * column from the query.
	 */
	private Map<String, String> entityNumNameMap;
	private Map<String, String> permItemIdNameMap;// 储存所有权限项的id与名称的关系（减少重复查库）
	private Map<String, String> permItemIdNumberMap;// 储存所有权限项的id与编码的关系（减少重复查库）
	/**
	 * App id to a pipe-separated string whose first part is the cloud id and second the cloud
	 * number; apps missing here are placed under a cloud with id "unknown".
	 */
	private Map<String, String> appCloudInfoMap;

	@Override
	public void initialize() {
		super.initialize();

		// 系统节点id名称映射：key为系统节点b_id v为系统节点名称
		String sysNodeNameMapStr = this.getPageCache().get("sysNodeNameMap");
		String sysNodeNameNumMapStr = this.getPageCache().get("sysNodeNameNumMap");
		if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
			sysNodeNameMap = SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
		} else {
			sysNodeNameMap = new HashMap<String, String>(16);
		}
		if (StringUtils.isNotEmpty(sysNodeNameNumMapStr)) {
			sysNodeNameNumMap = SerializationUtils.fromJsonString(sysNodeNameNumMapStr, Map.class);
		}else {
			sysNodeNameNumMap = new HashMap<String, String>(16);
		}
		
		// The app node map follows the same empty-default pattern: nothing here fills it from a
		// helper.
		String appNodeNameMapStr = this.getPageCache().get("appNodeNameMap");
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		} else {
			appNodeNameMap = new HashMap<String, String>(16);
		}

		String bizUnitNodeMapStr = this.getPageCache().get("bizUnitNodeMap");
		if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
			bizUnitNodeMap = SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
		} else {
			bizUnitNodeMap = new HashMap<String, String>(16);
		}

		String adminOrgNodeMapStr = this.getPageCache().get("adminOrgNodeMap");
		if (StringUtils.isNotEmpty(adminOrgNodeMapStr)) {
			adminOrgNodeMap = SerializationUtils.fromJsonString(adminOrgNodeMapStr, Map.class);
		} else {
			adminOrgNodeMap = new HashMap<String, String>(16);
		}

		// From here the tables use getBigObject and load lazily. On the first call the helper
		// result is serialized to JSON and stored under the same key it is read from, and later
		// calls deserialize that string instead of querying again. A null or empty cached string
		// counts as a miss and triggers a reload.
		String orgPatternTypeMapStr = this.getPageCache().getBigObject("orgPatternTypeMap");
		if (StringUtils.isNotEmpty(orgPatternTypeMapStr)) {
			orgPatternTypeMap = SerializationUtils.fromJsonString(orgPatternTypeMapStr, Map.class);
		} else {
			orgPatternTypeMap=OrgHelper.getOrgPatternTypeMap();
			getPageCache().putBigObject("orgPatternTypeMap", SerializationUtils.toJsonString(orgPatternTypeMap));
		}
		String appIdNameMapStr = this.getPageCache().getBigObject("appIdNameMap");
		if (StringUtils.isNotEmpty(appIdNameMapStr)) {
			appIdNameMap = SerializationUtils.fromJsonString(appIdNameMapStr, Map.class);
		} else {
			appIdNameMap=AppHelper.getAllAppIdNameMap();
			getPageCache().putBigObject("appIdNameMap", SerializationUtils.toJsonString(appIdNameMap));
		}
		
		String appIdNumberMapStr = this.getPageCache().getBigObject("appIdNumberMap");
		if (StringUtils.isNotEmpty(appIdNumberMapStr)) {
			appIdNumberMap = SerializationUtils.fromJsonString(appIdNumberMapStr, Map.class);
		} else {
			appIdNumberMap=AppHelper.getAllAppIdNumberMap();
			getPageCache().putBigObject("appIdNumberMap", SerializationUtils.toJsonString(appIdNumberMap));
		}
		
		// Entity numbers map to entity names and are loaded from PermCommonUtil only when the
		// cache entry is absent.
		String entityNumNameMapStr = this.getPageCache().getBigObject("entityNumNameMap");
		if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
			entityNumNameMap = SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
		} else {
			entityNumNameMap=PermCommonUtil.getAllEntNumAndNameMap();
			getPageCache().putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
		}
		// Permission item names and numbers are cached as two independent entries, so one can
		// already be present while the other is still loaded from PermItemHelper.
		String permItemIdNameMapStr = this.getPageCache().getBigObject("permItemIdNameMap");
		if (StringUtils.isNotEmpty(permItemIdNameMapStr)) {
			permItemIdNameMap = SerializationUtils.fromJsonString(permItemIdNameMapStr, Map.class);
		} else {
			permItemIdNameMap=PermItemHelper.getAllPermItemIdNameMap();
			getPageCache().putBigObject("permItemIdNameMap", SerializationUtils.toJsonString(permItemIdNameMap));
		}
		String permItemIdNumberMapStr = this.getPageCache().getBigObject("permItemIdNumberMap");
		if (StringUtils.isNotEmpty(permItemIdNumberMapStr)) {
			permItemIdNumberMap = SerializationUtils.fromJsonString(permItemIdNumberMapStr, Map.class);
		} else {
			permItemIdNumberMap=PermItemHelper.getAllPermItemIdNumberMap();
			getPageCache().putBigObject("permItemIdNumberMap", SerializationUtils.toJsonString(permItemIdNumberMap));
		}
		String appCloudInfoMapStr = this.getPageCache().getBigObject("appCloudInfoMap");
		if (StringUtils.isNotEmpty(appCloudInfoMapStr)){
			appCloudInfoMap = SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
		} else {
			// The helper is called with a null argument, and its result is cached under
			// appCloudInfoMap the same way as the other tables.
			appCloudInfoMap = AppHelper.getAppCloudInfo(null);
			getPageCache().putBigObject("appCloudInfoMap", SerializationUtils.toJsonString(appCloudInfoMap));
		}
		// Listeners are registered only after every map field has been assigned, so no map is null
		// when this method returns.
		addListener();
	}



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
	/**
	 * Form plugin that addListener registers as the query and check listener for the four organization
	 * trees, the tab select listener for the main tab and the F7 listener for the exception-user
	 * field.
	 */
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
                    String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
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
            } else if (level <= 1L) {
                // A top group holds no chosen permissions, so its tree is drawn as on opening.
                this.initSysRightTree(adminGroupId, level);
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
            } else if (level <= 1L) {
                // A top group holds no chosen apps, so its tree is drawn as on opening.
                this.buildSelectedAppTree(adminGroupId, level);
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
	/**
	 * 分级授权-管理员分组授权编辑插件
	 *
	 */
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
		TableValueSetter vs = new TableValueSetter();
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
				appRanges = SerializationUtils.fromJsonString(appRangeStr, LinkedHashSet.class);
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
		TreeView tree = this.getControl(selTreeKey);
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
				    lastLongNumber = orgLongNumber;
				    root.addChild(newNode);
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
	/**
	 * 管理员组权限表单插件：加载组织树、系统权限树及其数据源。
	 */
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
		Long currentGroupId = adminGroupParentId;

		// 逐级向上查找有组织数据的用户组
		while (level > 1) {
			orgIdList = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType, true);
			if (!CollectionUtils.isEmpty(orgIdList)) {
				// 有值，查询完毕
				break;
			} else {
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
						"id, parent ,level", new QFilter[] { new QFilter("id", "=", currentGroupId) });
				currentGroupId = adminGroup.getLong("parent.id");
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
	        errorMsg = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermPlugin_12", "bos-permission-formplugin");
	        rootNodeCacheKey = "orgTreeLeftRoot";

	        isBizTree = true;
	        viewId = 15L;

	    }else{
	        treeViewKey = "adminorgtree";
	        rootNodeText = getAdminOrgRootNodeText();
	        errorMsg = ResManager.loadKDString("部分行政组织不在视图中。", "AdminGroupPermPlugin_13", "bos-permission-formplugin");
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
					root.addChild(childNode);
					i++;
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
								"bos-permission-formplugin"));
			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。", "AdminGroupPermPlugin_15",
								"bos-permission-formplugin"));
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

		// Only a source never cached is loaded; an empty one means every permission was removed.
		if (null == dataSource) {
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
						DataSet permAppDS = permDS.leftJoin(appDS).on("app_id", "app_id")
								.select(new String[] { "app_id", "entity_num", "fpermitemid" },
										new String[] { "app_num", "app_seq", "cloudId" })
								.finish().orderBy(new String[] { "app_seq", "app_num", "entity_num" });
						// 关联业务云的顺序号，用于排序
						DataSet beforeFinalDS = DB.queryDataSet("initSysRightTree.beforeFinalDS", DBRoute.meta,
								"SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
						DataSet sortedPermDS = permAppDS.leftJoin(beforeFinalDS).on("cloudId", "cloudId")
								.select(new String[] { "app_id", "entity_num", "fpermitemid", "app_num", "app_seq" },
										new String[] { "cloudSeq" })
								.finish().orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "entity_num",
										"fpermitemid" });) {

					while (sortedPermDS.hasNext()) {
						Row row = sortedPermDS.next();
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
									entityName = entityNameMap.getOrDefault(lastEntityNum, lastEntityNum);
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
			if (rightTreeData.isEmpty()) {
				tv.addNode(getCommonRightRootNode());
			} else {
				this.getSelectPermRootNode(tv, rightTreeData, getSelectSysRootNodeText(), false);
			}
			return;
		}

		// The root and its first-level children are opened before the root is cached under
		// "sysTreeRightRoot" for reuse.
		rootNode.setIsOpened(true);
		List<TreeNode> childrenNodes = rootNode.getChildren();
		if (childrenNodes != null && !childrenNodes.isEmpty()) {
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


	/*
	 * Builds the "system" permission tree for an administrator group from the function permissions its
	 * parent group holds. initSysLeftTreeNormal walks up the group hierarchy until it finds an
	 * ancestor with permissions, or falls back to the full-selection tree. It then filters those
	 * "appId|entityNum|permItemId" strings and caches per-entity search data and node display names in
	 * the page cache. getSelectPermRootNode turns the same strings into a
	 * cloud/app/entity/permission-item tree, ordered by the metadata that getPermItemSet loads.
	 */
	/**
	 * Form plugin whose name maps and page-cache entries are shared by the tree builders below; the
	 * name maps must already hold app, entity and permission-item data before the tree is initialized.
	 */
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
				lastEntityName = showNum ? entityName + "(" + entityNum + ")" : entityName;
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
		List<PermItem> permItemList = permItemSet.stream().sorted(Comparator.<PermItem, Integer>comparing(Cloud::getCloudSeq, Comparator.nullsLast(Integer::compareTo))
				.thenComparing(App::getAppSeq, Comparator.nullsLast(Integer::compareTo))
				.thenComparing(App::getAppNumber, Comparator.nullsLast(String::compareTo))
				.thenComparing(Entity::getEntityNumber, Comparator.nullsLast(String::compareTo)))
				.collect(Collectors.toList());

		// Keeps one entry per app/entity pair in sorted order; a later item for the same pair
		// replaces the value but keeps the first position.
		Map<String, PermItem> permItemMap = new LinkedHashMap<>(8);
		
		for(PermItem permItem : permItemList) {
			permItemMap.put(permItem.getAppId() + "|" + permItem.getEntityNumber(), permItem);
		}
		
		final Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
		
		for (Map.Entry<String, PermItem> permItemEntry : permItemMap.entrySet()) {
			String key = permItemEntry.getKey();
			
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
					cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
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
						appName = appName + "(" + appNum + ")";
				}
				// Names already cached for the tree, which carry any "(number)" suffix, come
				// first; the plain entity name is used otherwise, and "(NotFound)" only when both
				// are empty.
				String entName = entityNumNameMap.get(entityId);
				String sysNodeNameNumEntName = sysNodeNameNumMap.get(entityId);
				sysNodeNameNumEntName = StringUtils.isEmpty(sysNodeNameNumEntName) ? entName : sysNodeNameNumEntName;
				String sysNodeNameEntName = sysNodeNameMap.get(entityId);
				sysNodeNameEntName = StringUtils.isEmpty(sysNodeNameEntName) ? entName : sysNodeNameEntName;
				String entityName = showNum
						? (StringUtils.isEmpty(sysNodeNameNumEntName) ? entityId + "(NotFound)" : sysNodeNameNumEntName)
						: (StringUtils.isEmpty(sysNodeNameEntName) ? entityId + "(NotFound)" : sysNodeNameEntName);
				String permitemId = ids[2];
				String permitemName = showNum
						? (StringUtils.isEmpty(sysNodeNameNumMap.get(permitemId))
								? (permitemId + "(NotFound)")
								: sysNodeNameNumMap.get(permitemId))
						: (StringUtils.isEmpty(sysNodeNameMap.get(permitemId)) ? (permitemId + "(NotFound)")
								: sysNodeNameMap.get(permitemId));
				// An app node is looked up under the current cloud node, so an app is expected to
				// belong to a single cloud.
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId, 100);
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
					entityNode = appNode.getTreeNode("entity#" + entityId + "@" + appId, 100);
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


	/*
	 * Builds the system permission tree for one admin scheme and admin type: a root with cloud,
	 * application, entity and permission-item levels, assembled from metadata and permission tables.
	 * Rows of (app, entity, item) come from every bizunit or published app entity in two fixed clouds
	 * under the super-admin strategy, or otherwise from the scheme entry's detail. They are then
	 * joined with app, entity and item names, optionally merged with a domain range, sorted by cloud
	 * and app order, and walked once to add nodes. The four map fields are shared state: the name maps
	 * are filled during the walk, and the entity-name and app-cloud maps are read, so all must be
	 * non-null before the call. The search groups, name maps and tree end up in the page cache.
	 */
    /**
     * langStr selects the locale for every name join, and a non-zero domainId adds that domain
     * range's items to the scheme's. Sets opened in the super-admin branch are closed by nested
     * finally blocks, and the rest by the outer finally.
     */
    private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr, long domainId) {

        String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";

        // Resolves the scheme entry for this admin type; the handler returns the first row's
        // fentryid, or null when no row matches. Only the non-super-admin branch uses it.
        Long entryId = DB.query(DBRoute.permission, selectEntryIdSql,
                new Object[]{adminScheme, adminType}, new ResultSetHandler<Long>() {
                    @Override
                    public Long handle(ResultSet rs) throws Exception {
                        Long entryId = null;
                        while (rs.next()) {
                            entryId = rs.getLong("fentryid");
                            // getLong yields a primitive that is then boxed, so this test always
                            // passes and the loop stops after the first row.
                            if (entryId != null) {
                                break;
                            }
                        }
                        return entryId;
                    }
                });

        //控制左侧树节点上应用、实体显示编码
        boolean showNum = "true".equals(getPageCache().get("shownum"));


        // The root id "-1" is the parent id that every cloud node is given below.
        TreeNode rootNode = new TreeNode("", "-1", getSysRootNodeText(), true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);

        //当前方案的分配权限实体信息，包含appId、entity、permItemId
        DataSet hasPermEntityDS = null;
        //所有发布应用信息DataSet
        DataSet appDS = null;
        // Intermediate results of the super-admin branch, declared here so the outer finally can
        // close them.
        DataSet publishAppIdDSEntNum = null;
        DataSet allAppIdEntNum = null;
        //当前方案的分配权限实体信息，包含appId、entity、permItemId、appName、seq
        DataSet hasPermEntityAppDS = null;
        //所有元数据实体信息DataSet
        DataSet entityDS = null;
        //当前方案的分配权限实体信息，包含appId、entity、permItemId、appName、seq、entityName、entityId
        DataSet hasPermEntityEntityDS = null;
        //所有功能点DataSet
        DataSet funcPermDS = null;
        //云中心排序信息
        DataSet beforeFinalDS = null;
        //最终的DataSet
        DataSet finalDS = null;
        try {
            // Both branches leave hasPermEntityAppDS with the same column names (app_id,
            // entity_num, permitem plus the app columns), so the steps after the if do not depend
            // on the strategy.
            boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
            if (superAdminStrategy) {//超级管理员策略
                // appid + entitynum
                DataSet appIdEntNum = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizunitrelform",//任务码
                        DBRoute.meta,//数据路由
                        new StringBuilder()//SQL语句
                                .append("select a.fbizappid app_id, b.fnumber entity_num ")
                                .append(" from t_meta_bizunitrelform a ")
                                .append(" inner JOIN t_meta_entitydesign b on a.fformid = b.fid ")
                                .append(" inner join t_meta_bizapp c on c.fid =a.fbizappid ")
                                .append(" where c.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ")
                                .toString())
                                .distinct();
                // Each source set of this branch gets its own finally, so it is closed even if a
                // later query or join throws.
                try {
                    //appid  entitynum
                    DataSet publishAppIdDSEntNumOri = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizobjapp", //任务码
                            DBRoute.permission, //数据路由
                            "SELECT fbizappid app_id, fbizobjid entity_num FROM t_perm_bizobjapp ");//SQL语句
                    try {
                        // Apps of the same two clouds, used to limit the published-app mapping to
                        // those clouds.
                        DataSet someAppDs = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.someAppDs",
                                DBRoute.meta,
                                "SELECT fid appId FROM t_meta_bizapp where fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
                        try {
                            //entitynum permitem
                            DataSet functionPerm = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.functionPerm", DBRoute.permission,
                                    "SELECT fentitytypeid entity_num, fpermitemid permitem FROM t_perm_functionperm ");
                            try {
                                //appid entitynum
                                publishAppIdDSEntNum = publishAppIdDSEntNumOri.join(someAppDs).on("app_id", "appId").select(new String[]{"app_id", "entity_num"}).finish().distinct();
                                allAppIdEntNum = appIdEntNum.union(publishAppIdDSEntNum);

                                // Optional id filter for system apps; when it comes back empty, no
                                // IN clause is added and every deployed app of the two clouds is
                                // kept.
                                String appIdSqlStr = AdminSchemeHelper.queryAllSysAppSqlStr(false, true, true);

                                // app id num name seq cloudId
                                StringBuilder sbSelectAppSql = new StringBuilder(100)
                                        .append(" SELECT app.fid app_id, app.fnumber app_num, ")
                                        .append("case when l.fname is null or l.fname = '' or l.fname = ' ' ")
                                        .append("then l2.fname ")
                                        .append("else l.fname ")
                                        .append("end app_name, ")
                                        .append("al.fname app_runtimename, app.fseq app_seq, app.fbizcloudid cloudId ")
                                        .append("FROM t_meta_bizapp app ")
                                        .append(" LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '")
                                        .append(langStr)
                                        .append("') ")
                                        .append(" LEFT JOIN t_meta_bizapp_l l2 ON (app.fid = l2.fid and l2.flocaleid = 'zh_CN') ")
                                        .append(" LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '")
                                        //按fnumber关联应用运行时名称
                                        .append(langStr)
                                        .append("') ")
                                        .append(" WHERE app.fdeploystatus = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9')  ");
                                if (StringUtils.isNotEmpty(appIdSqlStr)) {
                                    sbSelectAppSql.append(" and app.fid in(").append(appIdSqlStr).append(") ");
                                }
                                // App names fall back from the requested locale to zh_CN when the
                                // localized name is null, empty or a single space; the runtime
                                // name is joined by app number, not id.
                                appDS = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.appDS",
                                        DBRoute.meta, sbSelectAppSql.toString());

                                // （inner join）有权限的应用实体
                                hasPermEntityAppDS =
                                        allAppIdEntNum//，上一步过滤处理的结果
                                                .join(appDS)// 所有数据库应用数据，连接查询
                                                .on("app_id", "app_id")// 应用编号必相同
                                                .select(new String[]{"app_id", "entity_num"},// 左表需要查询的数据
                                                        new String[]{"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}//右表需要查询的数据
                                                )
                                                .finish();//连接结束

                                //添加权限项信息
                                hasPermEntityAppDS = hasPermEntityAppDS
                                        .join(functionPerm)//连接功能权限
                                        .on("entity_num", "entity_num")//连接条件
                                        .select(
                                                new String[]{"app_id", "entity_num", "app_num", "app_name", "app_runtimename", "app_seq", "cloudId"},//左表需要查询的数据
                                                new String[]{"permitem"}//功能点id
                                        )
                                        .finish();
                            } finally {
                                // Closed whether or not the joins succeed; the derived sets built
                                // from it are closed by the outer finally.
                                if (functionPerm != null) {
                                    functionPerm.close();
                                }
                            }
                        } finally {
                            if (someAppDs != null) {
                                someAppDs.close();
                            }
                        }
                    } finally {
                        if (publishAppIdDSEntNumOri != null) {
                            publishAppIdDSEntNumOri.close();
                        }
                    }
                } finally {
                    if (appIdEntNum != null) {
                        appIdEntNum.close();
                    }
                }
            } else {//非超级管理员策略，按方案分录查询
                // appid entitynum permitem
                String selectHasPermEntitySql = " SELECT fbizappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_adminschemedetail WHERE fentryid = ? ";


                // Under other strategies the rows come straight from the scheme detail for
                // entryId; a null entryId matches no rows under SQL comparison rules.
                hasPermEntityDS = DB.queryDataSet("hasPermEntityDS",//任务码
                        DBRoute.permission,//数据路由
                        selectHasPermEntitySql,//SQL语句
                        new Object[]{entryId});//参数

                // appid num name seq cloudId
                String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId  FROM t_meta_bizapp app  LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "')  LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "')  WHERE app.fdeploystatus = '2' ";

                // Unlike the super-admin query, this one has no zh_CN fallback and no cloud
                // filter, so app_name can be null; the walk then falls back to app_num.
                appDS = DB.queryDataSet("appDS",//任务码
                        DBRoute.meta,//数据路由
                        selectAppSql//SQL语句
                );

                // The inner join drops detail rows whose app is not in appDS, i.e. not matching
                // fdeploystatus '2'.
                hasPermEntityAppDS =
                        hasPermEntityDS//，上一步过滤处理的结果
                                .join(appDS)// 所有数据库应用数据，连接查询
                                .on("app_id", "app_id")// 应用编号必相同
                                .select(
                                        new String[]{"app_id", "entity_num", "permitem"},// 左表需要查询的数据
                                        new String[]{"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}//右表需要查询的数据
                                )
                                .finish();//连接结束
            }

            //元数据实体id number name
            String selectEntitySql = " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e  LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = '" + langStr + "')  WHERE e.fistemplate = '0' AND e.ftype = '0' ";

            // Only entity designs with fistemplate '0' and ftype '0' are loaded, and the following
            // inner join drops items on any other entity.
            entityDS = DB.queryDataSet("entityDS",//任务码
                    DBRoute.meta,//数据路由
                    selectEntitySql//SQL语句
            );

            hasPermEntityEntityDS =
                    hasPermEntityAppDS//，上一步过滤处理的结果
                            .join(entityDS)// 所有数据库元数据实体数据，连接查询
                            .on("entity_num", "entity_num")// 实体编号必相同
                            .select(
                                    new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"},// 左表需要查询的数据
                                    new String[]{"entity_id", "entity_name"}
                            )
                            .finish();//连接结束


            //功能点 id name
            String selectFuncPermSql = "SELECT DISTINCT pi.fid permiteml_id, pi.fnumber permitem_num,  case when pil.fname is null or pil.fname = '' or pil.fname = ' ' then pi.fname else pil.fname end permiteml_name  FROM  t_perm_permitem pi  LEFT JOIN t_perm_permitem_l pil ON (pi.fid = pil.fid AND pil.flocaleid = '" + langStr + "') ";

            // Item names fall back to the base fname when the localized name is null, empty or a
            // single space.
            funcPermDS = DB.queryDataSet("funcPermDS",//任务码
                    DBRoute.permission,//数据路由
                    selectFuncPermSql//SQL语句
            );

            //拼接功能权限项
            finalDS =
                    hasPermEntityEntityDS//，上一步过滤处理的结果
                            .join(funcPermDS)// 所有功能权限项，连接查询
                            .on("permitem", "permiteml_id")// 功能权限项必相同
                            .select(
                                    new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"},// 左表需要查询的数据
                                    new String[]{"permiteml_id", "permiteml_name", "permitem_num"}
                            )
                            .finish()//连接结束
                            .orderBy(new String[]{"app_seq", "app_num", "entity_num"});//排序

            //合并域范围中的数据
            if (domainId != 0) {
                //查询域范围中的权限项
                String domainPermSql = " SELECT fappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_admindomainrange WHERE fid = ? ";
                // The domain range is joined with left joins, so items whose app or entity is not
                // found still survive with null names, which the walk turns into "(NotFound)"
                // labels; only the item join stays inner.
                hasPermEntityDS = DB.queryDataSet("hasPermEntityDS",//任务码
                        DBRoute.permission,//数据路由
                        domainPermSql,//SQL语句
                        new Object[]{domainId});//参数
                //获取所有应用
                String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId FROM t_meta_bizapp app  LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "')  LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "')  WHERE app.fdeploystatus = '2' ";
                // Same app query as the non-super-admin branch, without a cloud filter, so domain
                // items may come from any deployed app.
                appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);
                //获取有权限的应用数据
                hasPermEntityAppDS = hasPermEntityDS
                        .leftJoin(appDS)// 所有应用数据
                        .on("app_id", "app_id")// 应用编号必相同
                        .select(new String[]{"app_id", "entity_num", "permitem"},// 左表需要查询的数据
                        new String[]{"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}//右表需要查询的数据
                )
                        .finish();//连接结束
                //获取所有实体
                entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);
                //获取有权限的实体
                hasPermEntityEntityDS = hasPermEntityAppDS
                        .leftJoin(entityDS)//所有实体数据
                        .on("entity_num", "entity_num")// 实体编号必相同
                        .select(new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"},
                                new String[]{"entity_id", "entity_name"})
                        .finish();
                //获取所有功能权限项
                funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);
                //拼接功能权限项
                DataSet tempDs = hasPermEntityEntityDS
                        .join(funcPermDS)// 所有功能权限项，连接查询
                        .on("permitem", "permiteml_id")// 功能权限项必相同
                        .select(
                                new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"},// 左表需要查询的数据
                                new String[]{"permiteml_id", "permiteml_name", "permitem_num"}
                        )
                        .finish();//连接结束
                // Domain rows are appended to the scheme rows; a pair present in both is reduced
                // to one leaf later by nodeKeySet, not here.
                finalDS = finalDS//上一步查询的数据
                        .union(tempDs)// 合并域范围数据
                        .orderBy(new String[]{"app_seq", "app_num", "entity_num"});//排序
            }
            // 增加数据到缓存
            Map<String, String> dataSource = new HashMap<>(16);
            // 记录上一次app|entitynum，相同的实体权限项放一组，方便后续搜索。
            String entityName = "";
            // A search group is flushed whenever the app|entity key changes, so the sort order
            // decides how rows are grouped; a key that appears again later overwrites its earlier
            // entry in dataSource.
            String lastAppEnt = "";
            String lastEntityName = "";
            List<String> entityPermItems = new ArrayList<>(10);

            // 所有外部应用和原始应用的映射 extAppId->originAppId，二者放在同一个树节点下面
            Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(null);

            //云中心节点分组
            Set<String> cloudIds = new HashSet<>(16);
            //应用节点分组
            Set<String> appIds = new HashSet<>(16);
            //实体节点分组，这里的实体节点需要再跟appId拼一次，才是真正不同的实体节点
            Set<String> entityIds = new HashSet<>(16);

            //云中心
            TreeNode cloudNode = null;
            //应用节点
            TreeNode appNode = null;
            //实体节点
            TreeNode entityNode = null;

            // Holds app_entity_item keys so the same item under the same remapped app and entity
            // yields one leaf; for example, one item reached through both the scheme and the
            // domain range gives a single node.
            Set<String> nodeKeySet = new HashSet<>(1000);
            //存储第一个云中心ID
            String firstCloud = "";

            //停用的云中心Ids
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            // The flag lets the filters below skip the contains check when the helper returns null
            // or an empty set.
            boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();

            //停用的应用Ids
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();

            // 实体是否在树上显示的map结构
            Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
            // Requests show-on-tree statuses for the DIM_ORG dimension with dimDiffHide "1"; the
            // helper fills formShowOnTreeStatusMap, which the walk uses to skip entities.
            Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
            formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
            formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
            PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
            //【按转授权隐藏应用】查询所有用户应用及其实体
            Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
            // Apps in this set show only the entities listed for them in allUserAppEntMap; a
            // listed app with no entry or an empty set shows none of its entities.
            Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
            //获取云中心排序
            beforeFinalDS = DB.queryDataSet("beforeFinalDS",//任务码
                    DBRoute.meta,//数据路由
                    "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud "//SQL语句
            );
            //将云中心序号拼接上数据
            finalDS = finalDS//上一步查询的数据
                    .join(beforeFinalDS)// 所有云中心数据
                    .on("cloudId", "cloudId")// 云中心Id必相同
                    .select(
                            new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "permiteml_id", "permiteml_name", "permitem_num"},// 左表需要查询的数据
                            new String[]{"cloudSeq"}
                    )
                    .finish()//连接结束
                    .orderBy(new String[]{"cloudSeq", "app_seq", "app_num", "entity_num", "permiteml_id"});
            //按云中心顺序排序
            // 获取所有的云中心
            Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();

            // Before the walk, the inner join with t_meta_bizcloud drops rows whose cloudId has no
            // cloud row, and rows then arrive ordered by cloud sequence, app sequence, app number,
            // entity number and item id. Each row is one item under one app and entity.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();

                // appid
                String appId = row.getString("app_id");
                // 查询外部应用是否有对应的原始应用
                appId = extAppAndOriAppRel.get(appId);
                // app num
                String appNum = row.getString("app_num");
                // app runtime name
                String appName = row.getString("app_runtimename");


                // 没有对应的原始应用时使用自身的应用id
                if (appId == null) {
                    // extAppAndOriAppRel maps an extension app id to its original app so both
                    // share one app node; an id absent from the map keeps its own value.
                    appId = row.getString("app_id");
                }

                // 停用的应用直接过滤掉
                if (appSetNotEmpty && disabledAppIds.contains(appId)) {
                    // The disabled check runs after remapping, so an extension app is hidden when
                    // its original app is disabled.
                    continue;
                }

                // 如果应用number或者应用名称为空
                if (StringUtils.isEmpty(appNum)) {
                    // An empty app number means the app join yielded nulls, as the domain left
                    // join allows; for example, app id A1 gets number A1 and label "A1(NotFound)".
                    appNum = appId;
                    appName = appId + "(NotFound)";
                } else {
                    // Label priority: runtime name, then localized app name, then app number.
                    if (StringUtils.isEmpty(appName)) {
                        appName = row.getString("app_name");
                        if (StringUtils.isEmpty(appName)) {
                            appName = appNum;
                        }
                    }
                }

                // 实体id number name
                String entityId = row.getString("entity_id");
                String entityNum = row.getString("entity_num");

                // Only entities whose status is the string "false" are hidden; entities absent
                // from the map are shown.
                if ("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
                    continue;
                }

                //【按转授权隐藏应用】按转授权隐藏所有实体
                if (allUserAppIdSet.contains(appId)) {
                    Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
                    // Any entity not listed for a restricted app is skipped before it can create
                    // nodes or join a search group.
                    if (null == allUserAppEntSet || allUserAppEntSet.isEmpty()
                            || !allUserAppEntSet.contains(entityNum)) {
                        continue;
                    }
                }

                // An empty entity id means the entity join found nothing; for example, number E1
                // gets id E1 and label "E1(NotFound)". Otherwise entityNumNameMap wins, then the
                // queried name, then the number.
                if (StringUtils.isEmpty(entityId)) {
                    entityId = entityNum;
                    entityName = entityNum + "(NotFound)";
                } else {
                    //优先取已缓存的实体名称
                    entityName = entityNumNameMap.get(entityNum);
                    if (StringUtils.isEmpty(entityName)) {
                        // 如果entityName为空，则取查询结果中的实体名称，若也为空，则取实体编号
                        entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
                    }
                }


                // 功能权限项 id
                String permitemId = row.getString("permiteml_id");
                // 功能权限项 name
                String permitemName = row.getString("permiteml_name");
                // 功能权限项 num
                String permItemNum = row.getString("permitem_num");
                // A missing item name shows the id; a missing item number becomes the id plus
                // "(NotFound)", which appears only when codes are shown.
                if (StringUtils.isEmpty(permitemName)) {
                    permitemName = permitemId;
                }
                if (StringUtils.isEmpty(permItemNum)) {
                    permItemNum = permitemId + "(NotFound)";
                }

                // 用于判断节点是否已经存在
                String nodeKey = appId + "_" + entityId + "_" + permitemId;
                // Checked before any node or name-map update, so a duplicate row changes nothing.
                if (nodeKeySet.contains(nodeKey)) {
                    continue;
                }
                nodeKeySet.add(nodeKey);

                // Cloud placement comes from appCloudInfoMap keyed by the remapped app id, not
                // from the row's cloudId column; an unmapped app gets cloud id and number
                // "unknown" plus a localized third element.
                String cloudInfoStr = appCloudInfoMap.get(appId);
                String cloudId;
                String[] cloudInfo;
                if (cloudInfoStr == null) {
                    cloudId = "unknown";
                    cloudInfo = new String[]{cloudId, cloudId, ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin")};
                } else {
                    // The split is on a literal pipe; index 1 is read as the cloud number when the
                    // cloud node is first created, so the stored string needs at least two parts.
                    cloudInfo = cloudInfoStr.split("\\|");
                    // 云中心id
                    cloudId = cloudInfo[0];
                }

                // 停用的云中心对应的应用直接过滤掉
                if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
                    // Disabled clouds are checked against the id from appCloudInfoMap, so all apps
                    // mapped to such a cloud are skipped.
                    continue;
                }

                if (cloudIds.contains(cloudId)) {
                    // Existing nodes are looked up by id with a depth of 100 rather than kept in a
                    // map; cloudIds records which cloud nodes already exist.
                    cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
                } else {
                    cloudIds.add(cloudId);
                    // 云中心number
                    String cloudNumber = cloudInfo[1];

                    String cloudName = allCloudIdNameMap.get(cloudId);
                    // 云中心名称，处理null的情况
                    if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
                        // A missing or literal "null" cloud name falls back to the cloud number,
                        // then to the id; with showNum, a valid name gets its number appended, or
                        // its id when the number is empty.
                        cloudName = StringUtils.isEmpty(cloudNumber) ? cloudId : cloudNumber;
                    } else if (showNum) {
                        //如果云中心名称正常，需要显示编码的话，需要额外处理云中心名称
                        if (StringUtils.isEmpty(cloudNumber)) {
                            cloudName = cloudName + '(' + cloudId + ')';
                        } else {
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }
                    }
                    // 创建云中心节点
                    cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);

                    // Holds the cloud of the first row that created a cloud node, i.e. the first
                    // in cloud sequence order.
                    if (StringUtils.isEmpty(firstCloud)) {
                        firstCloud = cloudId;
                    }
                    cloudNode.setIsOpened(true);
                    rootNode.addChild(cloudNode);
                }

                // With showNum, this row's labels get codes appended before they are stored;
                // putIfAbsent keeps the first label per key. The suffixed entity label also
                // becomes lastEntityName and so goes into the search group.
                if (showNum) {
                    //记录节点名称（含编码）
                    appName = appName + "(" + appNum + ")";
                    entityName = entityName + "(" + entityNum + ")";
                    permitemName = permitemName + "(" + permItemNum + ")";
                    sysNodeNameNumMap.putIfAbsent(appId, appName);
                    sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
                    sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);

                } else {
                    //记录节点名称
                    sysNodeNameMap.putIfAbsent(appId, appName);
                    sysNodeNameMap.putIfAbsent(entityNum, entityName);
                    sysNodeNameMap.putIfAbsent(permitemId, permitemName);
                }

                // 与上一次的 app|entitynum 不同时，保存上一组，开始写下一组
                if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                    // Skips the empty list seen on the first row; otherwise the previous pair's
                    // items are serialized as one AdminGroupSysSearchBean under lastAppEnt.
                    // Serializing happens before clear, so the JSON keeps the items although the
                    // list is reused.
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                        entityPermItems.clear();
                    }

                    // Starts the new group with this row's key and label, in the form
                    // appId|entityNum.
                    lastAppEnt = appId + "|" + entityNum;
                    lastEntityName = entityName;
                }
                // Every row that reaches this point adds its item id, so a pair with items P1 and
                // P2 yields the group [P1, P2].
                entityPermItems.add(permitemId);

                // 如果appNode已经存在
                if (appIds.contains(appId)) {
                    // App nodes are tracked by app id alone, so an app gets one node, under the
                    // cloud of the row that first created it; later rows fetch it through the
                    // current cloudNode.
                    appNode = cloudNode.getTreeNode("app#" + appId, 100);
                } else {
                    appIds.add(appId);
                    // 添加应用节点
                    appNode = new TreeNode("cloud#" + cloudId, "app#" + appId, appName, true);
                    cloudNode.addChild(appNode);
                }

                // 如果entityNode已经存在
                if (entityIds.contains(entityId + "@" + appId)) {
                    // Entities are tracked by entity id plus app id, while the node id uses the
                    // entity number; for example, id 123 with number E1 in app A1 is tracked as
                    // 123@A1 with node id entity#E1@A1.
                    entityNode = appNode.getTreeNode("entity#" + entityNum + "@" + appId, 100);
                } else {
                    entityIds.add(entityId + "@" + appId);
                    // 添加实体节点
                    entityNode = new TreeNode("app#" + appId, "entity#" + entityNum + "@" + appId, entityName, true);
                    appNode.addChild(entityNode);
                }

                // 添加功能权限节点
                TreeNode permItemNode = new TreeNode("entity#" + entityNum + "@" + appId, "permitem#" + permitemId + "@" + entityNum + "|" + appId, permitemName);
                entityNode.addChild(permItemNode);

            }

            // 最后一组还需处理一次
            if (!CollectionUtils.isEmpty(entityPermItems)) {
                // The last group never meets a key change inside the loop, so it is flushed here.
                AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
            }
            // The page cache receives the search groups keyed by app|entity, both name maps, and
            // the whole tree; the tree goes through putBigObject.
            getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
            getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
            getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));
            getPageCache().putBigObject("sysTreeLeftRoot",SerializationUtils.toJsonString(rootNode));
        } finally {
            // Closes the outer sets in one call; entries stay null for sets the chosen branch or
            // the domain step never assigned.
            PermCommonUtil.closeDataSet(new DataSet[]{hasPermEntityDS, allAppIdEntNum, publishAppIdDSEntNum, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS, funcPermDS, beforeFinalDS, finalDS});
        }
    }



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
	/**
	 * Implements tree query, click, check, F7 and tab listener interfaces so one plugin can receive
	 * all those events; the methods here cover form opening, data binding and button clicks.
	 */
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
			view.setVisible(Boolean.FALSE, "tabpage_bizunit");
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
					 "bos-permission-formplugin"));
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
		TreeView tv = getControl("selectedapptree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermPlugin_17",
							"bos-permission-formplugin"),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		// 标识数据变化
		this.getPageCache().put("dataChanged", "true");
		pageCache.put("app_change", "true");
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
		TreeView tv = getControl("apptree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermPlugin_18",
							"bos-permission-formplugin"),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		this.getPageCache().put("dataChanged", "true");
		pageCache.put("app_change", "true");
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
			appData = SerializationUtils.fromJsonString(appDataStr, LinkedHashSet.class);
		}
		if (isAdd) {
			appData.addAll(apps);
		} else {
			appData.removeAll(apps);
		}
		pageCache.put(operKey_App, SerializationUtils.toJsonString(appData));
		// 构造右侧树
		TreeView tv = getControl("selectedapptree");
		// The right tree is always cleared and rebuilt in full, not patched node by node.
		tv.deleteAllNodes();
		// With no apps left, only the common root node is added, so the tree is never left without
		// nodes.
		if (appData.size() == 0) {
			TreeNode commonRightRootNode = this.getCommonRightRootNode();
			tv.addNode(commonRightRootNode);
			// The right search reads appRightSource, so it is emptied with the tree.
			pageCache.put("appRightSource", SerializationUtils.toJsonString(new HashMap<>(16)));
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
			noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermPlugin_19", "bos-permission-formplugin");
			rightNodeIdCacheKey = "orgTreeRightNodeIds";
			toDelIdCacheKey = "biz_del_ids";
			toAddIdCacheKey = "biz_add_ids";
			modelChangeKey = "biz_change";
		} else {
			noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdminGroupPermPlugin_20", "bos-permission-formplugin");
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
		Set<String> rightNodeIdSets = SerializationUtils.fromJsonString(rightNodeIds, Set.class);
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
			noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermPlugin_22", "bos-permission-formplugin");
			rootTreeNodeCacheKey = "orgTreeLeftRoot";
			leftNodeIdCacheKey = "orgTreeLeftNodeIds";
			rightNodeIdCacheKey = "orgTreeRightNodeIds";
			toDelIdCacheKey = "biz_del_ids";
			toAddIdCacheKey = "biz_add_ids";
			modelChangeKey = "biz_change";
		} else {
			treeViewKey = "adminorgtree";
			noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdminGroupPermPlugin_23", "bos-permission-formplugin");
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
		Set<String> leftNodeIds = SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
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
		TreeView tree = getControl(treeViewKey);
		List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
		tree.uncheckNodes(checkedNodeIdList);
		// 处理第一行树节点的对勾
		TreeNode rootTreeNode = SerializationUtils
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
		TreeView tv = getControl("selectedsystree");
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isEmpty(checkedNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermPlugin_24",
							"bos-permission-formplugin"),
					2000);
			return;
		}
		IPageCache pageCache = this.getPageCache();
		// 标识数据变化
		this.getPageCache().put("dataChanged", "true");
		pageCache.put("sys_change", "true");
		// 需要从分录移出的
		Map<String, String> dataSource = SerializationUtils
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
			AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source,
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


	/*
	 * Tracks the permission and extra-user edits of one admin group form in the page cache as JSON
	 * until the group is saved. Checked permission nodes are parsed into app|entity|item keys and
	 * merged into a grouped source map. The same keys go into the pending-add and pending-delete sets,
	 * and the selected-permission tree is redrawn from the full current set. Extra users follow the
	 * same add/delete bookkeeping on the entry grid. Saving may first ask for confirmation when child
	 * groups exist, and organisation ids for either org view are queried, sorted and cached per group.
	 */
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
            getView().showTipNotification(ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermPlugin_25", "bos-permission-formplugin"), 2000);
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
            // An entity without a bean gets a new one. Otherwise the items it lacks are appended to
            // the existing bean's list and it is re-serialized.
            if (StringUtils.isEmpty(source)) {// 新的数据
                AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, sysNodeNameMap.get(entityNum), permItems);
                dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
            } else {
                // 按分组添加数据
                AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                permItems.removeAll(bean.getPermItems());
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
                        "bos-permission-formplugin"),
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
                "bos-permission-formplugin"), 2000);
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
                        "bos-permission-formplugin"));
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



	/*
	 * Supports an admin-group permission form: it works out which apps, grouped by cloud, a group may
	 * be assigned and which it already holds, rebuilds the exception-user entry, reacts to tree root
	 * checks, and guards closing when there are unsaved edits. The two app-range queries read metadata
	 * tables and return ordered sets of pipe-joined strings; the assignable query first passes through
	 * the cloud and app filters, which add NOT IN clauses. State moves between event handlers through
	 * the page cache: "dataChanged" marks unsaved edits, and "Current_ExtraUser" holds the exception
	 * user ids as a JSON set of strings. When the form was opened in EDIT status, the
	 * "perm_admingroup"/"modify" mutex keyed by the "adminGroupId" custom parameter is released on
	 * either close path.
	 */
	/**
	 * Listens to tree query, click and check events, F7 selection and tab selection; of these
	 * handlers, only tree-node check is implemented here.
	 */
	/**
	 * Returns deployed apps, ordered by cloud then app sequence. For "apptree" each entry is
	 * "cloudId|cloudName|appId|appName"; for any other tree it is "cloudId|appId". A non-top tree
	 * keeps only the apps linked to adminGroupId, while a top tree keeps every app that passes the
	 * filters. adminGroupId must not be null, because the app filter unboxes it.
	 */
	private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId, boolean isTopTree) {
		String langName = RequestContext.get().getLang().name();
		String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
		// A missing cache entry parses to false, so app and cloud numbers are shown only when
		// "appshownum" is explicitly "true".
		boolean isShowNum = Boolean.parseBoolean(getPageCache().get("appshownum"));

		DataSet cloudAppDS = null;
		DataSet adminAppDS = null;
		DataSet finalDSCopy = null;
		DataSet finalDS = null;

		try {
			List<Object> paramList = new ArrayList<>(10);
			StringBuilder sbCloudAppSql = new StringBuilder();


			sbCloudAppSql.append("SELECT DISTINCT cloud.fid cloud_id, cloudl.fname cloudl_name, ");
			sbCloudAppSql.append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num, ");
			sbCloudAppSql.append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath ");
			sbCloudAppSql.append(" FROM t_meta_bizapp a ");
			sbCloudAppSql.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.fid =  a.fbizcloudid ");
			sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ");
			paramList.add(langName);
			sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.fid AND cloudl.flocaleid = ?) ");
			paramList.add(langName);
			sbCloudAppSql.append(" LEFT join t_meta_bizapp a2 ON a2.fid = a.fmasterid ");
			// The cloud filter is appended before the app filter; both add AND clauses, so neither
			// may be appended after the ORDER BY below.
			sbCloudAppSql.append(" WHERE a.fdeploystatus = '2' ");

			// 云黑名单
			appendCloudFilter(sbCloudAppSql);

			// 应用黑名单
			appendAppFilter(sbCloudAppSql,adminGroupId);

			sbCloudAppSql.append(" order by cloud.fseq, a.fseq, a.finheritpath desc ");


			cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta,sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

			finalDS = null;

			// An inner join limits the rows to apps recorded for this group; no columns are taken
			// from the group side, and the join result is re-sorted by cloud and app sequence.
			if (!isTopTree) {
				String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
				adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS",DBRoute.permission, adminAppEntrySql, new Object[] { adminGroupId });
				finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
						.select(new String[] { "cloud_id", "cloudl_name", "cloud_seq", "cloud_num", "app_id", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num" },
								new String[] {})
						.finish().orderBy(new String[]{"cloud_seq","app_seq"});
			} else {
				finalDS = cloudAppDS;
			}

			Set<String> appRange = new LinkedHashSet<>(16);
			Set<String> appIds = new HashSet<>(100);

			// This local map shadows the field of the same name.
			Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();

			// 业务云+应用树
			if ("apptree".equals(treeView)) {
				Set<String> appMasterIdSet = new HashSet<>(8);
				// Reading a DataSet consumes it, so a copy is scanned first to collect the ids for
				// the CloudHelper lookup, and the original is left for the main pass.
				finalDSCopy = finalDS.copy();
				while (finalDSCopy.hasNext()) {
					Row row = finalDSCopy.next();
					String appId = row.getString("app_id");
					String masterAppId = row.getString("app_mastserid");

					if (StringUtils.isNotEmpty(masterAppId)) {
						// A master app id replaces the row's own id. For example, a row with
						// app_id "e1" and app_mastserid "m1" is collected as "m1".
						appId = masterAppId;
					}
					if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appId.trim())) {
						appMasterIdSet.add(appId);
					}
				}
				Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appMasterIdSet);
				Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
				while (finalDS.hasNext()) {
					Row row = finalDS.next();
					String appId = row.getString("app_id");
					String masterAppId = row.getString("app_mastserid");
					String appNum = row.getString("app_num");
					String appNameFromDB = row.getString("app_name");
					if (StringUtils.isNotEmpty(masterAppId)) {
						// 有主应用时以主应用替换
						appId = masterAppId;
						appNum = row.getString("ori_app_num");
					}
					// After master substitution several rows can map to one id; only the first row
					// in query order is kept, so later rows with the same master id are skipped.
					if (appIds.contains(appId)) {
						continue;
					}

					String appName = "";
					if (appIdNameMap != null) {
						appName = appIdNameMap.get(appId);
					}
					// Name fallback order: the all-app map, then the localized name from the
					// query, then the bare app id.
					if (StringUtils.isEmpty(appName)) {
						appName = StringUtils.isNotEmpty(appNameFromDB) ? appNameFromDB : appId;
					}

					String cloudId = row.getString("cloud_id");
					String cloudNum = row.getString("cloud_num");
					String cloudName = allCloudIdNameMap.get(cloudId);
					Cloud cloud = cloudMap.get(appId);
					// When CloudHelper returns a cloud for the app, its id, number and name
					// replace those from the query row.
					if (null != cloud) {
						cloudId = cloud.getCloudId();
						cloudNum = cloud.getCloudNumber();
						cloudName = cloud.getCloudName();
					}
					if (isShowNum) {
						// For example, app "Sales" with number "sd" becomes "Sales(sd)", and cloud
						// "Supply" with number "scm" becomes "Supply(scm)".
						appName = appName + "(" + appNum + ")";
						cloudName = cloudName + "(" + cloudNum + ")";
					}
					String info = cloudId + "|" + cloudName + "|" + appId + "|" + appName;

					appRange.add(info);
					appIds.add(appId);
				}
			} else {
				// 应用树
				Set<String> appMasterIdSet = new HashSet<>(8);
				// Unlike the apptree branch, master ids are not substituted here, so the lookup
				// and dedup use each row's own app_id.
				finalDSCopy = finalDS.copy();
				while (finalDSCopy.hasNext()) {
					Row row = finalDSCopy.next();
					String appId = row.getString("app_id");
					if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appId.trim())) {
						appMasterIdSet.add(appId);
					}
				}
				Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appMasterIdSet);

				while (finalDS.hasNext()) {
					Row row = finalDS.next();
					String appId = row.getString("app_id");

					if (appIds.contains(appId)) {
						continue;
					}

					String cloudId = row.getString("cloud_id");
					Cloud cloud = cloudMap.get(appId);
					if (null != cloud) {
						cloudId = cloud.getCloudId();
					}

					String info = cloudId + "|" + appId;
					appRange.add(info);
					appIds.add(appId);
				}
			}

			return appRange;
		} finally {
			// In the top-tree case finalDS and cloudAppDS are the same object and adminAppDS was
			// never queried.
			PermCommonUtil.closeDataSet(new DataSet[] { cloudAppDS, adminAppDS, finalDSCopy, finalDS });
		}
	}

	/**
	 * Lists every app recorded for the group as "cloudId|appId", ordered by cloud sequence, app
	 * sequence and app number. The right join keeps group entries that have no runtime app row;
	 * for those cloud_id is null, and concatenation then writes the text "null" as the cloud part.
	 */
	private Set<String> loadAssignedAppRange(Long adminGroupId) {
		String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sbCloudAppSql = new StringBuilder();

		sbCloudAppSql.append("SELECT DISTINCT cloud.fid cloud_id, cloud.fseq cloud_seq, cloud.fnumber cloud_num, ");
		sbCloudAppSql.append(" a.fid app_id, a.fappid app_num, a.fseq app_seq ");
		sbCloudAppSql.append(" FROM t_meta_appruntime a ");
		sbCloudAppSql.append(" JOIN t_meta_bizcloud cloud ON cloud.fid = a.fcloudid ");

		String adminAppEntrySql = "SELECT paae.fappid app_id FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";

		// try-with-resources closes the three datasets in reverse order of opening when the method
		// returns.
		try (
			DataSet cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
						paramList.toArray(new Object[paramList.size()]));
			DataSet adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] { adminGroupId });
			DataSet finalDS = cloudAppDS.rightJoin(adminAppDS).on("app_id", "app_id")
				.select(
					new String[] { "cloud_id", "cloud_seq", "cloud_num", "app_seq", "app_num" },
					new String[] { "app_id" }
				).finish().orderBy(new String[] { "cloud_seq", "app_seq", "app_num" })
		) {

			Set<String> appRange = new LinkedHashSet<>(16);
			Set<String> appIds = new HashSet<>(100);
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString("app_id");
				if (appIds.contains(appId)) {
					continue;
				}
				String cloudId = row.getString("cloud_id");
				String info = cloudId + "|" + appId;
				appRange.add(info);
				appIds.add(appId);
			}
			return appRange;

		}
	}

	/**
	 * Adds NOT IN clauses on a.fid to the shared SQL. The run-mode blacklist string is appended
	 * verbatim. Each standard-blacklist id is wrapped in single quotes before the lists are
	 * comma-joined.
	 */
	private void appendAppFilter(StringBuilder sb,Long adminGroupId){
		// 应用黑名单
		StringBuilder app = new StringBuilder();
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			app.append(appIdBlackList);
		}

		// 应用黑名单(标准云)
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			for (int i=0;i<appIdsBlackListFromStd.size();i++) {
				// This rewrites the elements of the list returned by the helper in place.
				appIdsBlackListFromStd.set(i,"'"+appIdsBlackListFromStd.get(i)+"'");
			}
			String appIds = String.join(",", appIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(appIds)) {
				if (StringUtils.isNotEmpty(app.toString())) {
					app.append(',').append(appIds);
				} else {
					app.append(appIds);
				}
			}
		}

        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            sb.append(" AND a.fid NOT IN (").append(appStr).append(')');
        }

        // 获取被禁用的应用
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // A null result is treated as an empty set, so a group may still add HR exclusions to it.
        if(null == disabledAppIds){
			disabledAppIds = new HashSet<>();
		}

		// 非HR领域且非顶级的管理员组，排除HR专属应用
		if (adminGroupId != 0L
				&& !AdminPermCache.hasHrDomainAdminGroup(Collections.singleton(adminGroupId))
				&& !AdminPermCache.isTopLevelAdminGroup(adminGroupId)) {
			Set<String> excludeHRAppIds = AppHelper.getExcludeHRAppIds();
			if(excludeHRAppIds!=null&&!excludeHRAppIds.isEmpty()) {
				// The HR ids are added to the set obtained from ManageServiceHelper.
				disabledAppIds.addAll(excludeHRAppIds);
			}
		}

		if(!disabledAppIds.isEmpty()){
			// For example, {"a1","a2"} yields " AND a.fid NOT IN ('a1','a2')". HashSet order is
			// not fixed, but the order of values inside IN does not change the result.
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			sb.append(" AND a.fid NOT IN ('").append(disabledAppIdsStr).append("')");
		}

	}

	/**
	 * Builds a single NOT IN list on cloud.fid. It merges the run-mode cloud blacklist (appended
	 * verbatim), the standard blacklist (quoted per id) and the disabled clouds, joining them with
	 * commas so that a single clause is emitted.
	 */
	private void appendCloudFilter(StringBuilder sb){
		// 云黑名单
		StringBuilder cloud = new StringBuilder();
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			cloud.append(cloudIdBlackList);
		}
		// 云黑名单(标准云)
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			for (int i=0;i<cloudIdsBlackListFromStd.size();i++) {
				cloudIdsBlackListFromStd.set(i,"'"+cloudIdsBlackListFromStd.get(i)+"'");
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(cloudIds)) {
				if (StringUtils.isNotEmpty(cloud.toString())) {
					cloud.append(',').append(cloudIds);
				} else {
					cloud.append(cloudIds);
				}
			}
		}

        // 被禁用的云
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if(null != disabledCloudIds && !disabledCloudIds.isEmpty()){
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			// Joining with "','" and then wrapping in quotes turns {"c1","c2"} into 'c1','c2', the
			// same form as the standard-blacklist entries.
			disabledCloudIdsStr = "'" + disabledCloudIdsStr + "'";
			if (StringUtils.isNotEmpty(cloud.toString())) {
				cloud.append(',').append(disabledCloudIdsStr);
			} else {
				cloud.append(disabledCloudIdsStr);
			}
		}

		String cloudStr = cloud.toString();
        if (StringUtils.isNotEmpty(cloudStr)) {
            sb.append(" and cloud.fid NOT IN (").append(cloudStr).append(')');
        }
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = getModel();
		// 有未保存的更改时，提示确认后再关闭
		boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
		if(ifChanged){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
			Map<Integer,String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑", "AdminGroupPermPlugin_27", "bos-permission-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出", "AdminGroupPermPlugin_28", "bos-permission-formplugin"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminGroupPermPlugin_29", "bos-permission-formplugin");
			getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
			// Cancelling is required; without it the form would close before the user answers the
			// dialog.
			e.setCancel(true);
		}else{
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String) customParams.get("adminGroupId");
			if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
                MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
			}
        }
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();

		switch (callBackId) {
			case "beforeCloseConfirm":
				if (event.getResult() != MessageBoxResult.Yes) {
					return;
				}
				PermFormCommonUtil.closeClientForm(getView());
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				String adminGroupStr = (String) customParams.get("adminGroupId");
				if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
					MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
				}
				break;
			case "btn_save":
				if (event.getResult() != MessageBoxResult.Yes) {
					getPageCache().put("bos_perm_save_confirmorvalidate", "cancel");
					return;
				}
				getPageCache().put("bos_perm_save_confirmorvalidate", "pass");
				OperateOption opt = OperateOption.create();
				//验证通过，执行保存
				this.getView().invokeOperation("bos_perm_save", opt);
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the "addUser" action is handled, and only when the returned data is a
		// ListSelectedRowCollection.
		if("addUser".equals(closedCallBackEvent.getActionId())){
			if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
				afterExceptionUserSelected((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
			}
		}
	}

	/**
	 * 例外用户选择
	 */
	private void afterExceptionUserSelected(ListSelectedRowCollection selectedRows){

		// The entry is emptied first because every row is re-added below; without this, existing
		// users would appear twice.
		getModel().deleteEntryData("entryentity");
		getPageCache().put("extraUser_change", "true");
		String currentExtraUserIds = getPageCache().get("Current_ExtraUser");
		Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);

		Set<Long> extraUserIds = extraUserIdsStr.stream().map(Long::parseLong).collect(Collectors.toSet());
		// 分录按当前全部例外用户重建，故需保留已有的用户id
		Set<String> addUserIds = new HashSet<>(16);

		// The rows are created between beginInit and endInit, and the grid is refreshed afterwards
		// through updateView.
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("admin_exception_user");
		// 合并新选中的用户
		for(ListSelectedRow row :selectedRows){
			// The primary key is cast to Long, so a selection whose key is not a Long fails here.
			Long   userId =  (Long)row.getPrimaryKeyValue();
			addUserIds.add(String.valueOf(userId));
			extraUserIds.add(userId);
			extraUserIdsStr.add(String.valueOf(userId));
		}

		// extraUserIds is a HashSet, so a user who was picked again gets only one row, and the row
		// order is not fixed.
		extraUserIds.forEach(extraUserId -> vs.addRow(new Object[] { extraUserId }));
		((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity");

		// 更新缓存
		if (updateAddCache(addUserIds, true, "user_add_ids") | updateDelCache(addUserIds, false, "user_del_ids")) {
			// The non-short-circuit | runs both updates, so a user deleted earlier is no longer
			// marked for deletion once added again.
			getPageCache().put("dataChanged", "true");
		}

		// 更新打开界面显示缓存
		getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(extraUserIdsStr));
	}


	/**
	 * Node "-1" is the tree root. Checking it delegates to checkAtRoot. Unchecking it clears every
	 * checked node before calling treeNodeUncheckAtRoot. All other nodes go to checkTreeNode with
	 * their own check state.
	 */
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		TreeView tv = (TreeView)event.getSource();

		// 获取树控件选择状态及节点数据
		final String nodeId = (String)event.getNodeId();
		// A Boolean that is unboxed below; a null check state would throw when the root node is
		// handled.
		final Boolean checked = event.getChecked();
		final String treeViewKey = tv.getKey();

		// 点击了树的根节点
		if ("-1".equals(nodeId)) {
			if(checked){
				checkAtRoot(tv,treeViewKey);
			}else{
				tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
				treeNodeUncheckAtRoot(treeViewKey);
			}
		}else{
			// 非根节点
			checkTreeNode(tv,treeViewKey,nodeId,checked);
		}
	}


	/*
	 * Backs a form where the organisations an admin group manages are assigned, using four
	 * organisation trees: left and right trees for the business-unit view (15) and for the admin-org
	 * view (1). The page cache carries all of this state between events. For each tree it holds a
	 * serialized root TreeNode, a JSON set of checked node ids, the data source as search beans, and a
	 * search flag. Check handlers read these entries, update the node flags and the id set, mirror the
	 * change in the TreeView control, then write both entries back. Expansion loads child rows from
	 * SQL, filtered by admin group unless a "_super" cache entry is set.
	 */
	/**
	 * 权限分配--管理组 插件<br/>
	 * 包含对树型控件的一系列操作，包括节点展开、节点点击、节点勾选事件
	 */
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
							if(StringUtils.isEmpty(rs.getString("org"))) {
								continue;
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
	/**
	 * 管理员权限分配界面插件
	 */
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
        String errorMsgSomeNotInView = null;
        boolean isBizTree = false;
        // viewId stays 1 for view "01" and becomes 15 only for view "15". For any other
        // orgViewType the cache key and messages stay null.
        Long viewId = 1L;
        // 业务单元视图
        if (orgViewType.equals("15")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。",
                    "AdminGroupPermPlugin_30", "bos-permission-formplugin");
            errorMsgSomeNotInView = ResManager.loadKDString("部分业务单元不在视图中。",
                    "AdminGroupPermPlugin_12", "bos-permission-formplugin");
            isBizTree = true;
            viewId = 15L;
            // 行政组织视图
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。",
                    "AdminGroupPermPlugin_31", "bos-permission-formplugin");
            errorMsgSomeNotInView = ResManager.loadKDString("部分行政组织不在视图中。",
                    "AdminGroupPermPlugin_13", "bos-permission-formplugin");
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
                this.getView().showTipNotification(errorMsgSomeNotInView, 7000);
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
                // A next entry without info is skipped in its turn, so it marks nothing here.
                String nextLongNumber = null == objArrNext || objArrNext.length < 3 ? null
                        : orgIdLongNumMap.get(orgIdNext);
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
                            "bos-permission-formplugin")));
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
                            "AdminGroupPermPlugin_0", "bos-permission-formplugin"));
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
        String operateKey = args.getOperateKey();
        // 保存
        if ("bos_perm_save".equals(operateKey)) {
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
                        pageCache.remove("orgTreeRightNodeIds");
                        // Removing the cached org list makes the lazy node query fall back to
                        // querying the stored assignments again.
                        pageCache.remove(adminGroupId + "_current_BizDatas");
                        this.buildSelectedOrgTree(adminGroupId, "15",
                                level);
                    }
                    if (StringUtils.isNotEmpty(admin_change)) {
                        pageCache.remove("AdminOrgTreeRightRoot");
                        pageCache.remove("AdminOrgTreeRightNodeIds");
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
                            .equals(op.getOption().getVariableValue(BOS_PERM_EXT_SUPPRESS_SAVE_SUCCESS_TIP, "false"))) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "AdminGroupPermPlugin_34", "bos-permission-formplugin"), 2000);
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
                        "AdminGroupPermPlugin_35", "bos-permission-formplugin"));
            }
        }
    }


	/*
	 * Turns edits made on an admin-group permission page into add and delete sets for each kind of
	 * grant: function permissions, applications, organisations, business units and extra users. Each
	 * helper reads a pair of JSON string sets of added and removed ids from the page cache. It
	 * compares them with an original snapshot also held in the cache, then fills caller-owned maps
	 * keyed by the current admin group number with AdmGrp model objects built through PermBuilder.
	 * removeCache then drops the change keys and clears the permission caches, so it belongs after the
	 * helpers have read those keys.
	 */
	/**
	 * Form plugin registered for tree node query, click and check events, F7 selection and tab
	 * selection; the private helpers below share state only through the view's page cache and the maps
	 * passed in.
	 */
    /**
     * 处理附加人员的新增删除操作
     * 此处如果某个附加人员重复添加或者已存在状态时删除，都要处理
     */
    private void getChangeOrgAddUserMap(String curAdmGrpNumber, Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap, Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap, IPageCache pageCache) {
        // Either id set may be absent or empty; its branch is then skipped and the matching map
        // gets no entry for this group.
        String user_add_set = pageCache.get("user_add_ids");
        String user_del_set = pageCache.get("user_del_ids");
        //当前分级管理员原有的附加用户
        Set<String> originUser = SerializationUtils.fromJsonString(pageCache.get("Origin_ExtraUser"), Set.class);
        //待删除的附加用户
        if (StringUtils.isNotEmpty(user_del_set)) {
            Set<String> delUsersStr = SerializationUtils.fromJsonString(user_del_set, Set.class);
            //如果此时删除的用户在原来并没有，说明之前已经被删了，只有都有此时才是要删的用户
            Set<String> delUsers = new HashSet<>(originUser);
            // The intersection keeps only ids present in the original snapshot. Example: original
            // {"1","2"} and deleted {"2","5"} give {"2"}, so only user 2 is queued for removal,
            // because "5" was never saved. The original set must be in the cache, since it seeds
            // this copy.
            delUsers.retainAll(delUsersStr);
            //将用户id变更为long型
            Set<Long> delUserIds = delUsers.stream().map(Long::parseLong).collect(Collectors.toSet());
            //将当前需要删除的用户加入修改数据集
            if (delUserIds.size() > 0) {
                // All ids were parsed to long in the stream above, so a non-numeric id aborts
                // before this loop adds anything.
                for (Long delUserId : delUserIds) {
                    // computeIfAbsent creates the group's set on first use, so repeated calls keep
                    // adding to the same set and a group with nothing to change never gets a key.
                    willDelOrgAddUserMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                            PermBuilder.of(AdmGrpOrgAddUser::new)
                            .with(AdmGrpOrgAddUser::setUserId, delUserId)
                            .build());
                }
            }
        }
        //待新增的附加用户
        if (StringUtils.isNotEmpty(user_add_set)) {
            // Example: original {"1","2"} and added {"2","7"} leave {"7"}; user 2 already holds
            // the grant, so re-adding it after a delete cancels out.
            Set<String> addUsers = SerializationUtils.fromJsonString(user_add_set, Set.class);
            //此处将原有存在的用户都删除。如果是存在独立删除新增，代表前面是无效修改，此时不处理此用户
            addUsers.removeAll(originUser);
            // Unlike the delete branch, ids here are parsed one by one, so a bad id fails after
            // earlier users were already queued.
            for (String userId : addUsers) {
                willAddOrgAddUserMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpOrgAddUser::new)
                        .with(AdmGrpOrgAddUser::setUserId, Long.parseLong(userId))
                        .build());
            }
        }
    }

    /**
     * 获取新增和要删除的分配应用信息
     */
    private void getChangeAppMap(String curAdmGrpNumber, Map<String, Set<AdmGrpApp>> willDelAppMap, Map<String, Set<AdmGrpApp>> willAddAppMap, IPageCache pageCache) {
        String app_add_set = pageCache.get("app_add_ids");
        String app_del_set = pageCache.get("app_del_ids");
        //获取原有的应用
        Set<String> originApp = SerializationUtils.fromJsonString(pageCache.get("Origin_AppData"), Set.class);
        // As with extra users, only deleted apps that the original snapshot holds are queued.
        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);
            delApps.retainAll(originApp);

            //若删除编码，则处理这些应用权限
            for (String app : delApps) {
                // Entries are '|'-joined strings and the app id is the second field, so "a|b"
                // yields app id "b"; an entry with no '|' has no info[1] and throws.
                String[] info = app.split("\\|");
                if (null == info) {
                    continue;
                }
                //将当前需要删除的应用加入修改数据集
                willDelAppMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpApp::new)
                        .with(AdmGrpApp::setAppId, info[1])
                        .build());

            }
        }
        if (StringUtils.isNotEmpty(app_add_set)) {
            // Filtering compares whole entry strings, so the original snapshot must hold entries
            // in the same '|'-joined form for matches to drop out.
            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            //若新增的应用包含原始值，则过滤，避免前面有删除后又新增这种情况
            addApps.removeAll(originApp);
            //若增加编码，则处理这些应用权限
            for (String app : addApps) {
                // Same layout as the delete branch: the app id is taken from the second field.
                String[] info = app.split("\\|");
                if (null == info) {
                    continue;
                }
                //将当前需要新增的应用加入修改数据集
                willAddAppMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpApp::new)
                        .with(AdmGrpApp::setAppId, info[1])
                        .build());
            }
        }
    }

    /**
     * 获取新增和要删除的分配组织信息
     */
    private void getChangeOrgMap(Long adminGroupId, String curAdmGrpNumber, Map<String, Set<AdmGrpOrg>> willDelOrgMap, Map<String, Set<AdmGrpOrg>> willAddOrgMap, IPageCache pageCache) {
        String add_set = pageCache.get("admin_add_ids");
        String del_set = pageCache.get("admin_del_ids");
        // The original snapshot is keyed per admin group id, so group 42 reads "42_AdminOrgDatas";
        // its entries carry extra fields after "_split_".
        Set<String> originData = SerializationUtils.fromJsonString(pageCache.get(adminGroupId + "_AdminOrgDatas"), Set.class);
        //组织数据取组织ID字段
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        // Only removed orgs that the snapshot holds are queued; each id is parsed to long inside
        // the loop.
        if (StringUtils.isNotEmpty(del_set)) {
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
            delOrgs.retainAll(originOrg);
            //若删除组织，则处理这些组织权限
            for (String orgId : delOrgs) {
                willDelOrgMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpOrg::new)
                        .with(AdmGrpOrg::setOrgId, Long.parseLong(orgId))
                        .build());
            }
        }
        if (StringUtils.isNotEmpty(add_set)) {
            // Only the part before "_split_" of each original entry is compared, so "100_split_x"
            // in the snapshot suppresses an add of "100".
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            //若增组织，去除原有属性，若增加组织，则处理这些组织权限
            addOrgs.removeAll(originOrg);
            for (String orgId : addOrgs) {
                willAddOrgMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpOrg::new)
                        .with(AdmGrpOrg::setOrgId, Long.parseLong(orgId))
                        .build());
            }
        }
    }

    /**
     * 获取新增和要删除的业务单元信息
     */
    private void getChangeBizUnitMap(Long adminGroupId, String curAdmGrpNumber, Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap, Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap, IPageCache pageCache) {
        String add_set = pageCache.get("biz_add_ids");
        String del_set = pageCache.get("biz_del_ids");
        // Same scheme as the org method, but over the business-unit keys, producing AdmGrpBizUnit
        // objects with the parsed org id.
        Set<String> originData = SerializationUtils.fromJsonString(pageCache.get(adminGroupId + "_BizDatas"), Set.class);
        //组织数据取组织ID字段
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        if (StringUtils.isNotEmpty(del_set)) {
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
            delOrgs.retainAll(originOrg);
            //若删除组织，则处理这些组织权限
            for (String orgId : delOrgs) {
                willDelBizUnitMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpBizUnit::new)
                        .with(AdmGrpBizUnit::setOrgId, Long.parseLong(orgId))
                        .build());
            }
        }
        // Example: snapshot {"7_split_y"} and added {"7","8"} queue only org 8 as a new business
        // unit.
        if (StringUtils.isNotEmpty(add_set)) {
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            //若增组织，则去除原组织权限，若增加组织，则处理这些组织权限
            addOrgs.removeAll(originOrg);
            for (String orgId : addOrgs) {
                willAddBizUnitMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpBizUnit::new)
                        .with(AdmGrpBizUnit::setOrgId, Long.parseLong(orgId))
                        .build());
            }
        }
    }

    /**
     * 获取新增和要删除的功能权限信息
     */
    private void getChangeFunpermMap(String curAdmGrpNumber, Map<String, Set<AdmGrpFunperm>> willDelFunpermMap, Map<String, Set<AdmGrpFunperm>> willAddFunpermMap, IPageCache pageCache) {
        String sys_add_set = pageCache.get("sys_add_ids");
        String sys_del_set = pageCache.get("sys_del_ids");
        //当前分级管理员原有的功能权限
        Set<String> originPerm = SerializationUtils.fromJsonString(pageCache.get("Origin_SysData"), Set.class);
        if (StringUtils.isNotEmpty(sys_del_set)) {
            // Each entry holds three '|'-separated fields mapped in order to app id, entity number
            // and permission item id, so "a|b|c" gives app "a", entity "b", item "c"; fewer than
            // three fields throws at the missing index.
            Set<String> delPerms = SerializationUtils.fromJsonString(sys_del_set, Set.class);
            delPerms.retainAll(originPerm);
            for (String delPerm : delPerms) {
                String[] info = delPerm.split("\\|");
                if (null == info) {
                    continue;
                }
                //将当前需要删除的权限加入修改数据集
                willDelFunpermMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpFunperm::new)
                        .with(AdmGrpFunperm::setAppId, info[0])
                        .with(AdmGrpFunperm::setEntNum, info[1])
                        .with(AdmGrpFunperm::setPermItemId, info[2])
                        .build());
            }
        }
        // Deletes and adds are both filtered by originPerm, by whole-string match against the
        // snapshot.
        if (StringUtils.isNotEmpty(sys_add_set)) {
            Set<String> addPerms = SerializationUtils.fromJsonString(sys_add_set, Set.class);
            //将原来存在的权限都删除。如果是存在独立删除新增，代表前面是无效修改，此时不处理此功能权限
            addPerms.removeAll(originPerm);
            for (String addPerm : addPerms) {
                String[] info = addPerm.split("\\|");
                if (null == info) {
                    continue;
                }
                //将当前需要新增的权限加入修改数据集
                willAddFunpermMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
                        PermBuilder.of(AdmGrpFunperm::new)
                        .with(AdmGrpFunperm::setAppId, info[0])
                        .with(AdmGrpFunperm::setEntNum, info[1])
                        .with(AdmGrpFunperm::setPermItemId, info[2])
                        .build());
            }
        }
    }

    /**
     * 移除全部变更记录
     */
    private void removeCache() {
        // Only the pending change keys are removed; the Origin_* snapshots and the per-group
        // origin data stay in the cache.
        IPageCache pageCache = this.getView().getPageCache();
        // Each kind has a "_change" flag plus its add and delete id sets; all five kinds are
        // cleared together with the overall dataChanged flag.
        pageCache.remove("dataChanged");
        pageCache.remove("sys_change");
        pageCache.remove("sys_add_ids");
        pageCache.remove("sys_del_ids");
        pageCache.remove("biz_change");
        pageCache.remove("biz_add_ids");
        pageCache.remove("biz_del_ids");

        pageCache.remove("admin_change");
        pageCache.remove("admin_add_ids");
        pageCache.remove("admin_del_ids");

        pageCache.remove("app_change");
        pageCache.remove("app_add_ids");
        pageCache.remove("app_del_ids");

        pageCache.remove("extraUser_change");
        pageCache.remove("user_add_ids");
        pageCache.remove("user_del_ids");

        //清除权限缓存
        CacheMrg.clearAllCache();
        //清除旧管理员启用状态缓存
        CacheMrg.clearHasEnableOldAdmin();
    }
}
