/*
 * An app entity of an admin group's system permission tree as kept in the page cache for
 * searching: "appId|entityNumber", the entity name and its permission item ids.
 */
package kd.bos.permission.formplugin.bean;

import java.util.List;

public class AdminGroupSysSearchBean {
    private String appEntity;
    private String entityName;
    private List<String> permItems;

    public AdminGroupSysSearchBean() {
    }

    /** Keeps the given list itself (not a copy). */
    public AdminGroupSysSearchBean(String appEntity, String entityName, List<String> permItems) {
        this.appEntity = appEntity;
        this.entityName = entityName;
        this.permItems = permItems;
    }

    public String getAppEntity() {
        return appEntity;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<String> getPermItems() {
        return permItems;
    }
}
