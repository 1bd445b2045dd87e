// Stand-in for the platform's tree control: its nodes, checked, focused and expanded node ids. The user
// checks a node with its subtree and unchecks a node with its subtree and its ancestors; a node added
// with a parent in the tree goes under it, in place of a child with the same id.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Nodes are held as root TreeNodes, and find searches each root in order at unlimited depth and
 * takes the first match, so duplicate ids resolve to the earliest one. Checked and expanded ids
 * keep insertion order. checkNodes and uncheckNodes change only the listed ids, not subtrees or
 * ancestors, so checked may hold ids that are not in the tree; getCheckedNodes skips those.
 */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focused;
    private final List<TreeNodeClickListener> clickListeners = listeners();
    private final List<TreeNodeCheckListener> checkListeners = listeners();
    private final List<TreeNodeQueryListener> queryListeners = listeners();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        // A node whose parent id is not found in the tree becomes a new root.
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        if (parent == null) {
            nodes.add(node);
            return;
        }
        if (parent.getChildren() != null) {
            parent.getChildren().removeIf(child -> Objects.equals(child.getId(), node.getId()));
        }
        parent.addChild(node);
    }

    /** The node is clicked: its click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }

    /** The node's children are asked for: its query listeners are told. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(event));
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        expanded.clear();
        focused = null;
    }

    public void focusNode(TreeNode node) {
        focused = node.getId();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(node -> checked.add(node.getId()));
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(checked::remove);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree's state as the user left it; the lists are copies. */
    public class TreeState {
        public String getFocusNodeId() {
            return focused;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** Each checked node as "id", "text", "parentid" and "isParent" (whether it has children). */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = find(id);
                if (node != null) {
                    boolean parent = node.getChildren() != null && !node.getChildren().isEmpty();
                    list.add(new HashMap<>(Map.of("id", id, "text", String.valueOf(node.getText()),
                            "parentid", String.valueOf(node.getParentid()), "isParent", parent)));
                }
            }
            return list;
        }
    }

    /** User actions: "click", "check", "uncheck" or "expand" (asks for its children) a node by id. */
    @Override
    public void act(String verb, String nodeId) {
        if ("expand".equals(verb)) {
            expand(nodeId);
            TreeNode node = find(nodeId);
            // An id that is not in the tree still reaches the query listeners, with an empty
            // parent id.
            queryTreeNodeChildren(node == null ? "" : node.getParentid(), nodeId);
            return;
        }
        if (!List.of("click", "check", "uncheck").contains(verb)) {
            super.act(verb, nodeId);
            return;
        }
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        if ("click".equals(verb)) {
            focused = nodeId;
            treeNodeClick(node.getParentid(), nodeId);
            return;
        }
        if ("check".equals(verb)) {
            subtree(node, checked::add);
        } else {
            subtree(node, checked::remove);
            // With roots A{B{C}}, unchecking B removes B and C, then path collects A, which is
            // unchecked too.
            List<TreeNode> ancestors = new ArrayList<>();
            nodes.forEach(root -> path(root, nodeId, ancestors));
            ancestors.forEach(ancestor -> checked.remove(ancestor.getId()));
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }

    private TreeNode find(String id) {
        return nodes.stream().map(root -> root.getTreeNode(id, Integer.MAX_VALUE)).filter(n -> n != null).findFirst().orElse(null);
    }

    /** Whether the node with the id is node or under it; adds its ancestors to ancestors. */
    private static boolean path(TreeNode node, String id, List<TreeNode> ancestors) {
        if (id.equals(node.getId())) {
            return true;
        }
        if (node.getChildren() != null && node.getChildren().stream().anyMatch(child -> path(child, id, ancestors))) {
            ancestors.add(node);
            return true;
        }
        return false;
    }

    private static void subtree(TreeNode node, Consumer<String> action) {
        action.accept(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> subtree(child, action));
        }
    }

    @Override
    public String describe() {
        String text = nodes.stream().map(TreeView::outline).collect(Collectors.joining(", "))
                + " checked " + checked + (focused == null ? "" : " focused " + focused)
                + (expanded.isEmpty() ? "" : " expanded " + expanded);
        return (super.describe() + " " + text).trim();
    }

    private static String outline(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        return node.getId() + " " + node.getText() + (children == null || children.isEmpty() ? ""
                : " {" + children.stream().map(TreeView::outline).collect(Collectors.joining(", ")) + "}");
    }
}
