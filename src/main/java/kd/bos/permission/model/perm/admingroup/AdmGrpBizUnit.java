/*
 * A business unit given to an admin group, as carried in the save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpBizUnit {
    private Long orgId;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
