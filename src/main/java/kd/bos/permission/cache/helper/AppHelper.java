/*
 * App lookups of the permission module: names, numbers and clouds of the apps from the app
 * metadata, extension apps and their originals, the HR domain's apps and the entities that stay
 * shown for the "all users" apps.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.util.StringUtils;

public class AppHelper {

    public static Map<String, String> getAllAppIdNameMap() {
        return getAllAppIdNameMap(null);
    }

    /** App id -> app name in the current language (the callers pass no language). */
    public static Map<String, String> getAllAppIdNameMap(String lang) {
        return SqlHelper.queryMap(DBRoute.meta, "SELECT fid, fname FROM t_meta_bizapp_l WHERE flocaleid = ?",
                RequestContext.get().getLang().name());
    }

    public static Map<String, String> getAllAppIdNumberMap() {
        return SqlHelper.queryMap(DBRoute.meta, "SELECT fid, fnumber FROM t_meta_bizapp");
    }

    /** App id -> "cloudId|cloudNumber" of every app (the callers pass no app ids). */
    public static Map<String, String> getAppCloudInfo(Set<String> appIds) {
        return SqlHelper.queryMap(DBRoute.meta, "SELECT a.fid, c.fid || '|' || c.fnumber FROM t_meta_bizapp a"
                + " INNER JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid");
    }

    /** App id -> cloud id. */
    public static Map<String, String> getCloudAppIdMap(Set<String> appIds) {
        return SqlHelper.queryMap(DBRoute.meta, "SELECT fid, fbizcloudid FROM t_meta_bizapp WHERE "
                + SqlHelper.in("fid", appIds), appIds.toArray());
    }

    /** App id -> the app (id, number, name in the current language, seq). */
    public static Map<String, App> getAppMap(Set<String> appIds) {
        String sql = "SELECT a.fid, a.fnumber, l.fname, a.fseq FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizapp_l l ON l.fid = a.fid AND l.flocaleid = ? WHERE " + SqlHelper.in("a.fid", appIds);
        List<Object> params = new ArrayList<>(Collections.singletonList(RequestContext.get().getLang().name()));
        params.addAll(appIds);
        return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            Map<String, App> apps = new HashMap<>();
            while (rs.next()) {
                App app = new App();
                app.setAppId(rs.getString(1));
                app.setAppNumber(rs.getString(2));
                app.setAppName(rs.getString(3));
                app.setAppSeq(rs.getObject(4, Integer.class));
                apps.put(app.getAppId(), app);
            }
            return apps;
        });
    }

    /** Extension app id -> the id of its original app, over every app (the callers pass no app ids). */
    public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIds) {
        Map<String, String> rel = SqlHelper.queryMap(DBRoute.meta, "SELECT fid, fmasterid FROM t_meta_bizapp");
        rel.values().removeIf(StringUtils::isEmpty);
        return rel;
    }

    /** The apps in the range of the HR domain; empty when there is none. */
    public static Set<String> getExcludeHRAppIds() {
        Long domainId = AdminDomainHelper.getHrDomainId();
        if (domainId == null) {
            return new HashSet<>();
        }
        return AdminDomainHelper.getDomainIdAppIdSetMap(Collections.singleton(domainId))
                .getOrDefault(domainId, new HashSet<>());
    }

    /** "All users" app id -> the entity numbers that stay shown for it (none when it has no entity row). */
    public static Map<String, Set<String>> getAllUserAppEntMap() {
        String sql = "SELECT fappid, fentitynum FROM t_perm_alluserappent";
        return DB.query(DBRoute.permission, sql, new Object[0], rs -> {
            Map<String, Set<String>> appEnts = new HashMap<>();
            while (rs.next()) {
                Set<String> entNums = appEnts.computeIfAbsent(rs.getString(1), k -> new HashSet<>());
                if (StringUtils.isNotEmpty(rs.getString(2))) {
                    entNums.add(rs.getString(2));
                }
            }
            return appEnts;
        });
    }
}
