/*
 * Tests opening the page, with its pre-open checks and initial state, and the system permissions
 * tab. The left tree "systree" offers permission items and the right tree "selectedsystree" holds
 * the group's items; permItems reads their leaves as "app|entity|item". Tests cover which items
 * the left tree offers for each level and setting, adding and removing items through sys_add_ids
 * and sys_del_ids, searching, and showing numbers beside names.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.Test;

/** Opening the page, and the system permissions tab. */
class SystemPermissionTest extends PageTestSupport {
    /**
     * What group 2 holds, and so what its child group 3 is offered.
     */
    private static final Set<String> GROUP_2_PERMS = Set.of("A_PERM|perm_user|P_VIEW", "A_PERM|perm_user|P_ADD",
            "A_ORG|bos_org|P_VIEW", "A_GL|gl_voucher|P_VIEW", "A_GL|gl_voucher|P_ADD");

    @Test
    void openShowsWhatTheGroupMayBeGivenAndWhatItHolds() throws Exception {
        openGroup(3);
        assertTrue(host.isOpen());
        assertEquals(List.of(), messages());
        // The usergroup field holds group 3.
        assertEquals(3L, ((DynamicObject) host.getView().getModel().getValue("usergroup")).getLong("id"));
        // The id, parent and level that openGroup passed are cached joined by '_'.
        assertEquals("3_2_3", cache("current_group_info"));
        assertEquals(GROUP_2_PERMS, permItems("systree"));
        assertEquals(Set.of("A_PERM|perm_user|P_VIEW", "A_GL|gl_voucher|P_VIEW"), permItems("selectedsystree"));
    }

    @Test
    void preOpenChecksStopOrLetThroughTheOpening() throws Exception {
        // This open parameter stops the page from opening and shows its text as an error.
        open("adminGroupId=3", "adminGroupParentId=2", "level=3", "formShowParm_show_unableInfo=分组已停用");
        assertFalse(host.isOpen());
        assertEquals(List.of("error: 分组已停用"), messages());

        // User 13 is not an admin, so the page refuses to open.
        System.setProperty("host.user", "13");
        openGroup(3);
        assertFalse(host.isOpen());
        assertEquals(List.of("error: 您不是管理员，无权访问该页面。"), messages());

        // The special user skips the admin check, but not the check that the group may be operated.
        open("adminGroupId=3", "adminGroupParentId=2", "level=3", "FormShowParam_ShowForSpecialUser=true");
        assertFalse(host.isOpen());
        assertEquals(List.of("error: 您无权访问该管理员分组授权信息。"), messages());
    }

    @Test
    void openChecksTheUserMayOperateTheGroup() throws Exception {
        sql("INSERT INTO t_perm_groupadmin VALUES (3, 12)");
        System.setProperty("host.user", "12");
        openGroup(2);
        // An admin of group 3 may not open group 2 but may open group 3.
        assertEquals(List.of("error: 您无权访问该管理员分组授权信息。"), messages());
        openGroup(3);
        assertEquals(List.of(), messages());
    }

    @Test
    void leftTreeBelowLevelTwoTakesTheParentsPermissionsOfSystemAndDomainApps() throws Exception {
        // The HR app item held by the parent does not reach group 3's left tree.
        sql("INSERT INTO t_perm_admingroupfunperm VALUES (2, 'A_HRPI', 'hrpi_person', 'P_VIEW')");
        openGroup(3);
        assertEquals(GROUP_2_PERMS, permItems("systree"));
    }

    @Test
    void leftTreeWalksUpToTheFullTreeWhenNoAncestorHoldsPermissions() throws Exception {
        // With group 2 holding nothing, group 3 is offered the full tree.
        sql("DELETE FROM t_perm_admingroupfunperm WHERE fusergroupid = 2");
        openGroup(3);
        assertEquals(permItemsOfFullTree(), permItems("systree"));
    }

