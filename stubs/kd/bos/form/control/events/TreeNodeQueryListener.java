// Stand-in for the platform's listener of a tree node's children being asked for (the node is expanded).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
