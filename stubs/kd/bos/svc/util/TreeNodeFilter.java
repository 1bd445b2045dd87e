// Stand-in for the platform's filter of cloud and app tree nodes: drops the clouds and apps that are
// disabled (ManageServiceHelper).
package kd.bos.svc.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public class TreeNodeFilter {
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> nodes) {
        return without(nodes, ManageServiceHelper.getDisabledCloudIds());
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        return without(nodes, ManageServiceHelper.getDisabledAppIds());
    }

    /** A new mutable list of the nodes whose ids are not in the set. */
    private static List<TreeNode> without(List<TreeNode> nodes, Set<String> ids) {
        return nodes.stream().filter(n -> !ids.contains(n.getId())).collect(Collectors.toList());
    }
}
