/*
 * Drives a two-tab form where users pick system parameters to put into a transfer packet. One tab
 * shows a cloud and app tree, taken from the platform subsystem tree and pruned against enabled
 * rows of T_BAS_SYSPARACONSOLE. The other tab shows a flat tree of published system-parameter
 * groups. Both tabs fill the same entry grid. The page cache holds the current tab key, the app
 * tree as JSON and the search state, so node clicks, refresh, sorting and search reuse them
 * instead of querying again. The transfer buttons open a confirm box, and its callback packs the
 * selected rows and their options for ConfigItemHelper.
 */
package kd.sys.ricc.formplugin.parameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.TreeNodeFilter;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 系统参数传输包制作-表单插件
 */
public class SysParamTransferFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener, SearchEnterListener, TabSelectListener {

    /**
     * Control keys of the two tree views; both register this plugin as their click listener, and
     * treeNodeClick tells them apart by the cached tab key.
     */
    private static final String SYS_TREE_KEY = "systreeviewap";
    private static final String APP_TREE_KEY = "apptreeviewap";
    /**
     * Cloud node id that filterCloudAndApp skips, so this cloud and its children are never pruned.
     */
    private static final String PUBLIC_PARAMETER_ID = "public_parameter";
    /**
     * app属性页树型节点缓存
     */
    private static final String APP_TREE_NODE_CACHE = "app_treenodecache";
    /**
     * sys属性页树型节点缓存
     */
    private static final String SYS_TREE_NODE_CACHE = "sys_treenodecache";

    /**
     * Markers compared, ignoring case, against TreeNode.getData() in queryAppBindParameter to tell
     * an app node from a cloud node; any other node is treated as the root.
     */
    private static final String CLOUD = "CLOUD";
    private static final String APP = "APP";
    /**
     * 组织字段标识
     */
    private static final String FIELD_ORG = "org";
    /**
     * 分录标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 字段标识
     */
    private static final String FIELDS = "fields";
    /**
     * 字段名称标识
     */
    private static final String FIELDS_NAME = "fieldsname";
    /**
     * 参数对象标识
     */
    private static final String PARAM_OBJ = "paramobj";
    /**
     * 查找按钮点击次数缓存key(数据结构为 key - 次数)
     */
    private static final String SEARCH_TEXT_TIME = "searchText_time";
    /**
     * 快速传输
     */
    private static final String FAST_TRANSFER_KEY = "fasttransfer";
    /**
     * 添加到传输包
     */
    private static final String ADD_PACKET_KEY = "addpacket";
    /**
     * Callback ids of the confirm box; confirmCallBack matches them to choose between the
     * add-packet form and the fast-transfer form.
     */
    private static final String FAST_TRANSFER_ACTION_KEY = "fasttransfer_action";
    private static final String ADD_PACKET_ACTION_KEY = "addpacket_action";

    /**
     * APP_ID is the map key for the app id in rows read from the console table; TAB_KEY is the
     * page-cache key that holds the selected tab.
     */
    private static final String APP_ID = "appId";
    private static final String TAB_KEY = "tabKey";
    /**
     * 左侧系统参数树所在panel
     */
    private static final String SYS_LEFT_PANEL = "sysleftpanel";
    /**
     * 右侧系统参数列表所在panel
     */
    private static final String SYS_RIGHT_PANEL = "sysrightpanel";
    /**
     * 左侧业务系统树所在panel
     */
    private static final String APP_LEFT_PANEL = "appleftpanel";
    /**
     * 右侧业务系统列表所在panel
     */
    private static final String APP_RIGHT_PANEL = "apprightpanel";
    /**
     * 业务系统tab
     */
    private static final String TAB_PAGE_APP = "tabpageapp";
    /**
     * 系统参数tab插件
     */
    private static final String SYS_SHOW_PANEL = "sysshowpanel";
    /**
     * 系统参数标识
     */
    private static final String SYS_PARAM = "sysparam";

