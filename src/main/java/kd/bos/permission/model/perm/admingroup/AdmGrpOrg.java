/*
 * An administrative org given to an admin group, as carried in the save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpOrg {
    private Long orgId;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
