/*
 * Stand-in for the platform's org unit service: the root org of an org view. An org is frozen when
 * its t_org_structure.fisfreeze is '1', and disabled when its t_org_org.fenable is not '1'.
 */
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /**
     * The node of the view's root org (no parent), named in the current language; null when there is
     * none, or when it is disabled or frozen and the param leaves those out.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        String sql = "SELECT s.forgid, l.fname, s.flongnumber, o.fenable, s.fisfreeze FROM t_org_structure s"
                + " LEFT JOIN t_org_org o ON o.fid = s.forgid"
                + " LEFT JOIN t_org_org_l l ON l.fid = s.forgid AND l.flocaleid = ?"
                + " WHERE s.fviewid = ? AND (s.fparentid = 0 OR s.fparentid IS NULL) ORDER BY s.flongnumber";
        Object[] params = {RequestContext.get().getLang().name(), param.getOrgViewId()};
        return DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                boolean disabled = !"1".equals(rs.getString(4));
                boolean frozen = "1".equals(rs.getString(5));
                if ((disabled && !param.isIncludeDisable()) || (frozen && !param.isIncludeFreeze())) {
                    continue;
                }
                TreeNode node = new TreeNode("", rs.getString(1), rs.getString(2));
                node.setLongNumber(rs.getString(3));
                return node;
            }
            return null;
        });
    }
}
