/*
 * Permission item lookups of the permission module: item names and numbers.
 */
package kd.bos.permission.cache.helper;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;

public class PermItemHelper {

    /** Item id -> name in the current language, else the item's own name. */
    public static Map<String, String> getAllPermItemIdNameMap() {
        return SqlHelper.queryMap(DBRoute.permission, "SELECT p.fid, COALESCE(l.fname, p.fname) FROM t_perm_permitem p"
                + " LEFT JOIN t_perm_permitem_l l ON l.fid = p.fid AND l.flocaleid = ?",
                RequestContext.get().getLang().name());
    }

    public static Map<String, String> getAllPermItemIdNumberMap() {
        return SqlHelper.queryMap(DBRoute.permission, "SELECT fid, fnumber FROM t_perm_permitem");
    }
}
