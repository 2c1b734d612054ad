/*
 * An entity (form) of the permission module: number and name.
 */
package kd.bos.permission.model.perm;

public class Entity {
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
