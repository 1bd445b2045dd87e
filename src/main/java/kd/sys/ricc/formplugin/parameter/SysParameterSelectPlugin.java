/*
 * Lets the user pick parameter fields from a tree built out of another form's layout metadata, and
 * returns the choice to the calling form. When the page is created, buildAllTree turns the layout
 * items into flat nodes, getChildren links them by parent id under the form root, and
 * removeEmptyNodes prunes leaf nodes that are not fields. The nodes named in the selectedFields
 * parameter are then pre-checked and the tree is cached as JSON under "tree". Later check, remove
 * and OK events read that cache to learn each checked node's type, because only nodes of type
 * entitymeta count as selected fields.
 */
package kd.sys.ricc.formplugin.parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 参数选择插件
 */
public class SysParameterSelectPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, F7SelectedListRemoveListener {
    private static final String TREE_KEY = "treeviewap";

    private static final String F7LIST = "f7selectedlistap";

    private static final String BTN_OK = "btnok";
    /**
     * Serves as the custom parameter name for the initial selection, as a page cache key and as
     * the key in the data returned to the parent.
     */
    private static final String SELECTED_FIELDS = "selectedFields";

    /**
     * Node type given to nodes built from field layout items; the type is the only thing that
     * marks a node as selectable.
     */
    private static final String ENTITY_META = "entitymeta";




    /**
     * The selected-list control is registered for both single remove and remove-all, so
     * RemoveClick handles both.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.addTreeNodeCheckListener(this);
        F7SelectedList f7SelectedList = this.getView().getControl(F7LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String paramId = (String) getView().getFormShowParameter().getCustomParam("paramFormId");
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam(SELECTED_FIELDS);
        String sysShowPanel = (String) getView().getFormShowParameter().getCustomParam("sysShowPanel");
        if (fieldStr == null) {
            fieldStr = "";
        }
        // An empty or absent value splits into one empty element.
        String[] fields = fieldStr.split(",");
        List<TreeNode> nodes = buildAllTree(paramId, sysShowPanel);
        // The first node in the list becomes the root; buildAllTree adds the root node when it
        // meets the FormAp item, so it is first when that item comes first in the layout's item
        // order.
        TreeNode root = nodes.remove(0);
        root.setChildren(getChildren(root.getId(), nodes));
        // Pruning has to come before addNode so that the control and the cached JSON show the same
        // tree.
        removeEmptyNodes(root);
        TreeView treeView = this.getControl(TREE_KEY);
        treeView.addNode(root);
        setCheckedNodes(fields, treeView, root);
        // The cached tree is what later events deserialize to tell field nodes from panel nodes.
        this.getPageCache().put("tree", SerializationUtils.toJsonString(root));
    }

    /**
     * 设置选中
     */
    private void setCheckedNodes(String[] fields, TreeView treeView, TreeNode root) {
        List<TreeNode> checkedNodes = new ArrayList<>();
        if (fields.length > 0) {
            for (String field : fields) {
                TreeNode node = root.getTreeNode(field, 16);
                if (node != null) {
                    checkedNodes.add(node);
                }
            }
        }
        F7SelectedList f7 = this.getControl(F7LIST);
        // Every matching node is checked in the tree, but only field nodes are listed in the
        // selected list and cached below.
        treeView.checkNodes(checkedNodes);
        checkedNodes.removeIf(node -> !node.getType().equals(ENTITY_META));
        List<ValueTextItem> items = checkedNodes.stream().map(node -> new ValueTextItem(node.getId(), node.getText())).collect(Collectors.toList());
        f7.addItems(items);
        this.getPageCache().put(SELECTED_FIELDS,SerializationUtils.toJsonString(items));
    }


