/*
 * Tests the business units tab (orgtree, selectedorgtree), the administrative orgs tab
 * (adminorgtree, selectedadminorgtree) and the page's getOrgChildrenTreeData method. Node ids are
 * org ids under the "-1" root, and left trees load children lazily. The page cache holds the
 * checked left ids (orgTreeLeftNodeIds), the loaded left tree (orgTreeLeftRoot), search flags and
 * pending add and delete ids as JSON. The cachedIds and checked helpers turn these into sorted
 * sets, so the comparisons do not depend on order.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import org.junit.jupiter.api.Test;

/** The business units and administrative orgs tabs. */
class OrgTabsTest extends PageTestSupport {

    /**
     * A missing key gives the empty set, so this cannot tell an absent key from an empty one.
     * Tests that need that difference call assertNull on cache directly.
     */
    private Set<String> cachedIds(String key) {
        String json = cache(key);
        return json == null ? Set.of() : new TreeSet<String>(SerializationUtils.fromJsonString(json, Set.class));
    }

    /**
     * The ids that the tree state marks as checked, copied into a sorted set.
     */
    private Set<String> checked(String treeKey) {
        return new TreeSet<>(tree(treeKey).getTreeState().getCheckedNodeIds());
    }

    @Test
    void businessUnitTreesOfALevelThreeGroupComeFromItsParentsRange() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_bizunit");
        // The first org's children are queried and shown at once.
        assertEquals("-1[101[102,103]]", shape("orgtree"));
        assertEquals("待选业务单元[(01) 华东公司[(0101) 上海分公司,(0102) 杭州分公司]]", texts("orgtree"));
        // Group 3 already holds 102.
        assertEquals("-1[102]", shape("selectedorgtree"));
    }

    @Test
    void levelTwoIsOfferedTheWholeViewWithoutFrozenOrgs() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_bizunit");
        // Level two starts from root org 100, showing only its direct children until a node is
        // expanded.
        assertEquals("-1[100[101,104]]", shape("orgtree"));
        // The key begins with the same 15 that is passed as the view argument to
        // getOrgChildrenTreeData and written into the t_org_structure rows.
        assertEquals("true", cache("15_super"));
        // The assigned orgs 101, 102 and 103 nest under 101 by long number.
        assertEquals("-1[101[102,103]]", shape("selectedorgtree"));
        // The assigned orgs produce no message.
        assertEquals(List.of(), messages());
    }

    @Test
    void leftRangeComesFromTheNearestAncestorThatHasOne() throws Exception {
        // Group 5 is added and group 3's units are deleted. The expected tree equals group 3's own
        // earlier left tree, so the range comes from a higher ancestor.
        sql("INSERT INTO t_perm_admingroup VALUES (5, 'G05', '财务小组', 3, 4, 1, 1, 1)");
        sql("DELETE FROM t_perm_admingroupbizunit WHERE fusergroupid = 3");
        openGroup(5);
        host.selectTab("tabpage_bizunit");
        assertEquals("-1[101[102,103]]", shape("orgtree"));
    }

    @Test
    void singleOrgModeHidesTheBusinessUnitsTab() throws Exception {
        // With the singleorg parameter set to '1', hiding the tab is the only message.
        sql("UPDATE t_perm_param SET fvalue = '1' WHERE fkey = 'singleorg'");
        openGroup(3);
        assertEquals(List.of("hidden: tabpage_bizunit"), messages());
    }

    @Test
    void administrativeOrgTreesAndTheExtraUsers() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_adminorg");
        // Group 3's admin org source holds 101 and its child 102.
        assertEquals("-1[101[102]]", shape("adminorgtree"));
        assertEquals("同上级管理员范围", tree("selectedadminorgtree").getRoots().get(0).getText());
        // The extra users entry starts with user 11.
        assertEquals(List.of(11L), host.entryRows("entryentity").stream()
                .map(row -> row.get("admin_exception_user_id")).collect(Collectors.toList()));
    }

    @Test
    void expandAnOrgNode() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_bizunit");
        // Expanding 104 loads its child 105 into the tree and into the cached left root JSON.
        host.expand("orgtree", "104");
        assertEquals("-1[100[101,104[105]]]", shape("orgtree"));
        assertTrue(cache("orgTreeLeftRoot").contains("\"105\""));
    }

    @Test
    void checkAndUncheckWithAndWithoutIncludeSub() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_bizunit");
        // Without include-sub, only the clicked node enters the cache.
        host.check("orgtree", "101", true);
        assertEquals(Set.of("101"), cachedIds("orgTreeLeftNodeIds"));
        host.check("orgtree", "101", false);

        // With bizleftincludesub true, checking 101 also checks 102 and 103 in both the cache and
        // the tree state, and unchecking it clears all three.
        host.setValue("bizleftincludesub", "true");
        host.check("orgtree", "101", true);
        assertEquals(Set.of("101", "102", "103"), cachedIds("orgTreeLeftNodeIds"));
        assertEquals(Set.of("101", "102", "103"), checked("orgtree"));
        host.check("orgtree", "101", false);
        assertEquals(Set.of(), cachedIds("orgTreeLeftNodeIds"));
        assertEquals(Set.of(), checked("orgtree"));
    }

    @Test
    void checkAtTheRootTakesTheWholeSource() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_bizunit");
        // Checking the root caches every org in the source, including 102, 103 and 105, which are
        // not loaded yet. The tree state marks only the loaded nodes.
        host.check("orgtree", "-1", true);
        assertEquals(Set.of("100", "101", "102", "103", "104", "105"), cachedIds("orgTreeLeftNodeIds"));
        assertEquals(Set.of("-1", "100", "101", "104"), checked("orgtree"));
        host.check("orgtree", "-1", false);
        // Unchecking the root removes the key entirely rather than leaving an empty set.
        assertNull(cache("orgTreeLeftNodeIds"));
        assertEquals(Set.of(), checked("orgtree"));
    }

    @Test
    void includeSubInSearchModeTakesOnlyTheNodesShown() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_bizunit");
        host.setValue("bizleftincludesub", "true");
        // The search shows 101 alone, so include-sub adds none of its hidden children.
        host.search("bizleftsearch", "华东");
        assertEquals("-1[101]", shape("orgtree"));
        host.check("orgtree", "101", true);
        assertEquals(Set.of("101"), cachedIds("orgTreeLeftNodeIds"));
    }

    @Test
    void searchTheOrgTreesNestingMatchesUnderTheirNearestMatchedAncestor() throws Exception {
        openGroup(2);
        host.selectTab("tabpage_bizunit");
        // "公司" matches 101 to 105 but not 100, so 101 and 104 become top nodes holding their
        // matched children. "分公司" matches only leaves, which sit flat under the root.
        host.search("bizleftsearch", "公司");
        assertEquals("-1[101[102,103],104[105]]", shape("orgtree"));
        host.search("bizleftsearch", "分公司");
        assertEquals("-1[102,103,105]", shape("orgtree"));
        host.search("bizleftsearch", "");
        assertEquals("-1[100[101,104]]", shape("orgtree"));
        // Clearing the search brings back the lazy tree and removes the orgtree_search flag.
        assertNull(cache("orgtree_search"));

        // "0102" is the number of 杭州分公司 (103), so the right search matches numbers as well as
        // names.
        host.search("bizrightsearch", "0102");
        assertEquals("-1[103]", shape("selectedorgtree"));
        host.search("bizrightsearch", "");
        assertEquals("-1[101[102,103]]", shape("selectedorgtree"));

        host.selectTab("tabpage_adminorg");
        host.search("adminleftsearch", "华南");
        assertEquals("-1[104]", shape("adminorgtree"));
        host.search("adminleftsearch", "");
        assertEquals("-1[100[101,104]]", shape("adminorgtree"));
        host.search("adminrightsearch", "上海");
        assertEquals("-1[102]", shape("selectedadminorgtree"));
        host.search("adminrightsearch", "");
        assertEquals("-1[101[102]]", shape("selectedadminorgtree"));
    }

    @Test
    void searchesOfMoreThanAThousandOrgsAskForABetterKeyword() throws Exception {
        // These statements add 1001 orgs named 门店1 to 门店1001 under 101 in view 15 and give them to
        // group 2, so group 3's left source contains them.
        sql("INSERT INTO t_org_org SELECT 1000 + x, 'N' || x, '1', '0' FROM SYSTEM_RANGE(1, 1001)");
        sql("INSERT INTO t_org_org_l SELECT 1000 + x, 'zh_CN', '门店' || x FROM SYSTEM_RANGE(1, 1001)");
        sql("INSERT INTO t_org_structure SELECT 1000 + x, 15, 101, 'Root!01!N' || x, '1', '0' FROM SYSTEM_RANGE(1, 1001)");
        sql("INSERT INTO t_perm_admingroupbizunit SELECT 2, 1000 + x FROM SYSTEM_RANGE(1, 1001)");
        openGroup(3);
        host.selectTab("tabpage_bizunit");
        host.search("bizleftsearch", "门店");
        // 1001 matches exceed the limit, so only a tip is shown and no search flag is set.
        assertEquals(List.of("tip: 查询数据大于1000条，请完善搜索关键字。"), messages());
        assertNull(cache("orgtree_search"));

        // Deleting one name leaves exactly 1000 matches, which is allowed, so the limit applies
        // only to more than 1000.
        sql("DELETE FROM t_org_org_l WHERE fid = 2001");
        host.search("bizleftsearch", "门店");
        assertEquals(List.of(), messages());
        assertEquals("true", cache("orgtree_search"));
    }

    @Test
    void addAndRemoveBusinessUnits() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_bizunit");
        // Clicking add with nothing checked gives a tip.
        host.click("btn_addorg");
        assertEquals(List.of("tip: 请先选择“待选业务单元”节点。"), messages());

        host.check("orgtree", "103", true);
        host.click("btn_addorg");
        // 102 and 103 appear flat because their parent 101 is not held. The add also clears the
        // left tree's checks.
        assertEquals("-1[102,103]", shape("selectedorgtree"));
        assertEquals(Set.of("103"), cachedIds("biz_add_ids"));
        assertEquals(Set.of(), checked("orgtree"));

        host.check("selectedorgtree", "102", true);
        host.click("btn_deleteorg");
        assertEquals("-1[103]", shape("selectedorgtree"));
        assertEquals(Set.of("102"), cachedIds("biz_del_ids"));
        // A removal records its id in biz_del_ids and sets biz_change.
        assertEquals("true", cache("biz_change"));
    }

    @Test
    void addAndRemoveAdministrativeOrgs() throws Exception {
        openGroup(3);
        host.selectTab("tabpage_adminorg");
        host.check("adminorgtree", "101", true);
        host.click("btn_addadminorg");
        assertEquals("-1[101]", shape("selectedadminorgtree"));
        assertEquals(Set.of("101"), cachedIds("admin_add_ids"));

        host.check("selectedadminorgtree", "101", true);
        host.click("btn_deleteadminorg");
        assertEquals("同上级管理员范围", tree("selectedadminorgtree").getRoots().get(0).getText());
        // Removing an org added in the same session takes it out of the add ids and also records
        // it in the delete ids.
        assertEquals(Set.of(), cachedIds("admin_add_ids"));
        assertEquals(Set.of("101"), cachedIds("admin_del_ids"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void orgChildrenTreeDataOfAGroup() throws Exception {
        openGroup(2);
        // With the bizunit tab not yet selected, the call with org 100, "2" and view 15 returns
        // the orgs group 2 holds under 100.
        List<Map<String, String>> children = (List<Map<String, String>>) host.invoke("getOrgChildrenTreeData", "100", "2", "15");
        assertEquals(List.of("101", "102", "103"), children.stream().map(row -> row.get("id")).collect(Collectors.toList()));
        // Each row's long number shows the structure's '!' separators as spaces.
        assertEquals(Map.of("id", "102", "name", "上海分公司", "parentid", "101", "isleaf", "1", "longnumber", "Root 01 0101"),
                children.get(1));

        host.selectTab("tabpage_bizunit");
        // After the tab is selected, the same call returns every descendant, 101 to 105.
        children = (List<Map<String, String>>) host.invoke("getOrgChildrenTreeData", "100", "2", "15");
        assertEquals(List.of("101", "102", "103", "104", "105"), children.stream().map(row -> row.get("id")).collect(Collectors.toList()));
        // With "0" as the second argument the result is an empty list, and for org 103 with "01"
        // it is null.
        assertEquals(List.of(), host.invoke("getOrgChildrenTreeData", "100", "0", "15"));
        assertNull(host.invoke("getOrgChildrenTreeData", "103", "2", "01"));
    }
}