    /**
     * 注册事件
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        // Both trees share treeNodeClick, which uses the cached tab key to pick the app or system
        // loader.
        TreeView tree = getControl(SYS_TREE_KEY);
        tree.addTreeNodeClickListener(this);
        TreeView appTree = getControl(APP_TREE_KEY);
        appTree.addTreeNodeClickListener(this);
        // Items of toolbarap reach beforeItemClick and then itemClick.
        addItemClickListeners("toolbarap");
        // 业务系统树查找框
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);
        // The org multi-basedata field is filtered in beforeF7Select to the orgs that have stored
        // values for the row's parameter.
        MulBasedataEdit mulBasedataEdit = this.getControl(FIELD_ORG);
        mulBasedataEdit.addBeforeF7SelectListener(this);
        // The button of the fieldsname text edit reaches click(), which opens the field selection
        // dialog.
        TextEdit fieldsName = this.getControl(FIELDS_NAME);
        fieldsName.addButtonClickListener(this);

        // Tab switches reach tabSelected, which caches the new key and reloads the tree and grid.
        Tab tab = getView().getControl("tabgroupap");
        tab.addTabSelectListener(this);
    }

    /**
     * 表单初始化后调用方法
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // 取可用按钮处理
        addPacketBtStatusProcess();
        // tabSelected is the only place that writes the tab key, so before any tab switch the key
        // is null and the system-parameter tab is loaded.
        String tabKey = getPageCache().get(TAB_KEY);
        if (TAB_PAGE_APP.equals(tabKey)) {
            this.appTabSelect();
        } else {
            this.sysTabSelect();
        }
    }

    /**
     * 添加到传输包按钮权限处理
     */
    private void addPacketBtStatusProcess() {
        // 判断是否可以添加数据包
        boolean canAddPacket = SysParaUtil.canAddPacket();
        // Button tips are cleared only when adding is allowed; setEnable then turns both transfer
        // buttons on or off with the same flag.
        if(canAddPacket){
            FormViewUtil.cleanButtonTips(getView(), FAST_TRANSFER_KEY,ADD_PACKET_KEY);
        }
        getView().setEnable(canAddPacket, FAST_TRANSFER_KEY,ADD_PACKET_KEY);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Selecting the tab that is already cached returns at once, so the grid is not reloaded.
        // The key is stored before loading, so later node clicks and refresh go to the loader of
        // the new tab.
        String tabKey = tabSelectEvent.getTabKey();
        String oldTabKey = this.getPageCache().get(TAB_KEY);
        if(StringUtils.equals(tabKey,oldTabKey)){
            return;
        }
        // 存放tab选项信息
        getView().getPageCache().put(TAB_KEY, tabKey);

        if (TAB_PAGE_APP.equals(tabKey)) {
            this.appTabSelect();
        } else {
            this.sysTabSelect();
        }
    }

