/* Stand-in for the platform's business data service: loads an entity's row with nested references. */
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The first row that passes the filters, references as objects holding "id"; null when none. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Orm.load(entity, filters, true);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
