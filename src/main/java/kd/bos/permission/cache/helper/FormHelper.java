/*
 * Entity (form) lookups of the permission module: entity names by entity number.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermBuilder;

public class FormHelper {

    /** Entity number -> entity name in the language, for entities that have one (null entityNums: all). */
    public static Map<String, String> getEntityNameMap(List<String> entityNums, String lang) {
        String sql = "SELECT e.fnumber, l.fname FROM t_meta_entitydesign e"
                + " INNER JOIN t_meta_entitydesign_l l ON l.fid = e.fid AND l.flocaleid = ?";
        List<Object> params = new ArrayList<>(Collections.singletonList(lang));
        if (entityNums != null) {
            sql += " WHERE " + SqlHelper.in("e.fnumber", entityNums);
            params.addAll(entityNums);
        }
        return SqlHelper.queryMap(DBRoute.meta, sql, params.toArray());
    }

    /** Entity number -> the entity with its name in the current language. */
    public static Map<String, Entity> getEntityInfoMap(Set<String> entityNums) {
        Map<String, Entity> entities = new HashMap<>();
        getEntityNameMap(new ArrayList<>(entityNums), RequestContext.get().getLang().name())
                .forEach((number, name) -> entities.put(number, PermBuilder.of(Entity::new)
                        .with(Entity::setEntityNumber, number).with(Entity::setEntityName, name).build()));
        return entities;
    }
}
