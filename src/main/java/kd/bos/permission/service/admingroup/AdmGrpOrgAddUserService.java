/*
 * Service for the extra users of an admin group: the user list to pick them from.
 */
package kd.bos.permission.service.admingroup;

import java.util.Set;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class AdmGrpOrgAddUserService {

    /**
     * The multi-select user list ("bos_user"), leaving out the existing users (the callers pass no
     * bill form id).
     */
    public static ListShowParameter getUserF7LspMap(String billFormId, Set<Long> existingUserIds) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("bos_user");
        lsp.setMultiSelect(true);
        if (!existingUserIds.isEmpty()) {
            lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", existingUserIds));
        }
        return lsp;
    }
}
