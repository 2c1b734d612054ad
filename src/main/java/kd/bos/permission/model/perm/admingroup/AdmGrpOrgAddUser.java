/*
 * An extra user of an admin group, as carried in the save option.
 */
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpOrgAddUser {
    private Long userId;

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
