/*
 * Base for the page tests. Before each test it rebuilds the database from example/demo.sql, clears
 * the permission caches and signs in user 1 through the host.user property. Subclasses call open
 * or openGroup to create a FormHost on perm_admingroupperm and keep it in host. The messages,
 * cache, tree, shape, texts and permItems helpers then read that host, so a test must open a page
 * before using them. The rows helper reads database rows back for comparison.
 */
package kd.bos.permission.formplugin.plugin;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormHost;
import kd.bos.permission.cache.CacheMrg;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;

/** The example data in a fresh database, user 1 signed in, and ways to open the page and read what it shows. */
abstract class PageTestSupport {
    protected FormHost host;

    @BeforeEach
    void setUpData() throws Exception {
        // The reset comes before the script, so rows that one test adds or deletes never reach the
        // next test.
        DB.reset();
        try (Reader reader = Files.newBufferedReader(Path.of("example/demo.sql"))) {
            RunScript.execute(DB.getConnection(), reader);
        }
        // Clearing the caches keeps values loaded from an earlier test's data from being read
        // here.
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
        // Tests that act as another user overwrite this property; it is set back to 1 before each
        // test.
        System.setProperty("host.user", "1");
    }

    static void sql(String statement) {
        DB.execute(DBRoute.base, statement, null);
    }

    /** Each row's columns joined by '|', sorted. */
    static Set<String> rows(String query, Object... params) {
        // Every column is read as a string, and the rows go into a TreeSet. Identical rows
        // therefore collapse into one, and the order is alphabetical.
        return DB.query(DBRoute.base, query, params, rs -> {
            Set<String> rows = new TreeSet<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return rows;
        });
    }

    FormHost open(String... params) throws Exception {
        // Each argument is split at its first '=', so a value may itself contain '='. An argument
        // with no '=' makes substring throw, and a repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (String param : params) {
            map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        host = FormHost.open("perm_admingroupperm", map);
        return host;
    }

    /** Opens a group in EDIT status with its parent and level as the admin group list passes them. */
    FormHost openGroup(long groupId) throws Exception {
        // A group id with no row makes next() throw. For group 3 the row "2|3" becomes
        // adminGroupParentId=2 and level=3; a null parent would be passed as the text "null".
        String[] group = rows("SELECT fparentid, flevel FROM t_perm_admingroup WHERE fid = ?", groupId).iterator()
                .next().split("\\|");
        return open("adminGroupId=" + groupId, "adminGroupParentId=" + group[0], "level=" + group[1], "status=EDIT");
    }

    List<String> messages() {
        // Tests also call this only to discard earlier messages, so later assertions see only the
        // messages produced after it.
        return host.getView().takeMessages();
    }

    String cache(String key) {
        return host.getView().getPageCache().get(key);
    }

    TreeView tree(String key) {
        return host.getView().getControl(key);
    }

    /** The tree's nodes by id, children in brackets: "-1[101[102,103]]". */
    String shape(String key) {
        return tree(key).getRoots().stream().map(PageTestSupport::shape).collect(Collectors.joining(","));
    }

    private static String shape(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        // A node with null or empty children prints its id alone, as in "-1[101[102,103]]".
        return node.getId() + (children == null || children.isEmpty() ? ""
                : children.stream().map(PageTestSupport::shape).collect(Collectors.joining(",", "[", "]")));
    }

    /** The tree's nodes by text, children in brackets. */
    String texts(String key) {
        return tree(key).getRoots().stream().map(PageTestSupport::texts).collect(Collectors.joining(","));
    }

    private static String texts(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        return node.getText() + (children == null || children.isEmpty() ? ""
                : children.stream().map(PageTestSupport::texts).collect(Collectors.joining(",", "[", "]")));
    }

    /** The permission items of a system tree as "app|entity|item". */
    Set<String> permItems(String key) {
        Set<String> items = new TreeSet<>();
        tree(key).getRoots().forEach(root -> collect(root, items));
        return items;
    }

    private static void collect(TreeNode node, Set<String> items) {
        String id = node.getId();
        // Ids have the form "permitem#<item>@<entity>|<app>", and 9 is the length of "permitem#".
        // For example, "permitem#P_ADD@perm_user|A_PERM" becomes "A_PERM|perm_user|P_ADD".
        if (id.startsWith("permitem#")) {
            items.add(id.substring(id.lastIndexOf('|') + 1) + "|" + id.substring(id.indexOf('@') + 1, id.lastIndexOf('|'))
                    + "|" + id.substring(9, id.indexOf('@')));
        }
        // The method recurses into every node, so items are found at any depth.
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, items));
        }
    }
}
