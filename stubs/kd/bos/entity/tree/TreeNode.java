// Stand-in for the platform's tree node: a bean (for the JSON round trip) with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Children stays null until the first add. getTreeNode checks this node first and then each child
 * in order, depth-first, passing maxDepth minus one, so a maxDepth of 0 matches only this node and
 * 1 also reaches the direct children.
 */
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private String type;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this(parentId, id, text, false);
    }

    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The live list of children, or null when the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        addChildren(List.of(child));
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** This node or a descendant at most maxDepth levels down with the id, or null. */
    public TreeNode getTreeNode(String nodeId, int maxDepth) {
        if (nodeId.equals(id)) {
            return this;
        }
        for (int i = 0; maxDepth > 0 && children != null && i < children.size(); i++) {
            TreeNode node = children.get(i).getTreeNode(nodeId, maxDepth - 1);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
