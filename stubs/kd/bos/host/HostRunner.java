/*
 * The start: stands in for the host program a user works in. It sets up the database from its
 * settings (the schema, then the SQL data files named as arguments), then reads user actions from
 * standard input, one a line, and prints what the page shows after each. Settings (system
 * properties): host.db.url, host.user (the signed-in user's id), host.lang, host.form (the page).
 * Actions: open key=value..., tab, expand, check, uncheck, search, click, item, set, select,
 * answer, pick, close, show, and invoke (a client's call of a public method of the plugin); see the
 * README.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.MutexHelper;
import org.h2.tools.RunScript;

public class HostRunner {
    private FormHost host;

    public static void main(String[] args) throws Exception {
        DB.reset();
        for (String file : args) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                RunScript.execute(DB.getConnection(), reader);
            }
        }
        HostRunner runner = new HostRunner();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                runner.act(line.trim().split("\\s+"));
            }
        }
    }

    private void act(String[] words) {
        try {
            if ("open".equals(words[0])) {
                Map<String, String> params = new LinkedHashMap<>();
                for (String word : Arrays.copyOfRange(words, 1, words.length)) {
                    params.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
                }
                host = FormHost.open(System.getProperty("host.form", "perm_admingroupperm"), params);
            } else if (host == null || !host.isOpen()) {
                System.out.println("no page is open");
                return;
            } else {
                perform(words);
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        host.getView().takeMessages().forEach(System.out::println);
        if (host.isOpen() && host.getView().getLoadingText() != null) {
            System.out.println("loading: " + host.getView().getLoadingText());
        }
    }

    private void perform(String[] words) {
        String arg = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "tab":
                host.selectTab(arg);
                break;
            case "expand":
                host.expand(arg, words[2]);
                break;
            case "check":
            case "uncheck":
                host.check(arg, words[2], "check".equals(words[0]));
                break;
            case "search":
                host.search(arg, words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)) : "");
                break;
            case "click":
                host.click(arg);
                break;
            case "item":
                host.itemClick(arg, words[2]);
                break;
            case "set":
                host.setValue(arg, words[2]);
                break;
            case "select":
                host.selectRows(arg, Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "answer":
                host.answer(MessageBoxResult.valueOf(arg));
                break;
            case "pick":
                List<Long> ids = new ArrayList<>();
                Arrays.stream(words, 1, words.length).forEach(id -> ids.add(Long.valueOf(id)));
                host.pick(ids);
                break;
            case "close":
                host.close();
                host.getView().takeMessages().forEach(System.out::println);
                String groupId = (String) host.getView().getFormShowParameter().getCustomParam("adminGroupId");
                System.out.println("edit lock: " + (MutexHelper.isLocked("perm_admingroup", "modify", groupId) ? "held" : "free"));
                break;
            case "invoke":
                System.out.println(host.invoke(arg, Arrays.copyOfRange(words, 2, words.length)));
                break;
            case "show":
                show(arg);
                break;
            default:
                System.out.println("unknown action: " + words[0]);
        }
    }

    private void show(String key) {
        Control control = host.getView().getControl(key);
        if (control instanceof TreeView) {
            TreeView tv = (TreeView) control;
            System.out.println(key + ":");
            tv.getRoots().forEach(node -> print(tv, node, "  "));
        } else {
            System.out.println(key + ":");
            for (int i = 0; i < host.entryRows(key).size(); i++) {
                DynamicObject user = (DynamicObject) host.entryRows(key).get(i).get("admin_exception_user");
                System.out.println("  row " + i + ": " + user.get("id") + " " + user.get("number") + " " + user.get("name"));
            }
        }
    }

    private static void print(TreeView tv, TreeNode node, String indent) {
        boolean unloaded = node.getChildren() != null && node.getChildren().isEmpty();
        System.out.println(indent + (tv.isChecked(node.getId()) ? "[x] " : "[ ] ") + node.getText() + "  #" + node.getId()
                + (unloaded ? "  (+)" : ""));
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> print(tv, child, indent + "  "));
        }
    }
}
