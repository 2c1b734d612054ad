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
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens to tree query, click and check events, F7 selection and tab selection; of these
 * handlers, only tree-node check is implemented here.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	private Map<String, String> appIdNameMap;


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
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑", "AdminGroupPermPlugin_27", "bos-permission-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出", "AdminGroupPermPlugin_28", "bos-permission-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminGroupPermPlugin_29", "bos-permission-formplugin", new Object[0]);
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
		Set<String> extraUserIdsStr = (Set) SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);

		Set<Long> extraUserIds = extraUserIdsStr.stream().map(Long::parseLong).collect(Collectors.toSet());
		// 分录按当前全部例外用户重建，故需保留已有的用户id
		Set<String> addUserIds = new HashSet<>(16);

		// The rows are created between beginInit and endInit, and the grid is refreshed afterwards
		// through updateView.
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("admin_exception_user", new Object[0]);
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
		if (updateAddCache(addUserIds, true, "user_add_ids") || updateDelCache(addUserIds, false, "user_del_ids")) {
			// Because of the short-circuit ||, updateDelCache runs only when updateAddCache
			// returns false.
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

}
