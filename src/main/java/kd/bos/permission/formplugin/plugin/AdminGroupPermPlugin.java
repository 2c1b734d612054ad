/*
 * Form plugin for an admin-group permission page that answers tree node queries, clicks and
 * checks, F7 selection and tab switches. Its initialize step rebuilds a set of id-to-name and
 * id-to-number lookup maps from JSON strings held in the page cache. Because these instance fields
 * are reassigned on every initialize, the page cache is what carries them between calls. Node maps
 * default to empty. Reference tables are loaded from helper classes once and then kept in the page
 * cache. Listener registration comes last, after every map is set.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * Every Map<String, String> cast of deserialized JSON in initialize is unchecked, and this
 * annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
		BeforeF7SelectListener, TabSelectListener {
	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	
	private static final String BOS_PERM_EXT_SUPPRESS_SAVE_SUCCESS_TIP = "bos_perm_ext_suppress_save_success_tip";

	private Map<String,String> sysNodeNameMap;	// 系统节点id名称映射：key为系统节点b_id v为系统节点名称
	private Map<String,String> sysNodeNameNumMap;	// 系统节点b_id的名称与编码对应的map：key为系统节点b_id，v为拼接后的系统名称
	private Map<String, String> appNodeNameMap;// 应用节点id对名称的映射关系
	private Map<String, String> bizUnitNodeMap;// 业务单元节点id对名称的映射关系
	private Map<String, String> adminOrgNodeMap;// 管理组织节点id对名称的映射关系
	private Map<String, String> orgPatternTypeMap;// 组织的business_pattern和type对应的map
	
	private Map<String, String> appIdNameMap; // 缓存应用id与应用name的关系
	private Map<String, String> appIdNumberMap;// 缓存应用id与应用number的关系
	private Map<String, String> entityNumNameMap;// 实体编码与实体名称的关系
	private Map<String, String> permItemIdNameMap;// 储存所有权限项的id与名称的关系（减少重复查库）
	private Map<String, String> permItemIdNumberMap;// 储存所有权限项的id与编码的关系（减少重复查库）

	private Map<String, String> appCloudInfoMap;// 缓存应用所属云对应关系

	@Override
	public void initialize() {
		super.initialize();

		// 系统节点id名称映射：key为系统节点b_id v为系统节点名称
		String sysNodeNameMapStr = this.getPageCache().get("sysNodeNameMap");
		String sysNodeNameNumMapStr = this.getPageCache().get("sysNodeNameNumMap");
		if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
			sysNodeNameMap = (Map<String, String>) SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
		} else {
			sysNodeNameMap = new HashMap<String, String>(16);
		}
		if (StringUtils.isNotEmpty(sysNodeNameNumMapStr)) {
			sysNodeNameNumMap = (Map<String, String>)SerializationUtils.fromJsonString(sysNodeNameNumMapStr, Map.class);
		}else {
			sysNodeNameNumMap = new HashMap<String, String>(16);
		}
		
		// The app node map follows the same empty-default pattern: nothing here fills it from a
		// helper.
		String appNodeNameMapStr = this.getPageCache().get("appNodeNameMap");
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = (Map<String, String>) SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		} else {
			appNodeNameMap = new HashMap<String, String>(16);
		}

		String bizUnitNodeMapStr = this.getPageCache().get("bizUnitNodeMap");
		if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
			bizUnitNodeMap = (Map<String, String>) SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
		} else {
			bizUnitNodeMap = new HashMap<String, String>(16);
		}

		String adminOrgNodeMapStr = this.getPageCache().get("adminOrgNodeMap");
		if (StringUtils.isNotEmpty(adminOrgNodeMapStr)) {
			adminOrgNodeMap = (Map<String, String>) SerializationUtils.fromJsonString(adminOrgNodeMapStr, Map.class);
		} else {
			adminOrgNodeMap = new HashMap<String, String>(16);
		}

		// From here the tables use getBigObject and load lazily. On the first call the helper
		// result is serialized to JSON and stored under the same key it is read from, and later
		// calls deserialize that string instead of querying again. A null or empty cached string
		// counts as a miss and triggers a reload.
		String orgPatternTypeMapStr = this.getPageCache().getBigObject("orgPatternTypeMap");
		if (StringUtils.isNotEmpty(orgPatternTypeMapStr)) {
			orgPatternTypeMap = (Map<String, String>) SerializationUtils.fromJsonString(orgPatternTypeMapStr, Map.class);
		} else {
			orgPatternTypeMap=OrgHelper.getOrgPatternTypeMap();
			getPageCache().putBigObject("orgPatternTypeMap", SerializationUtils.toJsonString(orgPatternTypeMap));
		}
		String appIdNameMapStr = this.getPageCache().getBigObject("appIdNameMap");
		if (StringUtils.isNotEmpty(appIdNameMapStr)) {
			appIdNameMap = (Map<String, String>) SerializationUtils.fromJsonString(appIdNameMapStr, Map.class);
		} else {
			appIdNameMap=AppHelper.getAllAppIdNameMap();
			getPageCache().putBigObject("appIdNameMap", SerializationUtils.toJsonString(appIdNameMap));
		}
		
		String appIdNumberMapStr = this.getPageCache().getBigObject("appIdNumberMap");
		if (StringUtils.isNotEmpty(appIdNumberMapStr)) {
			appIdNumberMap = (Map<String, String>) SerializationUtils.fromJsonString(appIdNumberMapStr, Map.class);
		} else {
			appIdNumberMap=AppHelper.getAllAppIdNumberMap();
			getPageCache().putBigObject("appIdNumberMap", SerializationUtils.toJsonString(appIdNumberMap));
		}
		
		// Entity numbers map to entity names and are loaded from PermCommonUtil only when the
		// cache entry is absent.
		String entityNumNameMapStr = this.getPageCache().getBigObject("entityNumNameMap");
		if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
			entityNumNameMap = (Map<String, String>) SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
		} else {
			entityNumNameMap=PermCommonUtil.getAllEntNumAndNameMap();
			getPageCache().putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
		}
		// Permission item names and numbers are cached as two independent entries, so one can
		// already be present while the other is still loaded from PermItemHelper.
		String permItemIdNameMapStr = this.getPageCache().getBigObject("permItemIdNameMap");
		if (StringUtils.isNotEmpty(permItemIdNameMapStr)) {
			permItemIdNameMap = (Map<String, String>) SerializationUtils.fromJsonString(permItemIdNameMapStr, Map.class);
		} else {
			permItemIdNameMap=PermItemHelper.getAllPermItemIdNameMap();
			getPageCache().putBigObject("permItemIdNameMap", SerializationUtils.toJsonString(permItemIdNameMap));
		}
		String permItemIdNumberMapStr = this.getPageCache().getBigObject("permItemIdNumberMap");
		if (StringUtils.isNotEmpty(permItemIdNumberMapStr)) {
			permItemIdNumberMap = (Map<String, String>) SerializationUtils.fromJsonString(permItemIdNumberMapStr, Map.class);
		} else {
			permItemIdNumberMap=PermItemHelper.getAllPermItemIdNumberMap();
			getPageCache().putBigObject("permItemIdNumberMap", SerializationUtils.toJsonString(permItemIdNumberMap));
		}
		String appCloudInfoMapStr = this.getPageCache().getBigObject("appCloudInfoMap");
		if (StringUtils.isNotEmpty(appCloudInfoMapStr)){
			appCloudInfoMap = (Map<String , String>) SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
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


}
