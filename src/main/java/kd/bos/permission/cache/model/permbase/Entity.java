/*
 * Entity fields of a permission tree item: number and name.
 */
package kd.bos.permission.cache.model.permbase;

/**
 * Adds entity number and name to the inherited cloud and app fields of a permission tree item;
 * PermItem extends it with nothing added. FormHelper builds the separate model.perm.Entity
 * instead, not this class.
 */
public class Entity extends App {
    private String entityNumber;
    private String entityName;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