    /**
     * 构建所有树
     * 遍历所有控件项,根据控制项的id生成树节点列表
     * @param paramId 参数表单编码
     * @param sysShowPanel 系统显示面板
     */
    private List<TreeNode> buildAllTree(String paramId, String sysShowPanel) {
        // Form and entity metadata are both looked up by the same number, so the parameter form
        // must have an entity with that number.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramId, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramId, MetaCategory.Entity), MetaCategory.Entity);
        // Builds the index that formMetadata.getItem relies on in getChildrenAp.
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        // sysShowPanel is a JSON object whose optional "showPanel" and "hidePanel" lists hold
        // control keys; the keys are mapped to layout item ids below.
        Map<String, List<String>> pluginParam = Collections.emptyMap();
        if (StringUtils.isNotEmpty(sysShowPanel)) {
            pluginParam = SerializationUtils.fromJsonString(sysShowPanel, Map.class);
        }
        List<String> showPanel = pluginParam.getOrDefault("showPanel", Collections.emptyList());
        List<String> hidePanel = pluginParam.getOrDefault("hidePanel", Collections.emptyList());
        Set<String> showPanelIds = controlAps.stream().filter(p -> showPanel.contains(p.getKey())).map(AbstractElement::getId).collect(Collectors.toSet());
        Set<String> hidePanelIds = controlAps.stream().filter(p -> hidePanel.contains(p.getKey())).map(AbstractElement::getId).collect(Collectors.toSet());
        TreeNode root = null;
        TreeNode node = null;
        List<TreeNode> nodes = new ArrayList<>(16);
        Set<String> showPanelAndChildIds = null;
        // A non-empty show list switches to whitelist mode. If none of its keys match a layout
        // item, the whitelist set stays empty and every non-root item is skipped.
        if (!showPanel.isEmpty()) {
            showPanelAndChildIds = new HashSet<>();
            getAllChildrenApId(formMetadata, showPanelIds, showPanelAndChildIds);
        }

        Set<String> hidePanelAndChildIds = null;
        if (!hidePanelIds.isEmpty()) {
            hidePanelAndChildIds = new HashSet<>();
            getAllChildrenApId(formMetadata, hidePanelIds, hidePanelAndChildIds);
        }

        for (ControlAp<?> ap : controlAps) {
            // Items whose entity field is a radio field are left out of the tree.
            if (entityMetadata.getFieldByKey(ap.getKey()) instanceof RadioField) {
                continue;
            }
            if (ap instanceof ContainerAp) {
                ContainerAp<?> cp = (ContainerAp<?>) ap;
                // Containers without items are skipped; any node whose parent was skipped is never
                // reached by getChildren and drops out of the tree.
                if (cp.getItems().isEmpty()) {
                    continue;
                }
            }
            // The form item becomes the root. It has no parent id, and the show and hide filters
            // never apply to it.
            if (ap instanceof FormAp) {
                root = new TreeNode();
                root.setText(ap.getName().getLocaleValue());
                root.setId(ap.getId());
                root.setType("root");
                nodes.add(root);
                continue;
            }
            String controlApId = ap.getId();
            // Hidden panels and their descendants are always excluded. With a whitelist, an item
            // is kept only if it is a listed panel or one of its descendants.
            if ((hidePanelAndChildIds != null && hidePanelAndChildIds.contains(controlApId)) ||
                    (showPanelAndChildIds != null && !showPanelAndChildIds.contains(controlApId))) {
                continue;
            }
            node = new TreeNode();
            node.setData(ap.getKey());
            node.setId(ap.getId());
            node.setText(ap.getName().getLocaleValue());
            node.setIsOpened(true);
            node.setParentid(ap.getParentId());
            // Only field items become selectable entitymeta nodes; every other control becomes a
            // formmeta node.
            if (ap instanceof FieldAp) {
                node.setType(ENTITY_META);
            } else {
                node.setType("formmeta");
            }
            nodes.add(node);
        }
        if (root != null) {
            root.setIsOpened(true);
        }
        return nodes;
    }

    private void getAllChildrenApId(FormMetadata formMetadata, Set<String> parentApIdSet, Set<String> allChildAndParentIds) {
        for (String parentId : parentApIdSet) {
            getChildrenAp(formMetadata, allChildAndParentIds, parentId);
        }
    }

    /**
     * Adds the given item id, then recurses only into flex panel children. The items of other
     * container types are not expanded, so in whitelist mode they are excluded unless they are
     * listed themselves.
     */
    private void getChildrenAp(FormMetadata formMetadata, Set<String> allChildAndParentIds, String showPanelId) {
        allChildAndParentIds.add(showPanelId);
        ControlAp<?> item = formMetadata.getItem(showPanelId);
        String itemKey = item.getId();
        if (item instanceof FieldAp) {
            allChildAndParentIds.add(itemKey);
        } else if (item instanceof FlexPanelAp) {
            FlexPanelAp flexPanelAp = (FlexPanelAp) item;
            List<ControlAp<?>> items = flexPanelAp.getItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            for (ControlAp<?> controlAp : items) {
                getChildrenAp(formMetadata, allChildAndParentIds, controlAp.getId());
            }
        }
    }