    @Test
    void levelTwoOffersTheSystemCloudsUnderTheSuperAdminStrategyMergedWithTheDomainRange() throws Exception {
        openGroup(2);
        assertEquals(permItemsOfFullTree(), permItems("systree"));
        assertEquals(GROUP_2_PERMS, permItems("selectedsystree"));
        // Ordered by cloud, app, entity number and item id.
        assertEquals("可分配权限[系统服务云[权限管理[角色[新增,查看],用户[新增,修改,查看]],组织管理[组织[修改,查看]]],"
                + "基础服务云[基础资料[物料[新增,查看]]],财务云[总账[凭证[新增,查看]],应付[应付单[查看]]]]", texts("systree"));
        // The app node's parent is its cloud node.
        assertEquals("cloud#C_FI", tree("systree").findNode("app#A_GL").getParentid());
    }

    /**
     * Every permission item in the seeded full tree.
     */
    private static Set<String> permItemsOfFullTree() {
        return Set.of("A_PERM|perm_user|P_VIEW", "A_PERM|perm_user|P_ADD", "A_PERM|perm_user|P_EDIT",
                "A_PERM|perm_role|P_VIEW", "A_PERM|perm_role|P_ADD", "A_ORG|bos_org|P_VIEW", "A_ORG|bos_org|P_EDIT",
                "A_BASE|bd_material|P_VIEW", "A_BASE|bd_material|P_ADD", "A_GL|gl_voucher|P_VIEW",
                "A_GL|gl_voucher|P_ADD", "A_AP|ap_bill|P_VIEW");
    }

    @Test
    void withoutTheSuperAdminStrategyTheSchemeDecides() throws Exception {
        // With the superadminstrategy parameter set to '0', group 4 is offered this set, which
        // includes the HR item.
        sql("UPDATE t_perm_param SET fvalue = '0' WHERE fkey = 'superadminstrategy'");
        openGroup(4);
        assertEquals(Set.of("A_PERM|perm_user|P_VIEW", "A_PERM|perm_user|P_ADD", "A_ORG|bos_org|P_VIEW",
                "A_BASE|bd_material|P_VIEW", "A_HRPI|hrpi_person|P_VIEW"), permItems("systree"));
    }

    @Test
    void disabledAppsHiddenFormsAndAllUserAppsLeaveTheLeftTree() throws Exception {
        sql("INSERT INTO t_perm_blacklist VALUES ('disabledapp', 'A_BASE')");
        sql("INSERT INTO t_perm_formshowontree VALUES ('bos_org', 'DIM_ORG', '0')");
        sql("INSERT INTO t_perm_alluserappent VALUES ('A_PERM', 'perm_role')");
        openGroup(2);
        // The expected set lacks every perm_user, bos_org and bd_material item.
        assertEquals(Set.of("A_PERM|perm_role|P_VIEW", "A_PERM|perm_role|P_ADD", "A_GL|gl_voucher|P_VIEW",
                "A_GL|gl_voucher|P_ADD", "A_AP|ap_bill|P_VIEW"), permItems("systree"));
    }

    @Test
    void addAndRemoveSystemPermissions() throws Exception {
        openGroup(3);
        // Clicking add with nothing checked gives a tip.
        host.click("btn_addsys");
        assertEquals(List.of("tip: 请先选择“可分配权限”节点。"), messages());

        // Checking an entity checks its items with it, as the client does.
        host.check("systree", "entity#gl_voucher@A_GL", true);
        host.click("btn_addsys");
        assertTrue(permItems("selectedsystree").contains("A_GL|gl_voucher|P_ADD"));
        // P_VIEW is listed although it was already held, and the left tree's checks are cleared.
        assertEquals("[\"A_GL|gl_voucher|P_VIEW\",\"A_GL|gl_voucher|P_ADD\"]", cache("sys_add_ids"));
        assertEquals(List.of(), tree("systree").getTreeState().getCheckedNodeIds());

        host.check("selectedsystree", "entity#perm_user@A_PERM", true);
        host.click("btn_delsys");
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW", "A_GL|gl_voucher|P_ADD"), permItems("selectedsystree"));
        // Only perm_user's held item, P_VIEW, is recorded as removed, and dataChanged becomes
        // "true".
        assertEquals("[\"A_PERM|perm_user|P_VIEW\"]", cache("sys_del_ids"));
        assertEquals("true", cache("dataChanged"));

        // With every permission removed, showing numbers keeps the tree empty.
        host.check("selectedsystree", "-1", true);
        host.click("btn_delsys");
        // Turning on numbers for an emptied right tree keeps the placeholder root.
        host.setValue("shownum", "true");
        assertEquals("同上级管理员范围", texts("selectedsystree"));
    }

