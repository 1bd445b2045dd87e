/*
 * Exports and imports print template settings as a zip file, using the print service's own import
 * and export and not the JSON packet base. Export checks permission and then picks the templates:
 * all of them, optionally limited by a serialized filter, when nothing is selected, or else only
 * the selected templates of type "B". It asks the print service to export them, takes the
 * attachment path from the returned URL's taskId and copies that file to a local zip. Import
 * checks permission, feeds the uploaded file to the print import and turns its counts and messages
 * into the result. In both directions success means that no error text was collected.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 打印模板配置导出与导入。
 *
 */
public class PrintTplImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(PrintTplImpl.class);
    private static final String BOS_MANAGE_PRINT_TPL = "bos_manageprinttpl";
    private static final String PRINT_TPL_ID_ID = "printtplid_id";
    /**
     * This instance is used only for exports; importPacket creates its own PrintTplImpExp.
     */
    private final PrintTplImpExp tplImpExp = new PrintTplImpExp();

    /**
     * 导出权限点
     */
    private static final String PRINT_EXPORT_PERM = "2/B5HI/S4MOW";

    /**
     * 导入权限点
     */
    private static final String PRINT_IMPORT_PERM = "2/B541DS7VZW";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> customParam = sdpInputParams.getParam();
        String entityName = (String) customParam.get("entityname");
        String appId = (String) customParam.get("bizappid");
        // 权限校验
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, BOS_MANAGE_PRINT_TPL, entityName, sdpOutputParams, PRINT_EXPORT_PERM);
        if (!hasPermission) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        List<String> tplidList = new ArrayList<>(10);

        Object[] primaryKeyValues = sdpInputParams.getSelectRows().getPrimaryKeyValues();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        boolean isFullExport = false;

        // 未勾选数据时全部导出
        if (primaryKeyValues.length <= 0) {
            isFullExport = true;
        }
        // The type "B" condition is used only in the selected-rows branch below; a full export
        // loads whatever the optional filter matches.
        QFilter newTplFilter = new QFilter("type", "=", "B");
        Map<Object, DynamicObject> printDatas;
        if (isFullExport) {
            // 全部导出
            List<QFilter> qFilterList = new ArrayList<>(1);
            String filter = DataPacketHelper.getFilters(customParam);
            // Without a serialized filter the list stays empty and the load runs with no filter at
            // all.
            if (filter != null) {
                QFilter qFilter = QFilter.fromSerializedString(filter);
                qFilterList.add(qFilter);
            }
            printDatas = BusinessDataServiceHelper.loadFromCache(BOS_MANAGE_PRINT_TPL, "printtplid.id, printtplid.number, printtplid.name", qFilterList.toArray(new QFilter[0]));
        } else {
            // 个别导出，只加载新版本打印模板
            printDatas = BusinessDataServiceHelper.loadFromCache(BOS_MANAGE_PRINT_TPL, "printtplid.id, printtplid.number, printtplid.name", newTplFilter.and("id", "in", primaryKeyValues).toArray());
            // Ids that are not of type "B" do not load, so fewer rows than ids means an old-style
            // template was selected. For example, 3 ids with 2 loaded rows gives 3 > 2: the
            // message is appended and nothing is exported.
            if (primaryKeyValues.length > printDatas.size()) {
                logger.error("勾选数据存在旧模板，旧模板不支持导出。");
                sdpOutputParams.append(ResManager.loadKDString("勾选数据存在旧模板，旧模板不支持导出。", "PrintTplImpl_0", "sys-ricc-business"));
                return sdpOutputParams;
            }
        }
        StringBuilder selectedInfo = new StringBuilder(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        // The counter rises only for rows whose printtplid loads, so the listed lines stay
        // numbered 1, 2, 3 without gaps.
        int i = 1;
        for (Map.Entry<Object, DynamicObject> entry : printDatas.entrySet()) {
            DynamicObject entryValue = entry.getValue();
            tplidList.add(entryValue.getString(PRINT_TPL_ID_ID));
            DynamicObject printtplInfo = entryValue.getDynamicObject("printtplid");
            if (printtplInfo != null) {
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i++, printtplInfo.getString("number"), printtplInfo.getString("name")));
            }
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        // 需要下载的文件名
        String localFile = sdpInputParams.getLocalPath() + File.separator + System.currentTimeMillis() + ".zip";
        String tempUrl = null;
        try {
            // 导出打印模板并获取附件路径
            String url = tplImpExp.doExport(tplidList, 5000);
            URI uri = new URI(url);
            String queryStr = uri.getQuery();
            String taskId = parseQueryParameter(queryStr, "taskId");
            PrtAttach attach = BosPrintServiceHelper.getPrtAttach(taskId);
            List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
            if (!CollectionUtils.isEmpty(attachDetails)) {
                tempUrl = attachDetails.get(0).getFilePath();
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导出异常。", "PrintTplImpl_1", "sys-ricc-business"), e);
        }

        if (StringUtils.isBlank(tempUrl)) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // 下载文件到临时目录
        try (InputStream inStream = BosPrintServiceHelper.getFileInputStream(tempUrl);
             FileOutputStream fileOutputStream = new FileOutputStream(localFile);) {
                // read returns how many bytes it actually filled, and only that many are written,
                // so the last partial chunk is copied correctly.
                int byteTemp;
                byte[] bytes = new byte[1024];
                while ((byteTemp = inStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, byteTemp);
                }
            }catch (Exception e) {
                logger.error(e);
                sdpOutputParams.append(ResManager.loadKDString("下载打印模板出现异常。", "PrintTplImpl_2", "sys-ricc-business"), e);
            }
        // Success is decided by whether error text was collected, so a download error appended
        // above makes the export fail.
        boolean success = sdpOutputParams.getError().length() <= 0 ;
        sdpOutputParams.setSuccess(success);
        // 设置导出文件路径
        sdpOutputParams.setExportFilePath(localFile);
        // Reports progress as the selected count out of the selected count, that is, finished.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,sdpInputParams.getSelectRows().size(),sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    /**
     * 提取命令url中指定参数值
     *
     * @param query     字符串
     * @param paramName 参数名称
     * @return
     */
    private String parseQueryParameter(String query, String paramName) {
        // Splits the query on "&" and returns the value of the first pair whose name matches
        // exactly, or null when the query or name is null or no pair matches.
        if (query == null || paramName == null) return null;
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // idx > 0 skips pairs that have no "=" or an empty name, such as "flag" or "=x".
            if (idx > 0) {
                String name = pair.substring(0, idx);
                if (name.equals(paramName)) {
                    // The value is returned as it is, without URL decoding, and only the first "="
                    // splits the pair, so "taskId=a=b" gives "a=b".
                    return pair.substring(idx + 1);
                }
            }
        }
        return null;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> inputParam = sdpInputParams.getParam();
        // 返回结果
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 安装包中携带的模块信息
        DynamicObject guide = (DynamicObject) inputParam.get("guideInfo");
        String entityName = guide.getString("name");
        String appId = guide.getString("page.bizappid");
        // 权限校验
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, BOS_MANAGE_PRINT_TPL, entityName, sdpOutputParams, "47150e89000000ac", PRINT_IMPORT_PERM);
        if (!hasPermission) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // 导入接收到压缩包后执行打印模板导入
        String fileUrl = (String) inputParam.get("fileUrl");
        AbstractImpExp<PrintTplService, PrintTplMetaXml> impExpService = new PrintTplImpExp();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The try-with-resources closes the attachment stream whether the import succeeds or
        // throws.
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            Map<String, Object> result = impExpService.doImport(inputStream);
            int success = (int) result.get("success");
            int count = (int) result.get("count");
            @SuppressWarnings("unchecked")
            List<String> errMsg = (List<String>) result.get("message");
            // 没有模板被解析
            if (count == 0) {
                String showMsg = ResManager.loadKDString("打印模板解析失败！%s", "PrintTplImpl_3", "sys-ricc-business");
                showMsg = String.format(showMsg, StringUtils.join(errMsg.toArray(),"\n"));
                sdpOutputParams.append(showMsg);
            }
            // Adds a summary when some templates failed; for example count 5 with success 3
            // reports 5 templates, 3 imported. When the count is 0 and success is 0, this branch
            // does not run.
            if (success != count) {
                String showMsg = ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。失败原因：\n%3$s", "PrintTplImpl_6", "sys-ricc-business");
                showMsg = String.format(showMsg, count, success, StringUtils.join(errMsg.toArray(), "\n"));
                sdpOutputParams.append(showMsg);
            }
            // 成功失败统计信息
            Map<String, Object> param = new HashMap<>(2);
            param.put("successCount", success);
            // The failed count is derived as count - success, giving 2 in the example above.
            param.put("failedCount", count - success);
            sdpOutputParams.setParam(param);

        } catch (IOException e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导入出现异常。", "PrintTplImpl_5", "sys-ricc-business"), e);
        }

        // As in export, the result depends only on whether error text was collected.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        return sdpOutputParams;
    }
}
