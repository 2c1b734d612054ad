/*
 * Tests the extra users entry on the admin orgs tab, saving through tbmain's btn_save, and closing
 * the page. Tests build pending changes across several tabs, answer confirmations through
 * host.answer, and then compare the admin group tables read with rows. The close test checks the
 * prompt for unsaved changes and the modify lock that the page holds on its group while it is open
 * in EDIT status.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.MutexHelper;
import org.junit.jupiter.api.Test;

/** Extra users, saving and closing. */
class SaveAndCloseTest extends PageTestSupport {

    /**
     * The user ids of the entry rows, in row order.
     */
    private List<Object> extraUsers() {
        return host.entryRows("entryentity").stream().map(row -> row.get("admin_exception_user_id")).collect(Collectors.toList());
    }

    @Test
    void addExtraUsersFromTheUserListAndDeleteSelectedOnes() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_adminorg");
        host.itemClick("toolbarap", "add_user");
        // User 11 is missing from the list because it is already in the entry.
        assertEquals(List.of("list bos_user:", "  1 admin 管理员", "  12 u12 李四", "  13 u13 王五"), messages());
        host.pick(List.of(12L));
        assertEquals(Set.of(11L, 12L), Set.copyOf(extraUsers()));
        // The added ids are cached as JSON strings.
        assertEquals("[\"12\"]", cache("user_add_ids"));

