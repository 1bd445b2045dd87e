/*
 * Drives a list page of default base data control strategies, with a cloud tree, a filter
 * container, a search box and two transfer buttons. Tree clicks and filter searches each rewrite
 * the list's query filters: the root node drops the tree condition, a cloud node limits rows to
 * the deployed apps of that cloud, and any other node limits rows to one base data id. The page
 * cache carries state between requests: the cloud id list written when the tree loads decides
 * which node ids count as clouds, and the search keys hold the last search text, its matched nodes
 * and the index of the node shown. Rows pass through a list data provider that swaps each control
 * strategy code for its display text. The two toolbar buttons need selected rows, then a
 * confirmation, before the packet or transfer form opens with those rows.
 */
package kd.sys.ricc.formplugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 基础数据管控方案基础资料传输列表插件
 * 
 */
public class CtrlStrategyTransferFormPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack,
		SearchEnterListener, FilterContainerInitListener, SearchClickListener, CreateListDataProviderListener {

	private static final Log logger = LogFactory.getLog(CtrlStrategyTransferFormPlugin.class);

	/**
	 * Key of the bill list control; every handler reaches the list through it and rewrites its
	 * filters.
	 */
	private static final String BILL_LIST_AP = "billlistap";

	/**
	 * 工具栏
	 */
	private static final String TOOL_BAR_AP = "toolbarap";

	/**
	 * 基础数据管控方案基础资料传输单据标识
	 */
	private static final String BD_CTR_STRATEGY_FORM_CARD = "bd_bdctrstratege_formcard";

	/**
	 * 根云节点标识
	 */
	private static final String ROOT_ID = "-1";

	/**
	 * 云数据缓存key
	 */
	private static final String DATA_CLOUD = "DATA_CLOUD";

	/**
	 * 树控件标识
	 */
	private static final String TREE_VIEW = "treeview";

	/**
	 * 查询到的树节点
	 */
	private static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";

	/**
	 * 上次查询的字符串
	 */
	private static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";

	/**
	 * 应用系统标识参数名
	 */
	private static final String F_APP_ID = ":FAPPID";

	/**
	 * 快速传输按钮标识
	 */
	private static final String FAST_TRANSFER_KEY = "fasttransfer";

	/**
	 * 添加到传输包按钮标识
	 */
	private static final String ADD_PACKET_KEY = "addpacket";

	/**
	 * 默认控制策略实体标识
	 */
	private static final String BD_DEF_CTRL_STRTGY = "bd_bddefctrlstrtgy";

	/**
	 * 快速传输按钮二次确认callbackid
	 */
	private static final String FAST_TRANSFER_ACTION_KEY = "fasttransfer_action";

	/**
	 * 添加到传输包按钮标识二次确认callbackid
	 */
	private static final String ADD_PACKET_ACTION_KEY = "addpacket_action";

	/**
	 * Binds the filter container to the default control strategy entity, so its filter and scheme
	 * columns are built from that entity's fields.
	 */
	@Override
	public void initialize() {
		FilterContainer filterContainer = getControl("filtercontainerap");
		if (null != filterContainer) {
			filterContainer.setBillFormId(BD_DEF_CTRL_STRTGY);
			filterContainer.setEntityId(BD_DEF_CTRL_STRTGY);
		}
	}

	/**
	 * The controls used here are expected on the form; unlike initialize, these calls have no null
	 * check.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 监听检索框事件
		Search search = getControl("searchap");
		search.addEnterListener(this);

		TreeView tree = getControl(TREE_VIEW);
		// 查询树子节点事件
		tree.addTreeNodeQueryListener(this);
		// 树节点点击事件
		tree.addTreeNodeClickListener(this);

		// Toolbar clicks reach beforeItemClick first and then itemClick.
		addItemClickListeners(TOOL_BAR_AP);

		// Filter container events feed filterContainerInit when columns are built and click when
		// the user searches.
		FilterContainer filterContainer = getControl("filtercontainerap");
		filterContainer.addFilterContainerInitListener(this);
		filterContainer.addSearchClickListener(this);

		// The list then takes CtrlStrategyListDataProvider through createListDataProvider.
		BillList billList = getControl(BILL_LIST_AP);
		// 监听列表数据创建事件
		billList.addCreateListDataProviderListener(this);
	}


	/**
	 * Runs for a new page. The list filter is set before the tree loads, and loadAllCloudTree
	 * writes the cloud id list that isCloudTreeNode reads; without that list every node is treated
	 * as a base data node.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		BillList billList = getControl(BILL_LIST_AP);
		//控制只查询基础资料管控方案
		billList.setFilter(new QFilter("basedataid.name", "is not null",""));
		// 加载所有云树
		loadAllCloudTree();
		// 处理添加传输包按钮状态
		addPacketBtStatusProcess();
	}


	

	/**
	 * 处理添加传输包按钮状态
	 */
	private void addPacketBtStatusProcess() {
		// When packets may be added, the tips on both buttons are cleared before they are enabled;
		// when not, both are disabled and their tips stay.
		boolean canAddPacket = SysParaUtil.canAddPacket();
		if (canAddPacket) {
			FormViewUtil.cleanButtonTips(getView(), FAST_TRANSFER_KEY, ADD_PACKET_KEY);
		}
		getView().setEnable(canAddPacket, FAST_TRANSFER_KEY, ADD_PACKET_KEY);
	}


	/**
	 * Each list data creation gets this provider, so every fetched page passes through the
	 * strategy code translation.
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new CtrlStrategyListDataProvider());
	}


	/**
	 * 控制策略列表数据提供者
	 * 
	 */
	private static class CtrlStrategyListDataProvider extends ListDataProvider {

		/**
		 * 逐级分配
		 */
		private static final String CTRL_STRATEGY_CU_ASSIGN = "1";

		/**
		 * 自由分配
		 */
		private static final String CTRL_STRATEGY_CU_FREE_ASSIGN = "2";

		/**
		 * 全局共享
		 */
		private static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";

		/**
		 * 管控范围内共享
		 */
		private static final String CTRL_STRATEGY_CU_SHARE = "6";

		/**
		 * 私有
		 */
		private static final String CTRL_STRATEGY_PRIVATE = "7";

		/**
		 * Fetches the requested page from the default provider, then overwrites each row's
		 * defaultctrlstrategy code with its display text in place and returns the same collection.
		 * For example a row with code 5 comes back with the localized text for global sharing,
		 * while a code outside the fixed set is looked up in the base data entity's own metadata.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// An empty page skips the loop and any metadata reads.
			if (rows.isEmpty()) {
				return rows;
			}
			for (DynamicObject row : rows) {
				String defaultCtrlStrategyValue = row.getString("defaultctrlstrategy");
				// basedataid_id holds the base data entity number, which the fallback lookup uses
				// to find that entity's metadata.
				String baseDataId = row.getString("basedataid_id");
				row.set("defaultctrlstrategy", this.getCtrlStrategy(baseDataId, defaultCtrlStrategyValue));
			}
			return rows;
		}

		/**
		 * 根据实体标识获取控制策略
		 * 
		 * @param entityNumber        实体标识
		 * @param ctrlStrategyValue 默认控制策略
		 * @return 控制策略
		 */
		private String getCtrlStrategyByEntity(String entityNumber, String ctrlStrategyValue){
			// Resolves the entity number to its form id, then reads that form's runtime entity
			// metadata; if the read throws, the error is logged and the raw code is returned
			// unchanged.
			MetadataReader reader = new MetadataReader();
			String formId = reader.loadIdByNumber(entityNumber, MetaCategory.Form);
			EntityMetadata entityMetadata = null;
			try {
				entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
			} catch (Exception e) {
				logger.error("获取实体标识：" + entityNumber + "表单id：" + formId + "元数据失败", e);
			}
			// A null metadata result, from the failure above or from the read itself, returns the
			// raw code.
			if (entityMetadata == null) {
				return ctrlStrategyValue;
			}
			List<EntityItem<?>> items = entityMetadata.getItems();
			ComboField comboField = null;
			// Only the first item keyed ctrlstrategy that is a combo field is used; an item with
			// that key of another type is passed over.
			for (EntityItem<?> item : items) {
				if ("ctrlstrategy".equals(item.getKey()) && item instanceof ComboField) {
					comboField = (ComboField) item;
					break;
				}
			}
			if (null != comboField) {
				// Compares the code with each combo item's value and returns the matching item's
				// caption in the current locale; with no match the raw code is returned.
				for (ComboItem item : comboField.getItems()) {
					LocaleString localeString = item.getCaption();
					String value = item.getValue();
					if (ctrlStrategyValue.equals(value)) {
						return localeString.getLocaleValue();
					}
				}
			}
			return ctrlStrategyValue;
		}

		/**
		 * 获取控制策略
		 * 
		 * @param entityNumber      实体标识
		 * @param ctrlStrategyValue 默认控制策略
		 * @return 控制策略
		 */
		private String getCtrlStrategy(String entityNumber, String ctrlStrategyValue) {
			String strName = "";

			// The five fixed codes 1, 2, 5, 6 and 7 map to resource strings with no metadata
			// access; every other code goes to getCtrlStrategyByEntity.
			switch (ctrlStrategyValue) {
			case CTRL_STRATEGY_CU_ASSIGN:
				strName = ResManager.loadKDString("逐级分配", "CtrlStrategyListDataProvider_0",
						"sys-ricc-business");
				break;
			case CTRL_STRATEGY_CU_FREE_ASSIGN:
				strName = ResManager.loadKDString("自由分配", "CtrlStrategyListDataProvider_1",
						"sys-ricc-business");
				break;
			case CTRL_STRATEGY_GLOBAL_SHARE:
				strName = ResManager.loadKDString("全局共享", "CtrlStrategyListDataProvider_2",
						"sys-ricc-business");
				break;
			case CTRL_STRATEGY_CU_SHARE:
				strName = ResManager.loadKDString("管控范围内共享", "CtrlStrategyListDataProvider_3",
						"sys-ricc-business");
				break;
			case CTRL_STRATEGY_PRIVATE:
				strName = ResManager.loadKDString("私有", "CtrlStrategyListDataProvider_4",
						"sys-ricc-business");
				break;
			default:
				// Only this branch reads metadata, once per row, so each row with a code outside
				// the fixed set costs one metadata read.
				strName = this.getCtrlStrategyByEntity(entityNumber, ctrlStrategyValue);
				break;
			}
			return strName;
		}
	}

	/**
	 * Reached only when beforeItemClick did not cancel, so for the two transfer buttons at least
	 * one row is selected here.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("refresh".equals(itemKey)) {
			// Refresh focuses a fresh root node and asks the tree to click the root, so the list
			// is reloaded as for a root click with the tree condition cleared.
			TreeView treeView = getControl(TREE_VIEW);
			treeView.focusNode(this.createRootNode());
			treeView.treeNodeClick(ROOT_ID, ROOT_ID);
		}
		// 添加到传输包
		else if (ADD_PACKET_KEY.equalsIgnoreCase(itemKey) || FAST_TRANSFER_KEY.equals(itemKey)) {
			// The action id chosen here comes back as the callback id in confirmCallBack and
			// decides which form opens.
			String actionId = ADD_PACKET_ACTION_KEY;
			if (FAST_TRANSFER_KEY.equals(itemKey)) {
				actionId = FAST_TRANSFER_ACTION_KEY;
			}
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this);
			getView().showConfirm(
					ResManager.loadKDString(
							"基础数据管控策略是系统关键配置，传输会影响系统中数据的管控方式，需谨慎核对传输内容后操作。请再次确认是否传输？",
							"CtrlStrategyListDataProvider_5", "sys-ricc-business"),
					MessageBoxOptions.YesNo, confirmCallBackListener);
		}
	}

	/**
	 * Stops on No; on any other result it reads the selected rows, makes sure the form show
	 * parameter carries a guide, and opens the packet or transfer form.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
			return;
		}
		BillList billList = getControl(BILL_LIST_AP);
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 载入当前单据标识
		Object guideId = formShowParameter.getCustomParam("guideId");
		// The guide parameters are filled only when guideId is absent, so after the first
		// confirmation later ones reuse them. They come from the guide whose number is the control
		// strategy form card, with the packet type set to configuration.
		if (guideId == null || StringUtils.isEmpty(guideId.toString())) {
			DynamicObject bdCtlTransfer = ConfigItemHelper.queryGuideByNumber(BD_CTR_STRATEGY_FORM_CARD, "id,name");
			formShowParameter.setCustomParam("riccFormId", BD_CTR_STRATEGY_FORM_CARD);
			formShowParameter.setCustomParam("packettype", DataPacketTypeEnum.CONFIG.getVal());
			formShowParameter.setCustomParam("guideId", bdCtlTransfer.get("id"));
			formShowParameter.setCustomParam("guideName", bdCtlTransfer.getString("name"));
			formShowParameter.setCustomParam("canAddPacket", true);
		}
		// Both forms get the selected rows, this page id and this plugin's name; a callback id
		// matching neither key opens nothing.
		if (ADD_PACKET_ACTION_KEY.equalsIgnoreCase(callBackId)) {
			ConfigItemHelper.openAddPacketForm(listSelectedRows, getView().getPageId(), null, getView(),
					this.getPluginName());
		} else if (FAST_TRANSFER_ACTION_KEY.equals(callBackId)) {
			ConfigItemHelper.openAddTransferForm(listSelectedRows, getView().getPageId(), null, getView(),
					this.getPluginName());
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Shows success only when the closed form's action id is addPacketClose and it returned
		// the string success; any other return is ignored.
		String actionId = closedCallBackEvent.getActionId();
		// 添加传输包
		if ("addPacketClose".equalsIgnoreCase(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if ("success".equals(returnData)) {
				getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功",
						"CtrlStrategyTransferFormPlugin_0", "sys-ricc-business"));
			}
		}
	}

	/**
	 * Runs when the filter container builds its columns: the enable column goes, app system name
	 * becomes a fast filter, and app system, control view and base data names become scheme filter
	 * columns on the default control strategy entity.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitEvent evt) {
		// 移除启用禁用字段的过滤栏字段
		this.removeEnableFieldFilter(evt);
		// 配置快速过滤字段
		FilterColumn appSystemColumn = new FilterColumn();
		appSystemColumn.setFieldName("appsystem.name");
		LocaleString appSystemLocalStr = new LocaleString(ResManager.loadKDString("应用系统", "CtrlStrategyTransferFormPlugin_5",
				"sys-ricc-business"));
		appSystemColumn.setCaption(appSystemLocalStr);
		// The same caption object is reused for the app system scheme column below.
		evt.getFastFilterColumns().add(appSystemColumn);

		// 添加自定义方案
		List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
		SchemeBaseDataFilterColumn systemSchemeFilterColumn = this.buildSchemeFilterColumn("appsystem.name", appSystemLocalStr);
		schemeFilterColumns.add(systemSchemeFilterColumn);
		SchemeBaseDataFilterColumn viewSchemeFilterColumn = this.buildSchemeFilterColumn("ctrlview.name", 
				new LocaleString(ResManager.loadKDString("控制视图", "CtrlStrategyTransferFormPlugin_6",
				"sys-ricc-business")));
		schemeFilterColumns.add(viewSchemeFilterColumn);
		SchemeBaseDataFilterColumn baseDataSchemeFilterColumn = this.buildSchemeFilterColumn("basedataid.name",
				new LocaleString(ResManager.loadKDString("基础资料", "CtrlStrategyTransferFormPlugin_7",
				"sys-ricc-business")));
		schemeFilterColumns.add(baseDataSchemeFilterColumn);
	}

	/**
	 * 移除启用禁用字段的过滤栏字段
	 * 
	 * @param evt 过滤容器初始化事件
	 */
	private void removeEnableFieldFilter(FilterContainerInitEvent evt) {
		// Finds the first column named enable in the common list and removes it after the loop
		// ends, since removing inside a for-each over the same list would throw
		// ConcurrentModificationException; the scheme list is handled the same way. At most one
		// enable column per list is removed.
		FilterColumn commonEnableFilterColumn = null;
		for (FilterColumn commonFilterColumn : evt.getCommonFilterColumns()) {
			if ("enable".equals(commonFilterColumn.getFieldName())) {
				commonEnableFilterColumn = commonFilterColumn;
				break;
			}
		}
		if (commonEnableFilterColumn != null) {
			evt.getCommonFilterColumns().remove(commonEnableFilterColumn);
		}
		FilterColumn schemeEnableFilterColumn = null;
		for (FilterColumn commonFilterColumn : evt.getSchemeFilterColumns()) {
			if ("enable".equals(commonFilterColumn.getFieldName())) {
				schemeEnableFilterColumn = commonFilterColumn;
				break;
			}
		}
		if (schemeEnableFilterColumn != null) {
			evt.getSchemeFilterColumns().remove(schemeEnableFilterColumn);
		}
	}

	/**
	 * 构造自定义方案过滤字段
	 * 
	 * @param fieldName   字段标识
	 * @param caption     字段名称
	 * @return 自定义方案过滤字段
	 */
	private SchemeBaseDataFilterColumn buildSchemeFilterColumn(String fieldName, LocaleString caption) {
		// Each column is bound to the default control strategy entity type from the metadata
		// cache, so its field path is resolved against that entity.
		MainEntityType ctrlEntityType = EntityMetadataCache.getDataEntityType(BD_DEF_CTRL_STRTGY);
		SchemeBaseDataFilterColumn schemeFilterColumn = new SchemeBaseDataFilterColumn();
		schemeFilterColumn.setFieldName(fieldName);
		schemeFilterColumn.setEntityType(ctrlEntityType);
		schemeFilterColumn.setCaption(caption);
		return schemeFilterColumn;
	}

	@Override
	public void click(SearchClickEvent evt) {
		// Runs when the filter container searches. Both filter lists of the list control are
		// rewritten: the client list takes the container's filters, the query list takes the fast
		// filters, and then the tree's focused node adds its own condition to the query list.
		BillList billList = getControl(BILL_LIST_AP);

		// The filter container's conditions replace those of the list's last search or tree click
		// before the tree condition is added.
		List<QFilter> clientQueryFilter = billList.getClientQueryFilterParameter().getQFilters();
		clientQueryFilter.clear();
		clientQueryFilter.addAll(evt.getFilterParameter().getQFilters());

		List<QFilter> qFilters = evt.getFastQFilters();
		List<QFilter> fastQueryFilters = billList.getQueryFilterParameter().getQFilters();
		fastQueryFilters.clear();
		fastQueryFilters.addAll(qFilters);

		// 树控件
		TreeView treeView = getControl(TREE_VIEW);
		// The tree condition set by treeNodeClick was cleared above with the other query filters,
		// so it is rebuilt here from the focused node.
		String focusNodeId = treeView.getTreeState().getFocusNodeId();

		// 云节点为全部则不需要应用系统条件
		if (ROOT_ID.equals(focusNodeId)) {
			// 刷新列表
			this.getView().updateView(billList.getKey());
			return;
		}
		
		
		// A cloud node limits rows to the deployed apps of that cloud; any other node id is taken
		// as a base data entity number.
		boolean isCloud = this.isCloudTreeNode(focusNodeId);
		if (isCloud) {
			Set<String> appSet = this.getCloudAppIdSet(focusNodeId);
			QFilter appSystemIdQf = new QFilter("appsystem","in", appSet);
			fastQueryFilters.add(appSystemIdQf);
		} else {
			// 查询叶子节点为基础资料
			QFilter appSystemIdQf = new QFilter("basedataid","=", focusNodeId);
			fastQueryFilters.add(appSystemIdQf);
		}
		
		// 刷新列表
		this.getView().updateView(billList.getKey());
	}

	/**
	 * Enter in the search box: blank text rebuilds the tree from scratch, any other text goes to
	 * searchAllCloudTreeByText.
	 */
	@Override
	public void search(SearchEnterEvent event) {
		TreeView treeView = getControl(TREE_VIEW);
		String searchText = event.getText();
		// 输入框为空时刷新树
		if (StringUtils.isBlank(searchText)) {
			// All nodes are deleted first so the reloaded root is not added beside the old one;
			// the search caches are left as they are.
			treeView.deleteAllNodes();
			loadAllCloudTree();
			return;
		}
		this.searchAllCloudTreeByText(searchText, treeView);
	}

	/**
	 * 加载所有云树
	 */
	private void loadAllCloudTree() {
		// Builds a root node with one child per cloud and records their ids under DATA_CLOUD. With
		// no clouds only the root is shown and DATA_CLOUD is not written, so isCloudTreeNode keeps
		// any earlier list or finds none.
		List<Map<String, String>> bizCloudNodeList = this.getBizCloud();
		// 根节点
		TreeNode rootNode = this.createRootNode();
		if (bizCloudNodeList == null || bizCloudNodeList.isEmpty()) {
			this.addNodeForTreeView(rootNode);
			return;
		}
		List<String> cloudDataList = new ArrayList<>(16);
		for (Map<String, String> cloud : bizCloudNodeList) {
			TreeNode treeNode = new TreeNode();
			String cid = cloud.get("id");
			treeNode.setId(cid);
			treeNode.setText(cloud.get("name"));
			// Cloud nodes are built with an empty child list; their base data children are added
			// by queryTreeNodeChildren.
			treeNode.addChildren(new ArrayList<>());
			treeNode.setParentid(ROOT_ID);
			rootNode.addChild(treeNode);
			cloudDataList.add(cid);
		}
		// 云数据
		getPageCache().put(DATA_CLOUD, SerializationUtils.toJsonString(cloudDataList));
		this.addNodeForTreeView(rootNode);
	}

	/**
	 * 显示所有云树
	 * 
	 * @param rootNode 根节点
	 */
	private void addNodeForTreeView(TreeNode rootNode) {
		// Adds the whole root subtree, focuses the root and expands it so the cloud nodes show at
		// once.
		TreeView treeView = getControl(TREE_VIEW);
		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.expand(ROOT_ID);
		
	}

	/**
	 * 查询所有基础资料树
	 * @param searchText   查询字符串
	 * @param tree         树控件
	 */
	private void searchAllCloudTreeByText(String searchText, TreeView tree) {
		// Pressing Enter again with the same text steps through the matches instead of searching
		// again. The page-id-prefixed keys hold the last text and the matched nodes as JSON; the
		// text is stored before comparing, so the next call compares against this one.
		List<TreeNode> treeNodes = new ArrayList<>();
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String searchNodesCacheKey = this.getView().getPageId() + CACHE_KEY_SEARCH_NODES;
		String oldSearchTextCacheKey = this.getView().getPageId() + CACHE_KEY_OLD_SEARCH_TEXT;
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey, searchText);
		
		// Same text as last time reuses the cached nodes; new text runs searchTreeNode and caches
		// its result, even when it is empty.
		if (searchText.equals(oldSearchText)) {
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isNotBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		} else {
			treeNodes = this.searchTreeNode(searchText);
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
		final String lastCheckNodeIndexKey = "last_check_node_index";
		if (null != treeNodes && !treeNodes.isEmpty()) {
			// For new text the first match is shown: its cloud's children are requested, the node
			// is focused and clicked so the list filters to it, and the step index starts at 0.
			if (!searchText.equals(oldSearchText)) {
				// 查找节点
				TreeNode node = treeNodes.get(0);
				tree.queryTreeNodeChildren("", node.getParentid());
				tree.focusNode(node);
				tree.treeNodeClick(node.getParentid(), node.getId());
				this.getPageCache().put(lastCheckNodeIndexKey, "0");
				return;
			}
			if (treeNodes.size() > 1) {
				// Steps to the next match with wraparound. With 3 matches, stored index 1 gives 2;
				// stored index 2 gives 3, which equals the size, so it wraps to 0 and the
				// completion notice shows because the whole list has been passed.
				int lastIndex = Integer.parseInt(this.getPageCache().get(lastCheckNodeIndexKey));
				int newIndex = lastIndex + 1 >= treeNodes.size() ? 0 : lastIndex + 1;
				TreeNode node = treeNodes.get(newIndex);
				tree.queryTreeNodeChildren("", node.getParentid());
				tree.focusNode(node);
				tree.treeNodeClick(node.getParentid(), node.getId());
				this.getPageCache().put(lastCheckNodeIndexKey, String.valueOf(newIndex));
				// 搜索完成给予提示
				if (lastIndex + 1 == treeNodes.size()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成",
							"CtrlStrategyTransferFormPlugin_2",
							"sys-ricc-business"));
				}
			} else {
				// With a single match the node is clicked again only if focus has moved off it;
				// the completion notice shows every time.
				TreeNode node = treeNodes.get(0);
				if (!node.getId().equals(tree.getTreeState().getFocusNodeId())) {
					tree.queryTreeNodeChildren("", node.getParentid());
					tree.focusNode(node);
					tree.treeNodeClick(node.getParentid(), node.getId());
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成",
						"CtrlStrategyTransferFormPlugin_2",
						"sys-ricc-business"));
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("业务对象不存在", "CtrlStrategyTransferFormPlugin_1",
							"sys-ricc-business"));
			// No matches clears the step index, so the next match list starts fresh.
			this.getPageCache().remove(lastCheckNodeIndexKey);
		}
	}

	/**
	 * Finds base data whose entity name in the current language contains the text, keeps those
	 * with a default control strategy row whose app is deployed, and returns one node per match
	 * under that app's cloud. Entity numbers must be unique in the first query, since toMap throws
	 * on duplicate keys.
	 */
	private List<TreeNode> searchTreeNode(String searchText) {
		String localeId = RequestContext.get().getLang().name();
		QFilter[] entityFilters = new QFilter[] { new QFilter("name", "like", "%" + searchText + "%"),
				new QFilter("name.localeid", "=", localeId) };
		DynamicObjectCollection entityData = QueryServiceHelper.query("bos_entitymeta", "number, name", entityFilters);
		Map<String, String> entityDataMap = entityData.stream()
				.collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("name")));

		// No matching entity name means no node and no SQL.
		if (entityDataMap.size() == 0) {
			return Collections.emptyList();
		}

		// One ? per entity number, for example three numbers give in(?,?,?), with the parameters
		// in the same order as the placeholders.
		StringBuilder paramsStr = new StringBuilder();
		SqlParameter[] params = new SqlParameter[entityDataMap.size()];
		int i = 0;
		for (String entity : entityDataMap.keySet()) {
			if (i > 0) {
				paramsStr.append(',');
			}
			paramsStr.append('?');
			params[i] = new SqlParameter(":FBASEDATAID", java.sql.Types.VARCHAR, entity);
			i++;
		}
		
		String dcssql = "select bct.FBASEDATAID, bct.FAPPSYSTEMID from T_BD_DefaultCtrlStrategy bct  where bct.FBASEDATAID in("+ paramsStr+ ") ";
		Map<String, String> bdAppMap = DB.query(DBRoute.basedata, dcssql, params, rs -> {
			Map<String, String> bdAppMapping = new HashMap<>(16);
			// A base data id with several rows keeps the app of the last row read.
			while (rs.next()) {
				bdAppMapping.put(rs.getString(1), rs.getString(2));
			}
			return bdAppMapping;
		});
		 if (bdAppMap == null || bdAppMap.size() == 0) {
			return Collections.emptyList();
		 }
		Set<String> appSet = new HashSet<>(bdAppMap.size());
		appSet.addAll(bdAppMap.values());
		
		
		// Only deployed apps, deploystatus 2, give a cloud here; visibility is not checked, unlike
		// in getBizCloud.
		QFilter[] bizAppF = new QFilter[] {
			 new QFilter("id", "in", appSet),
			 new QFilter("deploystatus", "=",  "2")};
		DynamicObjectCollection bizApp = QueryServiceHelper.query("bos_devportal_bizapp", "id, bizcloud", bizAppF);
		Map<String, String> appCloudMap = bizApp.stream()
				.collect(Collectors.toMap(p -> p.getString("id"), p -> p.getString("bizcloud")));
		
		
		List<TreeNode> treeNodes = new ArrayList<>(32);
		for (Map.Entry<String, String> entry : bdAppMap.entrySet()) {
			String cloudId = appCloudMap.get(entry.getValue());
			// Entries whose app has no deployed cloud are dropped; each node's parent id is the
			// cloud id, its id the entity number and its text the entity name.
			if(StringUtils.isNotEmpty(cloudId)) {
				String entityName = entityDataMap.get(entry.getKey());
				treeNodes.add(new TreeNode(cloudId, entry.getKey(), entityName));
			}
		}

		return treeNodes;
	}

	/**
	 * 获取云集合
	 * 
	 * @return 云的id与名称
	 */
	private List<Map<String, String>> getBizCloud() {

		// Every app id with a default control strategy row is read first. Only deployed, visible
		// apps among them give clouds, and those clouds are kept only if visible, outside the
		// run-mode cloud blacklist and named in the current language.
		String dcssql = "select FAPPSYSTEMID from T_BD_DefaultCtrlStrategy ";
		Set<String> appSet = DB.query(DBRoute.basedata, dcssql, rs -> {
			Set<String> appIds = new HashSet<>(32);
			while (rs.next()) {
				String app = rs.getString(1);
				appIds.add(app);
			}
			return appIds;
		});
		
		
		// 云黑名单
		Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
		String localeId = RequestContext.get().getLang().name();
		
		QFilter[] bizAppF = new QFilter[] {
				new QFilter("deploystatus", "=", "2"),
				new QFilter("visible", "=", "1"),
				//过滤是否配置了基础数据管控方案
				new QFilter("id","in",appSet)
		};
		DynamicObjectCollection bizApps = QueryServiceHelper.query("bos_devportal_bizapp", "bizcloud", bizAppF);
		List<String> bizCloudId = new ArrayList<>(bizApps.size());
		for (DynamicObject bizApp : bizApps) {
			// The same cloud can be added more than once; the in filter below only needs the
			// values.
			bizCloudId.add(bizApp.getString("bizcloud"));
		}
		
		QFilter[] cloudF = new QFilter[] { 
				new QFilter("visible", "=", "1"),
				new QFilter("name.localeid", "=", localeId), 
				new QFilter("id", "in", bizCloudId),
				new QFilter("id", "not in", cloudBlackListMap.keySet()) };
		DynamicObjectCollection clouds = QueryServiceHelper.query("bos_devportal_bizcloud", "id, name", cloudF);
		List<Map<String, String>> result = new ArrayList<>(clouds.size());
		for (DynamicObject cloud : clouds) {
			Map<String, String> cloudMap = new HashMap<>();
			cloudMap.put("id", cloud.getString("id"));
			cloudMap.put("name", cloud.getString("name"));
			result.add(cloudMap);
		}
		return result;
	}
	
	/**
	 * Rewrites only the query filter list: the root leaves it empty, a cloud node sets the app
	 * condition, any other node sets the base data condition. The client filters set in click
	 * stay, while the fast filters from click are dropped by the clear.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent tne) {
		// 获取树节点id
		String nodeId = this.getNodeId(tne);
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}
		// 判断节点是否为云
		boolean isCloud = this.isCloudTreeNode(nodeId);
		BillList billList = this.getControl(BILL_LIST_AP);
		List<QFilter> queryFilters = billList.getQueryFilterParameter().getQFilters();
		// 判断是否是根节点
		if (ROOT_ID.equals(nodeId)) {
			queryFilters.clear();
		} else {
			// The condition of the node clicked before goes, with those added by click().
			queryFilters.clear();
			if (isCloud) {
				Set<String> appSet = this.getCloudAppIdSet(nodeId);
				QFilter appSystemIdQf = new QFilter("appsystem","in", appSet);
				queryFilters.add(appSystemIdQf);
			} else {
				// 查询2级为基础数据树的时候将应用系统id修改为基础数据id
				QFilter appSystemIdQf = new QFilter("basedataid","=", nodeId);
				queryFilters.add(appSystemIdQf);
			}
		}
		this.getView().updateView(billList.getKey());
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent tne) {
		// Fills a cloud node's children when the tree asks for them; non-cloud nodes and clouds
		// without base data get nothing. Each child's id is the entity number and its text the
		// localized entity name.
		String nodeId = this.getNodeId(tne);
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}
		boolean isCloud = this.isCloudTreeNode(nodeId);
		// 如果不是云节点则直接返回
		if (!isCloud) {
			return;
		}
		List<Map<String, String>> baseList = this.getBaseDataByCloud(nodeId);
		if (baseList == null || baseList.isEmpty()) {
			return;
		}
		TreeView tv = getControl(TREE_VIEW);
		for (Map<String, String> baseObjMap : baseList) {
			TreeNode treeNode = new TreeNode();
			treeNode.setParentid(nodeId);
			treeNode.setText(baseObjMap.get("name"));
			treeNode.setId(baseObjMap.get("number"));
			tv.addNode(treeNode);
		}
		tv.expand(nodeId);
	}
	
	/**
	 * 获取云下管控方案
	 * 
	 * @param nodeId 云节点id
	 * @return 云下基础资料
	 */
	private List<Map<String, String>> getBaseDataByCloud(String nodeId) {
		// Walks from the cloud to its deployed apps, then to their default control strategy rows,
		// then to entity metadata; an empty result at any step returns the empty list.
		List<Map<String, String>> baseList = new ArrayList<>(2);
		Set<String> appSet = getCloudAppIdSet(nodeId);
		if (appSet == null || appSet.isEmpty()) {
			return baseList;
		}
		// One ? and one parameter per app, in the same order, for example two apps give in (?,?).
		StringBuilder paramsStr = new StringBuilder();
		SqlParameter[] params = new SqlParameter[appSet.size()];
		int i = 0;
		for (String app : appSet) {
			if (i > 0) {
				paramsStr.append(',');
			}
			paramsStr.append('?');
			params[i] = new SqlParameter(F_APP_ID, java.sql.Types.VARCHAR, app);
			i++;
		}
		String entityNumberSql = " select bct.FBASEDATAID from T_BD_DefaultCtrlStrategy bct  where bct.FAPPSYSTEMID in ("+paramsStr+") ";
		Set<String> entityNumberSet = DB.query(DBRoute.basedata, entityNumberSql, params, rs ->{
			Set<String> entityNumbers = new HashSet<>(32);
			while (rs.next()) {
				entityNumbers.add(rs.getString(1));
			}
			return entityNumbers;
		});
		if (entityNumberSet == null || entityNumberSet.isEmpty()) {
			return baseList;
		}
		return this.getBaseDataByEntityNumber(entityNumberSet);
	}

	/**
	 * 获取应用系统id
	 * 
	 * @param cloudId 云id
	 * @return 应用系统id
	 */
	private Set<String> getCloudAppIdSet(String cloudId) {
		// Returns the ids of the cloud's deployed apps as strings; a cloud with no deployed app
		// yields an empty set.
		QFilter[] appF = new QFilter[] { 
				new QFilter("deploystatus", "=", "2"),
				new QFilter("bizcloud", "=", cloudId)
		};
		DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id", appF);
		return apps.stream().map(f -> f.get("id").toString()).collect(Collectors.toSet());
	}

	/**
	 * 根据基础资料实体标识获取实体
	 * 
	 * @param entityNumberSet 基础资料实体标识
	 * @return 基础资料
	 */
	private List<Map<String, String>> getBaseDataByEntityNumber(Set<String> entityNumberSet) {

		// Entity numbers with no name in the current language are left out, so the result can be
		// shorter than the input set.
		String localeId = RequestContext.get().getLang().name();
		QFilter[] entityF = new QFilter[] { new QFilter("number", "in", entityNumberSet),
				new QFilter("name.localeid", "=", localeId) };
		DynamicObjectCollection entities = QueryServiceHelper.query("bos_entitymeta", "number, name", entityF);
		List<Map<String, String>> result = new ArrayList<>(entities.size());
		for (DynamicObject entry : entities) {
			Map<String, String> entity = new HashMap<>();
			entity.put("number", entry.getString("number"));
			entity.put("name", entry.getString("name"));
			result.add(entity);
		}
		return result;
	}

	/**
	 * 根据树节点事件获取树节点id
	 * 
	 * @param treeNodeEvent 树节点事件
	 * @return 树节点id
	 */
	private String getNodeId(TreeNodeEvent treeNodeEvent) {
		// The node id object is cast to String; a missing id gives null, which both tree handlers
		// treat as nothing to do.
		String nodeId = null;
		if (treeNodeEvent.getNodeId() != null) {
			nodeId = (String) treeNodeEvent.getNodeId();
		}
		return nodeId;
	}

	/**
	 * 判断节点是否为云节点
	 * 
	 * @param nodeId 节点id
	 * @return 是否为云节点
	 */
	private boolean isCloudTreeNode(String nodeId) {
		// A node counts as a cloud only when its id is in the DATA_CLOUD list, so the root id -1
		// and base data numbers are not clouds. Before any list is cached every id is treated as
		// non-cloud.
		boolean isCloud = false;
		List<String> cloudList = null;
		if (getPageCache().get(DATA_CLOUD) != null) {
			cloudList = SerializationUtils.fromJsonStringToList(getPageCache().get(DATA_CLOUD), String.class);
		}
		if (cloudList == null) {
			return isCloud;
		}
		for (String cloudId : cloudList) {
			if (cloudId.equals(nodeId)) {
				isCloud = true;
				break;
			}
		}
		return isCloud;
	}

	/**
	 * 创建根节点：全部
	 * 
	 * @return 根节点：全部
	 */
	private TreeNode createRootNode() {
		// 根节点
		return new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "CtrlStrategyTransferFormPlugin_3",
				"sys-ricc-business"), true);
	}

	/**
	 * Cancels the two transfer buttons when no list row is selected, so itemClick never asks to
	 * confirm an empty transfer.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (ADD_PACKET_KEY.equals(key) || FAST_TRANSFER_KEY.equals(key)) {
			BillList billList = getControl(BILL_LIST_AP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请先选择需要传输的数据",
						"CtrlStrategyTransferFormPlugin_4",
						"sys-ricc-business"));
				evt.setCancel(true);
			}
		}
	}
}
