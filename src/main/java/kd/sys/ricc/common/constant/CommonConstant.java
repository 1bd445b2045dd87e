/*
 * Loads localized message templates for String.format from the sys-ricc-business resources, each
 * under its own key.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共常量
 */
public class CommonConstant {

    /**
     * 导出明细的标题，两个%s均为配置项名称
     */
    public static String getSelectedTitle() {
        // Ends with a header row whose index, number and name columns are separated by two tabs,
        // the same layout the listed export rows use.
        return ResManager.loadKDString("%s：本次导出的%s数据如下%n序号\t\t编码\t\t名称%n", "CommonConstant_0", "sys-ricc-business");
    }

    public static String getImportFileErrorTip() {
        return ResManager.loadKDString("“%s”导入数据文件出错。", "CommonConstant_1", "sys-ricc-business");
    }

    public static String getExportFileErrorTip() {
        return ResManager.loadKDString("“%s”导出数据文件出错。", "CommonConstant_2", "sys-ricc-business");
    }
}