    /**
     * 根据id,找到树新建出树结构
     */
    private List<TreeNode> getChildren(String id, List<TreeNode> nodes) {
        // Scans the whole flat list for each node, giving quadratic cost in the number of layout
        // items.
        List<TreeNode> childList = new ArrayList<>();
        for (TreeNode node : nodes) {
            String parentId = node.getParentid();
            if (StringUtils.isNotBlank(parentId) && parentId.equals(id)) {
                childList.add(node);
            }
        }
        for (TreeNode node : childList) {
            if (StringUtils.isNotBlank(node.getId())) {
                node.setChildren(getChildren(node.getId(), nodes));
            }
        }
        // Returns null instead of an empty list for leaves; removeEmptyNodes treats a null child
        // list as the leaf test.
        if (childList.isEmpty()) {
            return null;
        }
        return childList;
    }

    /**
     * 遍历树，删除无叶子节点的控制项
     */
    private void removeEmptyNodes(TreeNode root) {
        if (root.getChildren() == null) {
            return;
        }
        // The iterator removes entries from the parent's own child list. A panel whose children
        // are all removed here keeps an empty, non-null list, so its parent's loop does not remove
        // it.
        Iterator<TreeNode> nodes = root.getChildren().iterator();

        while (nodes.hasNext()) {
            TreeNode node = nodes.next();

            if (node.getChildren() != null) {
                removeEmptyNodes(node);
            } else {
                // Example: a flex panel holding only skipped radio fields ends up with null
                // children and is removed as a leaf formmeta node.
                if ("formmeta".equals(node.getType())) {
                    nodes.remove();
                }
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equals(BTN_OK)) {
            Map<String, Object> data = new HashMap<>(2);
            String fields = getSelectFields();
            // A selection that holds only panel nodes and no fields produces a blank string and
            // triggers this error.
            if (StringUtils.isBlank(fields)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一个参数", "SysParameterSelectPlugin_0", "sys-ricc-business"));
                return;
            }
            String selectedFieldName = getSelectedFieldsName();
            data.put(SELECTED_FIELDS, fields);
            data.put("selectedFieldsName", selectedFieldName);
            data.put("first", false);
            // "first" is true when the caller passed no initial selection.
            if(this.getView().getFormShowParameter().getCustomParam(SELECTED_FIELDS) == null){
                data.put("first", true);
            }
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    /**
     * 获取选中的树节点名称
     */
    private String getSelectedFieldsName() {
        TreeView treeView = this.getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        // With no cached tree, nothing has been built, so the result is empty.
        if (getPageCache().get("tree") == null) {
            return "";
        }
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        // Names are taken from checked nodes flagged as non-parent, while the ids in
        // getSelectFields are filtered by node type, so the two lists are built independently.
        return nodes.stream().filter(node -> !Boolean.parseBoolean(node.get("isParent").toString())).map(node -> node.get("text").toString()).collect(Collectors.joining(","));

    }
    /**
     * 获取选中的树节点id
     */
    private String getSelectFields() {
        TreeView treeView = this.getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        if (getPageCache().get("tree") == null) {
            return "";
        }
        // The tree state holds only ids and texts, so the cached tree is deserialized to find each
        // checked node's type.
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("tree"), TreeNode.class);
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        nodes.removeIf(node -> !root.getTreeNode(node.get("id").toString(), 16).getType().equals(ENTITY_META));
        if (!nodes.isEmpty()) {
            // Joins field ids with commas in the order the tree state lists them, the same format
            // afterCreateNewData splits.
            StringBuilder fieldStr = new StringBuilder(nodes.get(0).get("id").toString());
            for (int i = 1; i < nodes.size(); i++) {
                fieldStr.append(',').append(nodes.get(i).get("id"));
            }
            return fieldStr.toString();
        }
        return "";
    }

    /**
     * 节点选择事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        F7SelectedList f7 = this.getControl(F7LIST);
        TreeView treeView = this.getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        if (getPageCache().get("tree") == null) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("tree"), TreeNode.class);
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        // Recomputes the field list from all checked nodes on each check event, not just from the
        // node in the event.
        nodes.removeIf(node -> !root.getTreeNode(node.get("id").toString(), 16).getType().equals(ENTITY_META));
        List<ValueTextItem> items = nodes.stream().map(node -> new ValueTextItem(node.get("id").toString(), node.get("text").toString())).collect(Collectors.toList());
        f7.addItems(items);
    }

    /**
     * 移除点击事件
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        TreeView tree = this.getView().getControl(TREE_KEY);
        // A parameter is present when one item is removed; its value is the node id used as the
        // item value in setCheckedNodes and treeNodeCheck.
        if (evt.getParam() != null) {
            tree.uncheckNode(evt.getParam().toString());
        } else {
            // A null parameter comes from remove-all, so every checked node is unchecked.
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
        }
    }
}
