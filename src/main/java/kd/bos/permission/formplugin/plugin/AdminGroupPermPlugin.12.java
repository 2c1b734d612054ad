/*
 * Turns edits made on an admin-group permission page into add and delete sets for each kind of
 * grant: function permissions, applications, organisations, business units and extra users. Each
 * helper reads a pair of JSON string sets of added and removed ids from the page cache. It
 * compares them with an original snapshot also held in the cache, then fills caller-owned maps
 * keyed by the current admin group number with AdmGrp model objects built through PermBuilder.
 * removeCache then drops the change keys and clears the permission caches, so it belongs after the
 * helpers have read those keys.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.util.StringUtils;

/**
 * Form plugin registered for tree node query, click and check events, F7 selection and tab
 * selection; the private helpers below share state only through the view's page cache and the maps
 * passed in.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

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
        // Deleted apps are queued as they stand, without checking the original snapshot, unlike
        // extra users.
        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);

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
    private void getChangeOrgMap(Long adminGroupId, String curAdmGrpNumber, Map<String, Set<AdmGrpOrg>> willDelOrgMap, Map<String, Set<AdmGrpOrg>> willAddOrgMMap, IPageCache pageCache) {
        String add_set = pageCache.get("admin_add_ids");
        String del_set = pageCache.get("admin_del_ids");
        // The original snapshot is keyed per admin group id, so group 42 reads "42_AdminOrgDatas";
        // its entries carry extra fields after "_split_".
        Set<String> originData = SerializationUtils.fromJsonString(pageCache.get(adminGroupId + "_AdminOrgDatas"), Set.class);
        //组织数据取组织ID字段
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        // Removed orgs are all queued regardless of the snapshot; each id is parsed to long inside
        // the loop.
        if (StringUtils.isNotEmpty(del_set)) {
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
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
                willAddOrgMMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8)).add(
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
        // Deletes are not filtered by originPerm, while adds are, by whole-string match against
        // the snapshot.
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
