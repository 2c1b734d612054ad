/* Stand-in for the platform's query service: flat rows of an entity (see Orm for the mapping). */
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** The rows that pass the filters, each with all properties (selectFields is not used). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Orm.load(entity, filters, false));
        return rows;
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Orm.load(entity, filters, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.load(entity, filters, false).isEmpty();
    }
}
