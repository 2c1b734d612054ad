/* Stand-in for the platform's org service: an org's long number in a view (t_org_structure). */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** {"number": long number} of the org in the view viewType (a number such as "15"); empty when none. */
    public static Map<String, Object> getOrgLongProperty(String viewType, Long orgId) {
        return DB.query(DBRoute.base, "SELECT flongnumber FROM t_org_structure WHERE forgid = ? AND fviewid = ?",
                new Object[] {orgId, Long.parseLong(viewType)}, rs -> {
                    Map<String, Object> property = new HashMap<>();
                    if (rs.next()) {
                        property.put("number", rs.getString(1));
                    }
                    return property;
                });
    }
}
