/* Stand-in for the platform's listener of a tree's node queries (a node's children are asked for). */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
