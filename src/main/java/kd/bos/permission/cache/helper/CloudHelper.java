/*
 * Cloud lookups of the permission module: the cloud of each app and the cloud names.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.permbase.Cloud;

public class CloudHelper {

    /**
     * App id -> its cloud (id, number, name in the current language, seq); apps whose cloud is not
     * found are left out.
     */
    public static Map<String, Cloud> getCloudMap(Set<String> appIds) {
        String sql = "SELECT a.fid, c.fid, c.fnumber, l.fname, c.fseq FROM t_meta_bizapp a"
                + " INNER JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid"
                + " LEFT JOIN t_meta_bizcloud_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE " + SqlHelper.in("a.fid", appIds);
        List<Object> params = new ArrayList<>(Collections.singletonList(RequestContext.get().getLang().name()));
        params.addAll(appIds);
        return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            Map<String, Cloud> clouds = new HashMap<>();
            while (rs.next()) {
                Cloud cloud = new Cloud();
                cloud.setCloudId(rs.getString(2));
                cloud.setCloudNumber(rs.getString(3));
                cloud.setCloudName(rs.getString(4));
                cloud.setCloudSeq(rs.getObject(5, Integer.class));
                clouds.put(rs.getString(1), cloud);
            }
            return clouds;
        });
    }

    /** Cloud id -> cloud name in the current language. */
    public static Map<String, String> getAllCloudIdNameMap() {
        return SqlHelper.queryMap(DBRoute.meta, "SELECT fid, fname FROM t_meta_bizcloud_l WHERE flocaleid = ?",
                RequestContext.get().getLang().name());
    }
}
