/*
 * Cloud fields of a permission tree item: id, number, name and sequence. App, Entity and PermItem
 * add to it level by level.
 */
package kd.bos.permission.cache.model.permbase;

public class Cloud {
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private Integer cloudSeq;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public Integer getCloudSeq() {
        return cloudSeq;
    }

    public void setCloudSeq(Integer cloudSeq) {
        this.cloudSeq = cloudSeq;
    }
}