    /**
     * 按钮点击前校验
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both transfer buttons are cancelled with a tip when no grid row is selected, so
        // itemClick and the later confirm callback run only with at least one selected row.
        String key = evt.getItemKey();
        // 检查是否选择了数据
        if (ADD_PACKET_KEY.equals(key) || FAST_TRANSFER_KEY.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要传输的数据", "SysParamTransferFormPlugin_3", "sys-ricc-business"));
                evt.setCancel(true);
            }
        }
    }


    /**
     * 根据按钮标志调用相应方法
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Refresh reruns the loader of the cached tab. On the app tab the cached tree JSON is kept
        // and only the grid is reloaded with every app's parameters.
        if ("refresh".equals(itemKey)) {
            // 刷新
            String tabKey = getPageCache().get(TAB_KEY);
            if (TAB_PAGE_APP.equals(tabKey)) {
                this.appTabSelect();
            } else {
                this.sysTabSelect();
            }
        } else if (ADD_PACKET_KEY.equalsIgnoreCase(itemKey) || FAST_TRANSFER_KEY.equals(itemKey)) {
            // 添加到传输包或快速传输
            String actionId = ADD_PACKET_ACTION_KEY;
            if (FAST_TRANSFER_KEY.equals(itemKey)) {
                actionId = FAST_TRANSFER_ACTION_KEY;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this);
            // The warning is shown as Yes/No; only a No answer stops the transfer in
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString(
                            "系统参数是控制系统流程的核心配置数据，配置异常将会造成系统级错误，建议仅初始化时全量同步。"
                                    + "其中外部链接地址、密钥等信息各环境均不一致，传输覆盖后可能造成错误。请再次确认是否传输所选参数？",
                            "SysParamTransferFormPlugin_5", "sys-ricc-business"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * 获取选中参数的自定义参数
     *
     * @return 以分录id为key, 值为应用id、组织id、字段、sys_id、参数对象和系统参数显示字段
     */
    private Map<String, Object> getCustomParam() {
        // For each selected grid row, builds a map keyed by the row id. Each value is a string map
        // with the app id, the joined org ids, the chosen field codes, sys_id, the parameter
        // object id and the sysshowpanel text.
        IFormView view = this.getView();
        EntryGrid entry = view.getControl(ENTRY_ENTITY);
        int[] rows = entry.getSelectRows();
        int count = rows.length;
        Map<String, Object> returnMap= new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            int index = rows[i];
            String id = (String) view.getModel().getValue("id", index);
            String appId = (String) view.getModel().getValue("app_id", index);
            String sysId = (String) view.getModel().getValue("sys_id", index);
            DynamicObjectCollection orgCol = (DynamicObjectCollection) view.getModel().getValue(FIELD_ORG, index);
            // Org ids of the multi-basedata value are joined with commas; for example, orgs 100
            // and 200 give "100,200", and a row with no orgs gives an empty string.
            String orgIdString = orgCol.stream().map(o -> o.getString("fbasedataid_id")).collect(Collectors.joining(","));
            String fields = (String) view.getModel().getValue(FIELDS, index);
            // paramobj_id reads the stored id of the paramobj basedata field without loading the
            // object.
            String paramObjId = (String) view.getModel().getValue(PARAM_OBJ + "_id", index);
            Map<String, String> dataMap = new HashMap<>(4);
            dataMap.put("appid", appId);
            dataMap.put("org", orgIdString);
            dataMap.put(FIELDS, fields);
            dataMap.put("sys_id", sysId);
            dataMap.put(PARAM_OBJ, paramObjId);
            String sysShowPanel = (String) view.getModel().getValue(SYS_SHOW_PANEL, index);
            dataMap.put("sysShowFields", sysShowPanel);
            // Row ids are the keys, so when two selected rows share an id only the later row's map
            // is kept.
            returnMap.put(id, dataMap);
        }
        return returnMap;
    }


    /**
     * 字段f7过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取当前要过滤的f7的唯一标志
        String f7FieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the org F7 is filtered; other F7 fields open unchanged.
        if (FIELD_ORG.equals(f7FieldKey)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取当前行
            int selectRowIndex = getCurrentEditIndex();
            Object id = this.getModel().getValue("id", selectRowIndex);
            Object appId = this.getModel().getValue("app_id", selectRowIndex);
            // Each bos_svc_sysparameter row with this parameter id contributes its forgid to the
            // org filter.
            QFilter qf = new QFilter("fparamid", "=", id);
            DynamicObjectCollection parameterCol = QueryServiceHelper.query("bos_svc_sysparameter", "fparamid,fviewtypeid,forgid", qf.toArray());
            // 获取应用定义的核心组织
            AppInfo appInfo = EntityMetadataCache.getAppInfo(appId.toString());
            // orgFuncId carries the app's org function to the list; it is set to null when the app
            // is unknown or has no org function.
            if (appInfo != null && StringUtils.isNotBlank(appInfo.getOrgFunc())) {
                listShowParameter.setCustomParam("orgFuncId", appInfo.getOrgFunc());
            } else {
                listShowParameter.setCustomParam("orgFuncId", null);
            }
            // 过滤组织
            List<Long> orgIds = new ArrayList<>(parameterCol.size());
            parameterCol.forEach(parameter -> orgIds.add(parameter.getLong("forgid")));
            QFilter f = new QFilter("id", "in", orgIds);
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    /**
     * Returns the first selected row index; row edits, the F7 filter and the field dialog all act
     * on this row.
     */
    private int getCurrentEditIndex() {
        // 选中的分录GRID
        EntryGrid entryEntity = getControl(ENTRY_ENTITY);
        // 获取选择行
        int[] selectRows = entryEntity.getSelectRows();
        return selectRows[0];
    }

    /**
     * selectParams is the close callback set in showSelectForm; addPacketClose shows a success tip
     * only when the returned data is the string "success".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectParams".equalsIgnoreCase(actionId)) {
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (data != null) {
                // The dialog result is read through selectedFields and selectedFieldsName; both
                // are written to the first selected row.
                String fields = data.get("selectedFields").toString();
                String selectedFieldsName = data.get("selectedFieldsName").toString();
                // 选择行
                int selectRowIndex = getCurrentEditIndex();
                // FIELDS holds the codes that getCustomParam sends, and FIELDS_NAME holds the
                // matching text shown in the grid.
                this.getModel().setValue(FIELDS, fields, selectRowIndex);
                this.getModel().setValue(FIELDS_NAME, selectedFieldsName, selectRowIndex);
            }
        } else if ("addPacketClose".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功", "SysParamTransferFormPlugin_4", "sys-ricc-business"));
            }
        }
    }

    /**
     * 添加字段点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only the fieldsname button acts. The row's paramobj id becomes paramFormId for the
        // dialog, and the current field codes and sysshowpanel text are passed along with it.
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(FIELDS_NAME, source.getKey())) {
            // 获取当前形态操作的行
            int selectRowIndex = getCurrentEditIndex();
            // 获取当前控制台的实体ID
            DynamicObject bizObj = (DynamicObject) this.getModel().getValue(PARAM_OBJ, selectRowIndex);
            // 获取当前行已选择的字段
            String selectedFields = (String) this.getModel().getValue(FIELDS, selectRowIndex);
            String sysShowPanel = (String) this.getModel().getValue(SYS_SHOW_PANEL, selectRowIndex);
            this.showSelectForm(bizObj.getString("id"), selectedFields, sysShowPanel);
        }
    }


    /**
     * 属性值改变事件
     *
     * @param event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Only the first change in the change set is read, and its new value is turned into a
        // string.
        String fieldKey = event.getProperty().getName();
        String newValue = event.getChangeSet()[0].getNewValue().toString();
        // 字段置空时,清空字段选择值
        if (FIELDS_NAME.equals(fieldKey)) {
            if (StringUtils.isEmpty(newValue)) {
                int currentEditIndex = this.getCurrentEditIndex();
                this.getModel().setValue(FIELDS, "", currentEditIndex);
            }
        }
    }


    /**
     * 打开字段选择窗口
     *
     * @param paramFormId   当前控制台实体ID
     * @param selectedFields 当前选择字段串
     * @param sysShowPanel   当前系统参数字段
     */
    private void showSelectForm(String paramFormId, String selectedFields, String sysShowPanel) {
        // Opens ricc_sysparam_fieldselect as a modal dialog. Its result returns through the
        // selectParams close callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 前往参数字段选择页面
        parameter.setFormId("ricc_sysparam_fieldselect");
        parameter.setCustomParam("paramFormId", paramFormId);
        parameter.setCustomParam("selectedFields", selectedFields);
        parameter.setCustomParam("sysShowPanel", sysShowPanel);

        // 设置关闭回调属性
        parameter.setCloseCallBack(new CloseCallBack(this, "selectParams"));
        // 打开字段选择弹框
        this.getView().showForm(parameter);
    }

    /**
     * 加载APP形态参数到分录
     *
     * @param appIdList,应用id列表
     */
    public void loadAppParameterEntry(List<String> appIdList) {
        // 清空数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // The app view shows the cloud, app, paramobj and org columns and hides the sysparam
        // column; loadSysParameterEntry does the opposite.
        this.getView().setVisible(Boolean.TRUE, "cloud", "app", PARAM_OBJ, FIELD_ORG);
        this.getView().setVisible(Boolean.FALSE,SYS_PARAM);
        // 分录数据，应用参数控制台关系
        List<Map<String, String>> parameterList = this.loadAppParameterList(appIdList);
        // The grid has already been emptied, so when no console rows match it stays empty.
        if (parameterList == null || parameterList.isEmpty()) {
            return;
        }
        // 更新参数到树的顺序
        List<String> treeAppIdList = this.getTreeAppIdList();
        // Rows are sorted by the position of their app in the cached tree. For example, with tree
        // order [A, B], rows for B and A become A then B. Ids missing from the tree get index -1
        // and sort first.
        parameterList.sort(Comparator.comparingInt(o -> treeAppIdList.indexOf(o.get(APP_ID))));
        // 去除不在树内且不为空的数据
        parameterList.removeIf(p -> !treeAppIdList.contains(p.get(APP_ID)) && !StringUtils.isEmpty(p.get(APP_ID)));
        // 添加分录
        DynamicObjectType entryType = getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
        DynamicObjectCollection entryColl = getModel().getEntryEntity(ENTRY_ENTITY);
        for (Map<String, String> parameter : parameterList) {
            String id = parameter.get("id");
            String appIdStr = parameter.get(APP_ID);
            String formId = parameter.get("formId");
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("id", id);
            entryObj.set("app_id", appIdStr);
            entryObj.set(PARAM_OBJ + "_id", formId);
            entryColl.add(entryObj);
        }
        // The entry cache, the model cache and the grid view are refreshed only after all rows are
        // added, so the client receives the whole new set.
        getModel().updateEntryCache(entryColl);
        getModel().updateCache();
        getView().updateView(ENTRY_ENTITY);
    }


    /**
     * 加载系统参数数据
     */
    public void loadSysParameterEntry(long id) {
        //加载系统参数组数据
        QFilter qFilter = new QFilter("status", "=", "C");
        // Only published groups (status C) are loaded. An id of 0 or less loads every group; a
        // positive id loads just that group.
        if(id > 0){
            qFilter.and(new QFilter("id", "=", id));
        }
        Map<Object, DynamicObject> bosSysParamGroup = BusinessDataServiceHelper.loadFromCache(
                "bos_sysparam_group",
                "id,number,name,param_formid,plugins,pluginparam",
                qFilter.toArray(),"sort asc");
        // 加载参数控制台数据
        String paramFormIdStr = bosSysParamGroup.values().stream()
                .map(p -> p.getString("param_formid"))
                .collect(Collectors.joining("','"));
        String sql = " SELECT FID,FCLOUDID, FAPPID, FFORMID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FFORMID in ('"+ paramFormIdStr +"')";
        // Console rows are keyed by FFORMID, so when several rows share a form id only the last
        // one read is kept.
        Map<String, Map<String, String>> paramMap = DB.query(DBRoute.of("sys"),
                sql,
                null,
                rs -> {
                    Map<String, Map<String, String>> param = new HashMap<>(16);
                    while (rs.next()) {
                        Map<String, String> item = new HashMap<>(16);
                        item.put("id", rs.getString("FID"));
                        item.put("cloudId", rs.getString("FCLOUDID"));
                        item.put(APP_ID, rs.getString("FAPPID"));
                        item.put("formId", rs.getString("FFORMID"));
                        item.put("facctbookenabled", rs.getString("FACCTBOOKENABLED"));
                        param.put(rs.getString("FFORMID"), item);
                    }
                    return param;
                });

        // 清空数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // The system view hides the cloud, app, paramobj and org columns and shows the sysparam
        // name column.
        this.getView().setVisible(Boolean.FALSE, "cloud", "app", PARAM_OBJ, FIELD_ORG);
        this.getView().setVisible(Boolean.TRUE,SYS_PARAM);
        // 添加分录数据
        DynamicObjectType entryType = getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
        DynamicObjectCollection entryColl = getModel().getEntryEntity(ENTRY_ENTITY);
        // i follows the index of the row being added; the grid was emptied first, so it matches
        // the row index that setEnable expects.
        int i = 0;
        for (DynamicObject sysParam : bosSysParamGroup.values()) {
            String idStr = sysParam.getString("id");
            String formId = sysParam.getString("param_formid");
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("id", idStr);
            // app_id and sys_id are filled only when a console row exists for the group's form id;
            // otherwise the row still shows with its name and form.
            Map<String, String> paramConsoleInfo = paramMap.get(formId);
            if (paramConsoleInfo != null && !paramConsoleInfo.isEmpty()) {
                entryObj.set("app_id", paramConsoleInfo.get(APP_ID));
                entryObj.set("sys_id", paramConsoleInfo.get("id"));
            }
            // pluginparam is kept in sysshowpanel. It is later passed to the field dialog and sent
            // as sysShowFields by getCustomParam.
            entryObj.set(SYS_SHOW_PANEL, sysParam.getString("pluginparam"));
            entryObj.set(PARAM_OBJ + "_id", formId);
            entryObj.set(SYS_PARAM, sysParam.getLocaleString("name").getLocaleValue());
            // “自定义参数”不让选择字段
            if("bos_customparam_view".equals(formId)){
                this.getView().setEnable(Boolean.FALSE, i, FIELDS_NAME);
            }
            i++;
            entryColl.add(entryObj);
        }
        getModel().updateEntryCache(entryColl);
        getModel().updateCache();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 获取业务系统树的数据ID,按树顺序返回
     */
    private List<String> getTreeAppIdList() {
        // Parses the cached app tree and collects the ids of the nodes under each cloud, in tree
        // order; the root and cloud ids are not included. It needs the cache that buildAppTreeNode
        // writes.
        List<String> treeAppIdList = new ArrayList<>(16);
        String treeNodeFromCache = getPageCache().get(APP_TREE_NODE_CACHE);
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode cloud : cloudNode) {
            if (cloud.getChildren() != null) {
                appNode.addAll(cloud.getChildren());
            }
        }
        for (TreeNode app : appNode) {
            treeAppIdList.add(app.getId());
        }
        return treeAppIdList;
    }

    /**
     * 加载业务系统下参数数据
     *
     * @param appIdList,应用id列表
     * @return 返回参数控制台id、云id、应用id、表单编码及核算账簿启用标识
     */
    private List<Map<String, String>> loadAppParameterList(List<String> appIdList) {
        // Reads only enabled console rows that have a form id and whose FCLOUDID is a single
        // space, that is, rows bound to an app.
        String sql = " SELECT FID,FCLOUDID, FAPPID, FFORMID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1'" +
                " AND FFORMID IS NOT NULL ";
        // 如果传入的应用是空，则获取所有
        if (appIdList == null || appIdList.isEmpty()) {
            // A null or empty list loads every app-bound row; otherwise the ids are joined into an
            // IN list, for example ('a','b').
            sql += " AND FCLOUDID= ' ' AND FAPPID != ' ' ";
        } else {
            sql += " AND FCLOUDID= ' ' AND FAPPID IN ('" + String.join("','", appIdList) + "')";
        }
        // Each row maps to the same keys that loadSysParameterEntry uses: id, cloudId, appId,
        // formId and facctbookenabled.
        return DB.query(DBRoute.of("sys"),
                sql,
                rs -> {
                    List<Map<String, String>> list = new ArrayList<>(16);
                    while (rs.next()) {
                        Map<String, String> item = new HashMap<>(16);
                        item.put("id", rs.getString("FID"));
                        item.put("cloudId", rs.getString("FCLOUDID"));
                        item.put(APP_ID, rs.getString("FAPPID"));
                        item.put("formId", rs.getString("FFORMID"));
                        item.put("facctbookenabled", rs.getString("FACCTBOOKENABLED"));
                        list.add(item);
                    }
                    return list;
                });
    }

    /**
     * 按节点类型加载应用绑定的参数到分录
     *
     * @param node 获取当前节点
     */
    private void queryAppBindParameter(TreeNode node) {
        // An app node loads its own id. A cloud node loads the ids of its children. Any other node
        // passes null, which loads every app. A cloud with an empty child list also passes an
        // empty list, which loadAppParameterList treats like null.
        Object nodeData = node.getData();
        if (APP.equalsIgnoreCase(nodeData.toString())) {
            List<String> appIdList = new ArrayList<>(1);
            appIdList.add(node.getId());
            this.loadAppParameterEntry(appIdList);
        } else if (CLOUD.equalsIgnoreCase(nodeData.toString())) {
            List<String> appIdList = node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
            this.loadAppParameterEntry(appIdList);
        } else {
            this.loadAppParameterEntry(null);
        }
    }

    /**
     * 业务系统tab选中调用方法
     */
    private void appTabSelect() {
        // Only the system left panel is hidden here; sysTabSelect hides both app panels and shows
        // both system panels.
        getView().setVisible(Boolean.TRUE, APP_LEFT_PANEL, APP_RIGHT_PANEL);
        getView().setVisible(Boolean.FALSE, SYS_LEFT_PANEL);
        // 获取缓存中缓存的树节点，已转换成树
        String treeNodeCache = getPageCache().get(APP_TREE_NODE_CACHE);
        // The app tree is built and cached only on the first visit; later visits reuse the cached
        // JSON.
        if (StringUtils.isBlank(treeNodeCache)) {
            this.buildAppTreeNode();
        }
        TreeView tree = this.getView().getControl(APP_TREE_KEY);
        // A newly built root with id /biz is focused, and the grid then loads parameters for every
        // app.
        TreeNode root = getRootNode();
        tree.focusNode(root);
        this.loadAppParameterEntry(null);
    }

    /**
     * 系统参数tab选中调用方法
     */
    private void sysTabSelect() {
        getView().setVisible(Boolean.FALSE, APP_LEFT_PANEL,APP_RIGHT_PANEL);
        getView().setVisible(Boolean.TRUE, SYS_LEFT_PANEL,SYS_RIGHT_PANEL);
        // 获取缓存中缓存的树节点，已转换成树
        String treeNodeCache = getPageCache().get(SYS_TREE_NODE_CACHE);
        // The system tree is rebuilt whenever SYS_TREE_NODE_CACHE is blank.
        if (StringUtils.isBlank(treeNodeCache)) {
            this.buildSysTreeNode();
        }
        TreeView tree = this.getView().getControl(SYS_TREE_KEY);
        TreeNode root = getRootNode();
        tree.focusNode(root);
        // Passing 0 loads every published group.
        this.loadSysParameterEntry(0);
    }

    /**
     * 构建业务系统树形节点，过滤掉未部署及无参数的云和应用
     */
    private void buildAppTreeNode() {
        // The subsystem tree arrives with clouds as children of the root and apps as children of
        // each cloud; the arguments are used as they stand.
        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);
        if (root != null) {
            // 过滤云
            this.filterCloudAndAppNodes(root);
            root.setId("/biz");
            root.setText(ResManager.loadKDString("全部", "SysParamTransferFormPlugin_0", "sys-ricc-business"));
            root.setParentid("");
            root.setIsOpened(true);
            // 云节点列表
            List<String> clouds = this.getExistCloudApps(true);
            // app节点列表
            List<String> apps = this.getExistCloudApps(false);
            // 过滤未部署的应用
            Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2"))});
            // 过滤掉数据库中没有的数据
            Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
            // realApps holds the primary keys of the apps that passed the deploy filter.
            List<String> realApps = new ArrayList<>(10);
            while (it.hasNext()) {
                DynamicObject app = it.next().getValue();
                realApps.add(app.getPkValue().toString());
            }
            // 过滤云和应用
            this.filterCloudAndApp(root, clouds, realApps);
            // The pruned tree is cached as JSON before the control is refilled; getTreeAppIdList,
            // search and appTreeNodeClick all read this copy.
            getPageCache().put(APP_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
            TreeView tree = this.getView().getControl(APP_TREE_KEY);
            tree.deleteAllNodes();
            tree.addNode(root);
        }
    }

    /**
     * 过滤云和应用节点
     *
     * @param root
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        // Replaces the root's children with the filtered cloud list, then replaces each non-empty
        // app list with its filtered version.
        List<TreeNode> cloudNodes = root.getChildren();
        // 过滤云
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            // 过滤应用
            if (appNodes != null && !appNodes.isEmpty()) {
                appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
                cloudNode.setChildren(appNodes);
            }
        }
    }

    /**
     * 构建系统参数树形节点
     */
    private void buildSysTreeNode() {
        //加载系统参数组数据
        Map<Object, DynamicObject> bosSysParamGroup = BusinessDataServiceHelper.loadFromCache(
                "bos_sysparam_group",
                "id,number,name,param_formid,plugins,pluginparam",
                new QFilter[]{ new QFilter("status", "=", "C") },"sort asc");

        // One child node per published group; its id is the group id, which sysTreeNodeClick
        // parses as a long.
        List<TreeNode> nodes = new ArrayList<>(bosSysParamGroup.size());
        for (DynamicObject dyObj : bosSysParamGroup.values()) {
            TreeNode commonChildNode = new TreeNode();
            commonChildNode.setId(dyObj.getString("id"));
            commonChildNode.setText(dyObj.getLocaleString("name").getLocaleValue());
            commonChildNode.setParentid("");
            nodes.add(commonChildNode);
        }
        // Each call builds a new root with id /biz, and the group nodes become its children.
        TreeNode root = getRootNode();
        root.addChildren(nodes);
        TreeView tree = this.getView().getControl(SYS_TREE_KEY);
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    /**
     * 获取根节点
     *
     * @return
     */
    private TreeNode getRootNode() {
        // Builds a new, opened node with id /biz; both node-click handlers treat that id as "all".
        TreeNode root = new TreeNode();
        root.setId("/biz");
        root.setText(ResManager.loadKDString("全部", "SysParamTransferFormPlugin_0", "sys-ricc-business"));
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * 过滤应用
     *
     * @param root
     * @param clouds
     * @param apps
     */
    private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
        // Prunes in place through iterators. For example, a cloud with apps [a1, a2] and a kept
        // list of [a1] loses a2 and keeps a1.
        if (root.getChildren() == null) {
            return;
        }
        // 遍历云
        Iterator<TreeNode> cloudIt = root.getChildren().iterator();
        while (cloudIt.hasNext()) {
            TreeNode cloud = cloudIt.next();
            // 公共参数不能删除
            if (cloud.getId().equalsIgnoreCase(PUBLIC_PARAMETER_ID)) {
                continue;
            }
            // 遍历子节点
            Iterator<TreeNode> appIt = cloud.getChildren().iterator();
            while (appIt.hasNext()) {
                TreeNode app = appIt.next();
                // Apps missing from the deployed list are removed; the fixed id below is always
                // removed as well.
                if (!apps.contains(app.getId())) {
                    appIt.remove();
                    continue;
                }
                if ("83bfebc8000037ac".equals(app.getId())) {
                    // 排除该固定应用
                    appIt.remove();
                }
            }
            // A cloud is removed only when it has no apps left and has no enabled console row of
            // its own.
            if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                cloudIt.remove();
            }
        }
    }

    /**
     * @param isCloud 为true返回云ID,为false返回应用ID
     * @return 返回启用参数控制台中存在的云ID或应用ID
     */
    private List<String> getExistCloudApps(boolean isCloud) {
        // Returns the distinct FCLOUDID or FAPPID values of enabled console rows. Blank values are
        // dropped, so app-bound rows, whose cloud id is a space, add nothing to the cloud list.
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }
        String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";

        // The lambda needs an effectively final copy of the column name.
        String finalField = field;
        return DB.query(DBRoute.of("sys"),
                sql,
                rs -> {
                    List<String> list = new ArrayList<>(16);
                    while (rs.next()) {
                        String system = rs.getString(finalField);
                        if (StringUtils.isNotBlank(system)) {
                            list.add(system);
                        }
                    }
                    return list;
                });
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Searches the cached app tree in the order root, clouds, apps. When the text matches the
        // last search, it moves to the next cached hit.
        TreeView treeView = this.getControl(APP_TREE_KEY);
        String searchText = searchEnterEvent.getText();
        String searchTextFromCache = getPageCache().get("searchText");
        // 取缓存树节点数据
        String treeNodeFromCache = getPageCache().get(APP_TREE_NODE_CACHE);
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList<>();
        allNode.add(root);
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);
        if (searchText.equals(searchTextFromCache)) {
            searchByPageCache(treeView);
        } else {
            // Matching uses a case-sensitive substring test on the node text; the first hit is
            // focused, its parameters are loaded and its parent is expanded.
            List<TreeNode> list = new ArrayList<>();
            for (TreeNode node : allNode) {
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            if (list.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据", "SysParamTransferFormPlugin_2", "sys-ricc-business"), searchText));
            } else {
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                this.appTreeNodeClick(focusNode.getId());
                // 展开父节点
                treeView.expand(focusNode.getParentid());
                // The text, a counter of 1 and all hits are cached, so the next Enter with the
                // same text moves to the second hit.
                getPageCache().put("searchText", searchText);
                getPageCache().put(SEARCH_TEXT_TIME, "1");
                getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }


    /**
     * 用缓存的数据，查找业务系统树
     *
     * @param treeView
     */
    private void searchByPageCache(TreeView treeView) {
        // 查找按钮点击次数
        String searchTextTimeString = getPageCache().get(SEARCH_TEXT_TIME);
        // The counter is the index of the next hit to show. With 3 hits, the first search shows
        // index 0 and stores 1. The next Enters show 1 and 2. The fourth finds 3 not below the
        // size, wraps to index 0 and stores 1.
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }

        // 获取查找到的树节点数据
        String searchDataString = getPageCache().get("searchData");
        if (searchDataString != null) {
            List<TreeNode> listFromCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
            if (!listFromCache.isEmpty()) {
                if (listFromCache.size() > searchTextTime) {
                    TreeNode focusNode = listFromCache.get(searchTextTime);
                    treeView.focusNode(focusNode);
                    this.appTreeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    getPageCache().put(SEARCH_TEXT_TIME, String.valueOf(searchTextTime + 1));
                } else {
                    TreeNode focusNode = listFromCache.get(0);
                    treeView.focusNode(focusNode);
                    this.appTreeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    getPageCache().put(SEARCH_TEXT_TIME, "1");
                }
            }
        }
    }


    /**
     * 节点点击事件，加载参数数据
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node clicks are routed by the cached tab key: the app tab uses appTreeNodeClick and any
        // other key uses sysTreeNodeClick.
        String tabKey = getPageCache().get(TAB_KEY);
        if (TAB_PAGE_APP.equals(tabKey)) {
            this.appTreeNodeClick(evt.getNodeId().toString());
        } else {
            this.sysTreeNodeClick(evt.getNodeId().toString());
        }
    }

    /**
     * 业务系统页签节点点击事件
     *
     * @param nodeId
     */
    private void appTreeNodeClick(String nodeId) {
        // 从缓存中找完整的树
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(APP_TREE_NODE_CACHE), TreeNode.class);
        // 更新选中的节点数据
        if (!root.getId().equalsIgnoreCase(nodeId)) {
            // 递归查找节点
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            // 重新聚焦下新设定的节点
            TreeView tree = this.getControl(APP_TREE_KEY);
            tree.focusNode(checkedNode);
            this.queryAppBindParameter(checkedNode);
        } else {
            this.loadAppParameterEntry(null);
        }
    }

    /**
     * 系统参数页签节点点击事件
     *
     * @param nodeId
     */
    private void sysTreeNodeClick(String nodeId) {
        // /biz loads every published group; any other id is parsed as a group id, so "123" loads
        // only group 123.
        if("/biz".equals(nodeId)){
            this.loadSysParameterEntry(0L);
        }else{
            this.loadSysParameterEntry(Long.parseLong(nodeId));
        }
    }

    /**
     * A No answer ends here. Otherwise the selected rows and their options are collected, and the
     * helper named by the callback id opens the matching form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取callbackId
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 判断用户选择
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }

        // 设置传输参数
        Map<String, Object> customParam = this.getCustomParam();
        // 获取选中行数
        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 检查是否在配置项传输插件内打开的页面
        Object guideId = formShowParameter.getCustomParam("guideId");
        // When the form was opened without a guideId, the default bos_parameterconsole guide, the
        // CONFIG packet type and canAddPacket are written into this view's show parameter before
        // the helper is called.
        if (guideId == null || StringUtils.isEmpty(guideId.toString())) {
            // 默认走参数传输包向导
            DynamicObject sysParamTransfer = ConfigItemHelper.queryGuideByNumber("bos_parameterconsole", "id,name");
            formShowParameter.setCustomParam("riccFormId", "bos_parameterconsole");
            formShowParameter.setCustomParam("packettype", DataPacketTypeEnum.CONFIG.getVal());
            formShowParameter.setCustomParam("guideId", sysParamTransfer.get("id"));
            formShowParameter.setCustomParam("guideName", sysParamTransfer.getString("name"));
            formShowParameter.setCustomParam("canAddPacket",Boolean.TRUE);
        }

        // The add-packet id is matched ignoring case and the fast-transfer id exactly, as in
        // itemClick.
        if (ADD_PACKET_ACTION_KEY.equalsIgnoreCase(callBackId)) {
            // 添加到传输包 逻辑
            ConfigItemHelper.openAddPacketForm(listSelectedRows, getView().getPageId(), customParam, getView(),getPluginName());
        } else if (FAST_TRANSFER_ACTION_KEY.equals(callBackId)) {
            // 快速传输
            ConfigItemHelper.openAddTransferForm(listSelectedRows, getView().getPageId(), customParam, getView(),getPluginName());
        }
    }


    /**
     * 获取选中行
     *
     * @return
     */
    private ListSelectedRowCollection getListSelectedRows() {
        // Builds one selected-row entry per selected grid row, in the order getSelectRows returns,
        // using the row id as its primary key.
        EntryGrid entry = this.getView().getControl(ENTRY_ENTITY);
        int[] rows = entry.getSelectRows();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        for (int row : rows) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(this.getModel().getValue("id", row));
            listSelectedRows.add(listSelectedRow);
        }
        return listSelectedRows;
    }
}
