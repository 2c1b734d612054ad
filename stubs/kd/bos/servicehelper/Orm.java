/*
 * Stand-in for the platform's ORM: the few entities the code names, mapped to their tables, and the
 * query that loads their rows as DynamicObjects.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

final class Orm {
    /** A property and its column; ref is the target entity of a reference ("" when not mapped), else null. */
    private record Prop(String name, String column, String ref) {
    }

    private static final Map<String, String> TABLES = Map.of("perm_admingroup", "t_perm_admingroup",
            "perm_admingroupadduser", "t_perm_admingroupadduser", "bos_org_structure", "t_org_structure",
            "bos_org_viewschema", "t_org_view", "bos_user", "t_sec_user");

    private static final Map<String, List<Prop>> PROPS = Map.of(
            "perm_admingroup", List.of(new Prop("id", "fid", null), new Prop("number", "fnumber", null),
                    new Prop("name", "fname", null), new Prop("level", "flevel", null),
                    new Prop("parent", "fparentid", "perm_admingroup"), new Prop("adminscheme", "fadminschemeid", ""),
                    new Prop("admintype", "fadmintypeid", ""), new Prop("domain", "fdomainid", "")),
            "perm_admingroupadduser", List.of(new Prop("usergroup", "fusergroupid", "perm_admingroup"),
                    new Prop("user", "fuserid", "bos_user")),
            "bos_org_structure", List.of(new Prop("org", "forgid", ""),
                    new Prop("view", "fviewid", "bos_org_viewschema"), new Prop("longnumber", "flongnumber", null)),
            "bos_org_viewschema", List.of(new Prop("id", "fid", null), new Prop("isdefault", "fisdefault", null)),
            "bos_user", List.of(new Prop("id", "fid", null), new Prop("number", "fnumber", null),
                    new Prop("name", "fname", null)));

    private Orm() {
    }

    /**
     * The rows of the entity that pass all filters, with every property. A reference gives its id
     * under "ref" and "ref_id", or with nested set, a DynamicObject holding "id" under "ref".
     */
    static List<DynamicObject> load(String entity, QFilter[] filters, boolean nested) {
        List<Prop> props = PROPS.get(entity);
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(props.stream().map(Prop::column).collect(Collectors.joining(", ")))
                .append(" FROM ").append(TABLES.get(entity));
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(condition(entity, filters[i], params));
        }
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < props.size(); i++) {
                    Prop p = props.get(i);
                    Object value = rs.getObject(i + 1);
                    if (p.ref() != null && nested) {
                        DynamicObject ref = new DynamicObject();
                        ref.set("id", value);
                        value = ref;
                    } else if (p.ref() != null) {
                        row.set(p.name() + "_id", value);
                    }
                    row.set(p.name(), value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** "prop" and "ref.id" compare the column; "ref.prop" selects the ids of the target that pass. */
    private static String condition(String entity, QFilter filter, List<Object> params) {
        String[] path = filter.getProperty().split("\\.", 2);
        Prop p = prop(entity, path[0]);
        if (path.length == 1 || "id".equals(path[1])) {
            return compare(p.column(), filter, params);
        }
        return p.column() + " IN (SELECT " + prop(p.ref(), "id").column() + " FROM " + TABLES.get(p.ref())
                + " WHERE " + compare(prop(p.ref(), path[1]).column(), filter, params) + ")";
    }

    private static String compare(String column, QFilter filter, List<Object> params) {
        if ("=".equals(filter.getCP())) {
            params.add(filter.getValue());
            return column + " = ?";
        }
        params.add(((Collection<?>) filter.getValue()).toArray());
        return ("in".equals(filter.getCP()) ? "" : "NOT ") + "(" + column + " = ANY(?))";
    }

    private static Prop prop(String entity, String name) {
        return PROPS.get(entity).stream().filter(p -> p.name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No property " + name + " in " + entity));
    }
}