    @Test
    void searchTheSystemTreesAndClearTheSearch() throws Exception {
        openGroup(3);
        // An entity name keeps only that entity's items, and an empty keyword restores the tree.
        host.search("sysleftsearch", "凭证");
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW", "A_GL|gl_voucher|P_ADD"), permItems("systree"));
        host.search("sysleftsearch", "");
        assertEquals(GROUP_2_PERMS, permItems("systree"));

        host.search("sysrightsearch", "用户");
        assertEquals(Set.of("A_PERM|perm_user|P_VIEW"), permItems("selectedsystree"));
        host.search("sysrightsearch", "");
        assertEquals(Set.of("A_PERM|perm_user|P_VIEW", "A_GL|gl_voucher|P_VIEW"), permItems("selectedsystree"));

        openGroup(1);
        host.search("sysrightsearch", "");
        // The top group's right tree shows the "same as the left" placeholder.
        assertEquals("顶级管理员范围与左侧一致", texts("selectedsystree"));
    }

    @Test
    void rightSearchFindsHeldEntitiesByNameThoughTheLeftTreeLacksThem() throws Exception {
        // Group 3 holds bd_material although its left tree lacks it.
        sql("INSERT INTO t_perm_admingroupfunperm VALUES (3, 'A_BASE', 'bd_material', 'P_VIEW')");
        openGroup(3);
        host.search("sysrightsearch", "物料");
        assertEquals(Set.of("A_BASE|bd_material|P_VIEW"), permItems("selectedsystree"));
    }

    @Test
    void showNumbersBesideNames() throws Exception {
        openGroup(3);
        // Each node's number is appended in brackets at every level, and searches then also match
        // numbers such as gl_voucher.
        host.setValue("shownum", "true");
        assertEquals("可分配权限[系统服务云(SYS)[权限管理(perm)[用户(perm_user)[查看(0001),新增(0002)]],"
                + "组织管理(org)[组织(bos_org)[查看(0001)]]],财务云(FI)[总账(gl)[凭证(gl_voucher)[查看(0001),新增(0002)]]]]",
                texts("systree"));
        assertEquals("已分配权限[系统服务云(SYS)[权限管理(perm)[用户(perm_user)[查看(0001)]]],"
                + "财务云(FI)[总账(gl)[凭证(gl_voucher)[查看(0001)]]]]", texts("selectedsystree"));
        host.search("sysrightsearch", "gl_voucher");
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW"), permItems("selectedsystree"));
        host.search("sysleftsearch", "gl_voucher");
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW", "A_GL|gl_voucher|P_ADD"), permItems("systree"));
        host.setValue("shownum", "false");
        // Turning numbers off restores the plain names and drops the search.
        assertEquals("已分配权限[系统服务云[权限管理[用户[查看]]],财务云[总账[凭证[查看]]]]", texts("selectedsystree"));

        host.selectTab("tabpage_app");
        host.setValue("appshownum", "true");
        // The app tab has its own switch, and group 3's right app tree holds only 总账.
        assertEquals("已选应用[财务云(FI)[总账(gl)]]", texts("selectedapptree"));
    }
}
