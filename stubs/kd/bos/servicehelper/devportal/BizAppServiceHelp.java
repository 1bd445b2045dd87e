// Stand-in for the platform's app service: the tree of clouds and their apps, from the bos_devportal_bizcloud
// rows and the bos_devportal_bizapp rows under the cloud of their "bizcloud" reference.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

public class BizAppServiceHelp {
    /**
     * The root "/biz" with a node per cloud and under it a node per app (every cloud with a list of
     * children, maybe empty); a node's text is the row's "name", its data "cloud" or "app". Only the
     * type "app" is asked for; the other arguments are not read.
     */
    public static Object getSubsysTree(Object arg1, Object arg2, Object arg3, String type, boolean b1, boolean b2, boolean b3) {
        TreeNode root = new TreeNode("", "/biz", "");
        root.setChildren(new ArrayList<>());
        for (DynamicObject cloud : Store.get().load("bos_devportal_bizcloud", null)) {
            TreeNode cloudNode = node(root.getId(), cloud, "cloud");
            cloudNode.setChildren(new ArrayList<>());
            Store.get().load("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloud.getPkValue()).toArray())
                    .forEach(app -> cloudNode.addChild(node(cloudNode.getId(), app, "app")));
            root.addChild(cloudNode);
        }
        return root;
    }

    private static TreeNode node(String parentId, DynamicObject row, String data) {
        TreeNode node = new TreeNode(parentId, row.getString("id"), row.getLocaleString("name").getLocaleValue());
        node.setData(data);
        return node;
    }
}
