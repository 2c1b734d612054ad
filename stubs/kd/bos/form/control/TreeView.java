/*
 * Stand-in for the platform's tree control: the nodes on screen, the ids the client has checked,
 * the node queries the plugin asks the client to send next, and the query and check listeners of
 * the current request.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checkedIds = new LinkedHashSet<>();
    private final List<String> pendingQueries = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private boolean checkDescendants;

    public TreeView(String key) {
        super(key);
    }

    public void deleteAllNodes() {
        roots.clear();
        checkedIds.clear();
    }

    /** Adds a root node; node ids are unique, so a root with the same id is replaced. */
    public void addNode(TreeNode node) {
        roots.removeIf(root -> root.getId().equals(node.getId()));
        roots.add(node);
    }

    /** Adds nodes under their parents on screen (a lazily loaded level). */
    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            TreeNode parent = findNode(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(node -> checkedIds.add(node.getId()));
    }

    public void uncheckNodes(List<String> nodeIds) {
        checkedIds.removeAll(nodeIds);
    }

    public void expand(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checkedIds));
    }

    /** Asks the client to query this node's children: the host sends the query as the next request. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        pendingQueries.add(nodeId);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeQueryListener> getQueryListeners() {
        return queryListeners;
    }

    public List<TreeNodeCheckListener> getCheckListeners() {
        return checkListeners;
    }

    public List<String> takePendingQueries() {
        List<String> taken = new ArrayList<>(pendingQueries);
        pendingQueries.clear();
        return taken;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the client checks and unchecks a node's descendants on screen with it (set by the page definition). */
    public void setCheckDescendants(boolean checkDescendants) {
        this.checkDescendants = checkDescendants;
    }

    /** The client's own check or uncheck of a node, before it tells the plugin. */
    public void setChecked(String nodeId, boolean checked) {
        if (checked) {
            checkedIds.add(nodeId);
        } else {
            checkedIds.remove(nodeId);
        }
        TreeNode node = findNode(nodeId);
        if (checkDescendants && node != null && node.getChildren() != null) {
            node.getChildren().forEach(child -> setChecked(child.getId(), checked));
        }
    }

    public boolean isChecked(String nodeId) {
        return checkedIds.contains(nodeId);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        queryListeners.clear();
        checkListeners.clear();
    }
}
