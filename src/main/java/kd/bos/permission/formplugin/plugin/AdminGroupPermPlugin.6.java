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
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupPermPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
        TabSelectListener {

    /**
     * Node key (app id, entity number or item id) to its display label without codes; filled only
     * when the page cache flag shownum is not "true", and cached as sysNodeNameMap.
     */
    private Map<String, String> sysNodeNameMap;

    /**
     * Same keys as sysNodeNameMap, but each label has its code in parentheses; filled only when
     * shownum is "true".
     */
    private Map<String, String> sysNodeNameNumMap;

    /**
     * Entity number to a preferred entity name; a non-empty entry here wins over the entity_name
     * column from the query.
     */
    private Map<String, String> entityNumNameMap;

    /**
     * App id to a pipe-separated string whose first part is the cloud id and second the cloud
     * number; apps missing here are placed under a cloud with id "unknown".
     */
    private Map<String, String> appCloudInfoMap;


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
        DataSet appIdEntNum2 = null;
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
                                appIdEntNum2 = appIdEntNum.union(publishAppIdDSEntNum);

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
                                        appIdEntNum2//，上一步过滤处理的结果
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
            for (; finalDS.hasNext(); ) {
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
                    cloudInfo = new String[]{cloudId, cloudId, ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin", new Object[0])};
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
                    appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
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
            PermCommonUtil.closeDataSet(new DataSet[]{hasPermEntityDS, appIdEntNum2, publishAppIdDSEntNum, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS, funcPermDS, beforeFinalDS, finalDS});
        }
    }


}