        host.itemClick("toolbarap", "del_user");
        // Deleting with no row selected only gives a tip.
        assertEquals(List.of("tip: 请选择要执行的数据。"), messages());
        // The row index is looked up because the entry's order is not assumed.
        host.selectRows("entryentity", extraUsers().indexOf(11L));
        host.itemClick("toolbarap", "del_user");
        assertEquals(List.of(12L), extraUsers());
        assertEquals("[\"11\"]", cache("user_del_ids"));
        // Current_ExtraUser holds the users that remain.
        assertEquals("[\"12\"]", cache("Current_ExtraUser"));
        // Deleting rows clears the selection.
        host.itemClick("toolbarap", "del_user");
        assertEquals(List.of("tip: 请选择要执行的数据。"), messages());
    }

    @Test
    void saveWritesTheChangesRefreshesTheTreesAndSaysSo() throws Exception {
        openGroup(3);
        host.check("systree", "permitem#P_ADD@perm_user|A_PERM", true);
        host.click("btn_addsys");
        host.selectTab("tabpage_bizunit");
        host.check("orgtree", "103", true);
        host.click("btn_addorg");
        host.check("selectedorgtree", "102", true);
        host.selectTab("tabpage_adminorg");
        host.check("adminorgtree", "102", true);
        host.click("btn_addadminorg");
        host.itemClick("toolbarap", "add_user");
        host.pick(List.of(12L));
        host.selectTab("tabpage_app");
        host.check("selectedapptree", "app#A_GL|C_FI", true);
        host.click("btn_delapp");
        // This discards the tips left from the edits so that only the save's message is checked.
        messages();

        host.itemClick("tbmain", "btn_save");
        assertEquals(List.of("success: 保存成功。"), messages());
        // P_ADD joins the two items group 3 already held.
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW", "A_PERM|perm_user|P_ADD", "A_PERM|perm_user|P_VIEW"),
                rows("SELECT fappid, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = 3"));
        assertEquals(Set.of("102", "103"), rows("SELECT forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = 3"));
        assertEquals(Set.of("102"), rows("SELECT forgid FROM t_perm_admingrouporg WHERE fusergroupid = 3"));
        // Removing A_GL, group 3's only app, leaves no app rows.
        assertEquals(Set.of(), rows("SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = 3"));
        assertEquals(Set.of("11", "12"), rows("SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid = 3"));
        // The save clears dataChanged and reloads the right trees from the database.
        assertNull(cache("dataChanged"));
        assertEquals("同上级管理员范围", texts("selectedapptree"));
        assertEquals("-1[102,103]", shape("selectedorgtree"));
        // The save clears the right tree's checks, so only what is checked after it is removed.
        host.check("selectedorgtree", "103", true);
        host.click("btn_deleteorg");
        assertEquals("-1[102]", shape("selectedorgtree"));
    }

    @Test
    void saveAsksFirstWhenChildGroupsExist() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_bizunit");
        host.check("orgtree", "104", true);
        host.click("btn_addorg");
        host.check("selectedorgtree", "102", true);
        host.click("btn_deleteorg");
        host.itemClick("tbmain", "btn_save");
        // Group 2 has a child group, so saving first asks for confirmation, and answering No
        // writes nothing.
        assertEquals(List.of("confirm: 授权内容调整会影响下级管理员分组管辖范围，确认保存吗？"), messages());
        host.answer(MessageBoxResult.No);
        assertEquals(Set.of("101", "102", "103"), rows("SELECT forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = 2"));

        host.itemClick("tbmain", "btn_save");
        host.answer(MessageBoxResult.Yes);
        assertEquals(List.of("confirm: 授权内容调整会影响下级管理员分组管辖范围，确认保存吗？", "success: 保存成功。"), messages());
        // After Yes, 104 is added and 102 is removed.
        assertEquals(Set.of("101", "103", "104"), rows("SELECT forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = 2"));
        // Child group 3 held 102: what its parent lost, it loses too.
        assertEquals(Set.of(), rows("SELECT forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = 3"));
    }

    @Test
    void anAdminMayViewButNotChangeTheirOwnGroup() throws Exception {
        // User 12 is made an admin of group 2 and signed in. The page opens, but changing the
        // group fails.
        sql("INSERT INTO t_perm_groupadmin VALUES (2, 12)");
        System.setProperty("host.user", "12");
        openGroup(2);
        host.click("btn_addsys");
        assertEquals(List.of("error: 您无权访问该管理员组分组授权信息。"), messages());

        host.selectTab("tabpage_adminorg");
        host.itemClick("toolbarap", "add_user");
        host.pick(List.of(13L));
        host.itemClick("tbmain", "btn_save");
        host.answer(MessageBoxResult.Yes);
        assertTrue(messages().contains("error: 您无权访问该管理员组分组授权信息。"));
        // After Yes, the save also fails and no extra user is written.
        assertEquals(Set.of(), rows("SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid = 2"));
    }

    @Test
    void changesUndoneBeforeSavingChangeNothing() throws Exception {
        // Group 5 holds gl_voucher P_ADD. Each of group 3's changes below is undone before saving,
        // so the net change is nothing.
        sql("INSERT INTO t_perm_admingroup VALUES (5, 'G05', '凭证分组', 3, 4, 1, 1, 1)");
        sql("INSERT INTO t_perm_admingroupfunperm VALUES (5, 'A_GL', 'gl_voucher', 'P_ADD')");
        openGroup(3);
        host.check("systree", "permitem#P_ADD@gl_voucher|A_GL", true);
        host.click("btn_addsys");
        host.check("selectedsystree", "permitem#P_ADD@gl_voucher|A_GL", true);
        host.click("btn_delsys");
        host.selectTab("tabpage_bizunit");
        host.check("selectedorgtree", "102", true);
        host.click("btn_deleteorg");
        host.check("orgtree", "102", true);
        host.click("btn_addorg");
        host.selectTab("tabpage_adminorg");
        host.selectRows("entryentity", 0);
        host.itemClick("toolbarap", "del_user");
        host.itemClick("toolbarap", "add_user");
        host.pick(List.of(11L));
        host.itemClick("tbmain", "btn_save");
        // The confirmation appears because group 3 now has child group 5.
        host.answer(MessageBoxResult.Yes);

        assertTrue(messages().contains("success: 保存成功。"));
        assertEquals(Set.of("A_GL|gl_voucher|P_VIEW", "A_PERM|perm_user|P_VIEW"),
                rows("SELECT fappid, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = 3"));
        // 102 is removed and added back, so it is still stored once.
        assertEquals(Set.of("3|102"), rows("SELECT fusergroupid, forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = 3"));
        assertEquals(Set.of("11"), rows("SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid = 3"));
        // Child group 5 keeps the item that group 3 added and removed again.
        assertEquals(Set.of("A_GL|gl_voucher|P_ADD"),
                rows("SELECT fappid, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = 5"));
    }

    @Test
    void closeAsksWhenThereAreUnsavedChangesAndReleasesTheEditLock() throws Exception {
        openGroup(3);
        host.check("systree", "permitem#P_ADD@perm_user|A_PERM", true);
        host.click("btn_addsys");
        // A pending change makes closing ask first. Cancel keeps the page open and the lock held,
        // while Yes closes the page and releases the lock.
        host.close();
        // The detail names no field: the group set while the page opened is no change.
        assertEquals(List.of("confirm: 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。"), messages());
        host.answer(MessageBoxResult.Cancel);
        assertTrue(host.isOpen());
        assertTrue(MutexHelper.isLocked("perm_admingroup", "modify", "3"));

        host.close();
        host.answer(MessageBoxResult.Yes);
        assertFalse(host.isOpen());
        assertFalse(MutexHelper.isLocked("perm_admingroup", "modify", "3"));

        // With no change, the page closes at once and still releases the lock.
        openGroup(3);
        host.close();
        assertEquals(List.of("closed"), messages());
        assertFalse(MutexHelper.isLocked("perm_admingroup", "modify", "3"));
    }
}
