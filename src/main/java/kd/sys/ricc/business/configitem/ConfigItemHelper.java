/*
 * Looks up configuration guides by the number of their page and opens the add-to-packet or
 * fast-transfer form as a modal dialog over a calling form. Both open methods share one routine
 * that copies the guide parameters from the caller's own show parameters. It then adds the
 * selected rows, the parent page id and the caller's custom parameters. It registers a close
 * callback with one fixed action id on the plugin the caller names, so that plugin handles the
 * result of either form.
 */
package kd.sys.ricc.business.configitem;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 配置项引导与添加传输包
 */
public class ConfigItemHelper {

    /**
     * The query in queryGuideByNumber filters on page.number, so callers pass a form number rather
     * than a guide code.
     */
    private static final String GUIDE_ENTITY = "ricc_configguide";
    /** 添加到传输包 */
    private static final String ADD_PACKET_FORM = "ricc_addpacket";
    /** 快速传输 */
    private static final String ADD_TRANSFER_FORM = "ricc_fasttransfer";
    /**
     * Action id of the close callback; the calling plugin sees the same id whether the packet or
     * the transfer form closed.
     */
    private static final String ADD_PACKET_CLOSE = "addPacketClose";
    /** 调用方表单上的引导参数 */
    private static final String[] GUIDE_PARAMS = {"riccFormId", "packettype", "guideId", "guideName", "canAddPacket"};

    /**
     * 按页面编码查询配置项引导
     */
    public static DynamicObject queryGuideByNumber(String number, String fields) {
        // fields is the comma-separated list of properties to load, such as "id,name,page".
        return BusinessDataServiceHelper.loadSingle(GUIDE_ENTITY, fields, new QFilter("page.number", "=", number).toArray());
    }

    public static void openAddPacketForm(ListSelectedRowCollection selectedRows, String parentPageId, Map<String, Object> customParam,
                                         IFormView view, String pluginName) {
        // Differs from openAddTransferForm only in the form that is opened.
        openForm(ADD_PACKET_FORM, selectedRows, parentPageId, customParam, view, pluginName);
    }

    public static void openAddTransferForm(ListSelectedRowCollection selectedRows, String parentPageId, Map<String, Object> customParam,
                                           IFormView view, String pluginName) {
        openForm(ADD_TRANSFER_FORM, selectedRows, parentPageId, customParam, view, pluginName);
    }

    /**
     * 以模态方式打开表单，传入勾选的数据、自定义参数和引导参数，关闭时回调调用方插件
     */
    private static void openForm(String formId, ListSelectedRowCollection selectedRows, String parentPageId,
                                 Map<String, Object> customParam, IFormView view, String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Guide values come from the calling form's show parameters, so the opened form sees the
        // same guide context as its caller.
        FormShowParameter parentParameter = view.getFormShowParameter();
        for (String key : GUIDE_PARAMS) {
            showParameter.setCustomParam(key, parentParameter.getCustomParam(key));
        }
        // The opened form receives the same collection object, not a copy made here.
        showParameter.setCustomParam("selectedRows", selectedRows);
        showParameter.setCustomParam("parentPageId", parentPageId);
        showParameter.setCustomParam("custparam", customParam);
        // pluginName must be the caller's plugin class, whose close handler checks
        // ADD_PACKET_CLOSE.
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, ADD_PACKET_CLOSE));
        view.showForm(showParameter);
    }
}
