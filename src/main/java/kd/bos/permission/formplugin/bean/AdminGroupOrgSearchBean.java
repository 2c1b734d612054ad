/*
 * An org of an admin group's org tree as kept in the page cache for searching: id, number, name,
 * corporate flag, long number and parent id.
 */
package kd.bos.permission.formplugin.bean;

public class AdminGroupOrgSearchBean {
    private String id;
    private String number;
    private String name;
    private boolean corporate;
    private String longNumber;
    private String parentId;

    public AdminGroupOrgSearchBean() {
    }

    public AdminGroupOrgSearchBean(String id, String number, String name, boolean corporate, String longNumber,
            String parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.corporate = corporate;
        this.longNumber = longNumber;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }
}
