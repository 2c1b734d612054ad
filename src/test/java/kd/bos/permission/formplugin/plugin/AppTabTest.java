/*
 * Tests for the apps tab of the admin group page. Each test opens a seeded group through
 * openGroup, switches to tabpage_app, drives the trees through host, and compares their shapes,
 * texts and page cache entries. The left tree "apptree" offers the apps the group may be given,
 * and the right tree "selectedapptree" shows the apps it holds. Below the "-1" root, node ids are
 * "cloud#<cloud>" and "app#<app>|<cloud>". Pending changes are kept in the cache keys app_add_ids
 * and app_del_ids as "cloud|app" strings.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The apps tab. */
class AppTabTest extends PageTestSupport {
    /**
     * The cloud node id expected first in group 3's left tree; the A_PERM app node carries the
     * text after "cloud#" as its cloud part.
     */
    private static final String SYS = "cloud#83bfebc800000bac";

    @Test
    void assignableAppsOfALevelThreeGroupAreItsParentsByCloud() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_app");
        // A level three group is offered only what its parent holds, grouped under each app's
        // cloud.
        assertEquals("-1[" + SYS + "[app#A_PERM|83bfebc800000bac],cloud#C_FI[app#A_GL|C_FI,app#A_AP|C_FI]]", shape("apptree"));
        assertEquals("待选应用[系统服务云[权限管理],财务云[总账,应付]]", texts("apptree"));
        // The right tree holds only A_GL, the one app group 3 already has.
        assertEquals("-1[cloud#C_FI[app#A_GL|C_FI]]", shape("selectedapptree"));
    }

    @Test
    void levelTwoIsOfferedEveryDeployedAppButDisabledAndHrOnlyOnes() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_app");
        // The extension app A_GLX stands as its original A_GL; A_OLD is disabled; A_HRPI is HR-only.
        assertEquals("待选应用[系统服务云[权限管理,组织管理],基础服务云[基础资料],财务云[总账,应付]]", texts("apptree"));
        assertEquals("已选应用[系统服务云[权限管理],财务云[总账,应付]]", texts("selectedapptree"));

        // Opening another group replaces host, so every later assert reads group 4's page. Its
        // list adds the HR cloud, and its right tree is a single placeholder root.
        openGroup(4);
        host.selectTab("tabpage_app");
        assertEquals("待选应用[系统服务云[权限管理,组织管理],基础服务云[基础资料],财务云[总账,应付],人力云[人员信息]]",
                texts("apptree"));
        assertEquals("同上级管理员范围", texts("selectedapptree"));
    }

    @Test
    void blacklistedAppsAndCloudsAreLeftOut() throws Exception {
        // Compared with level four's full list, these four rows remove 组织管理, the whole 基础服务云 and
        // 人力云 clouds, and 应付.
        sql("INSERT INTO t_perm_blacklist VALUES ('runmodeapp', 'A_AP'), ('stdcloud', '0QLCSO6KKZC9'), ('stdapp', 'A_ORG'),"
                + " ('disabledcloud', 'C_HR')");
        openGroup(4);
        host.selectTab("tabpage_app");
        assertEquals("待选应用[系统服务云[权限管理],财务云[总账]]", texts("apptree"));
    }

    @Test
    void addAndRemoveApps() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_app");
        // Clicking add with nothing checked only gives a tip.
        host.click("btn_addapp");
        assertEquals(List.of("tip: 请先选择“待选应用”节点。"), messages());

        // Checking a cloud checks its apps with it, as the client does.
        host.check("apptree", "cloud#C_FI", true);
        host.click("btn_addapp");
        assertEquals("-1[cloud#C_FI[app#A_GL|C_FI,app#A_AP|C_FI]]", shape("selectedapptree"));
        // A_GL is recorded although group 3 already held it, so the add ids list every app moved
        // rather than only new ones.
        assertEquals("[\"C_FI|A_GL\",\"C_FI|A_AP\"]", cache("app_add_ids"));

        host.check("selectedapptree", "app#A_GL|C_FI", true);
        host.click("btn_delapp");
        assertEquals("-1[cloud#C_FI[app#A_AP|C_FI]]", shape("selectedapptree"));
        // Removing A_GL records it as "C_FI|A_GL" in the delete ids.
        assertEquals("[\"C_FI|A_GL\"]", cache("app_del_ids"));

        // With every app removed, the right search finds none.
        host.check("selectedapptree", "-1", true);
        host.click("btn_delapp");
        host.search("apprightsearch", "应付");
        // Searching an emptied right tree still leaves only the placeholder root.
        assertEquals("同上级管理员范围", texts("selectedapptree"));
    }

    @Test
    void searchTheAppTreesAndClearTheSearch() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_app");
        host.search("appleftsearch", "应付");
        assertEquals("-1[cloud#C_FI[app#A_AP|C_FI]]", shape("apptree"));
        // An empty keyword restores the full left tree.
        host.search("appleftsearch", "");
        assertEquals("待选应用[系统服务云[权限管理,组织管理],基础服务云[基础资料],财务云[总账,应付]]", texts("apptree"));
        host.search("apprightsearch", "权限");
        assertEquals("已选应用[系统服务云[权限管理]]", texts("selectedapptree"));
        host.search("apprightsearch", "");
        assertEquals("已选应用[系统服务云[权限管理],财务云[总账,应付]]", texts("selectedapptree"));

        // For the top group (group 1), the right tree shows the "same as the left" placeholder
        // instead of app nodes.
        openGroup(1);
        host.selectTab("tabpage_app");
        host.search("apprightsearch", "");
        assertEquals("顶级管理员范围与左侧一致", texts("selectedapptree"));
    }
}
