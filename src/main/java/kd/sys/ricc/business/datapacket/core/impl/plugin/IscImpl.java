/*
 * Exports and imports integration-center configuration records as a data packet by calling the isc
 * app's IscResourceService. Export uses the selected rows, or all rows matching the packet filters
 * when none are selected. It splits them into batches, writes each batch's exported text to its
 * own file under the local path, reports progress, zips the directory and builds a numbered list
 * of the exported records. Import checks permissions, then reads the uploaded zip entry by entry
 * with GBK names and imports each non-empty entry. It sorts the returned results into main and
 * dependency resources and appends a readable report. Only main resources are counted as succeeded
 * or failed in the output parameters.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 集成中心云配置项打包操作
 */
public class IscImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(IscImpl.class);

    /**
     * Batch size passed to BatchSplitUtil.splitBatch; each resulting batch becomes one service
     * call and one file.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Permission item id handed to DataPacketHelper.checkPermissions when importing.
     */
    private static final String ISC_EXPORT_PERM = "1O5+W+HT1WD4";

    /**
     * Key under which each import result map holds a LocaleString entity name; all three report
     * writers read it.
     */
    private static final String ENTITY_NAME = "entityName";

    /**
     * Export flow: collect rows, write one file per batch, zip the local path, then describe what
     * was exported; the first batch failure ends the export without a zip.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("输入参数有误，导入失败。", "IscImpl_0", "sys-ricc-business"));
            return sdpOutputParams;
        }

        // 获取待导出记录
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        Map<String, Object> customParam = sdpInputParams.getParam();
        // entityname is the display name used for the zip and the list title; entitynumber
        // identifies the form for querying and for the export service.
        String entityName = (String) customParam.get("entityname");
        String entityNumber = (String) customParam.get("entitynumber");
        // An empty selection means export everything: rows come from a query on entitynumber with
        // the packet's custom filters.
        if (selectRows.isEmpty()) {
            logger.info("集成服务云配置项一键打包导出数据开始");
            // 自定义的打包查询过滤条件
            String filters = DataPacketHelper.getFilters(customParam);
            // 获取集成云配置项列表中所有的数据
            selectRows = CommonQuery.getAllSelectData(entityNumber, filters);
        }

        // Still empty after the fallback query, so nothing is written and the result is marked
        // failed.
        if (selectRows.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("暂无可导出数据。", "IscImpl_1", "sys-ricc-business")).append('\n');
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        int totalSize = selectRows.size();
        // 导包进度参数
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // 按批次拆分待导出记录
        List<List<ListSelectedRow>> splitBatchList = BatchSplitUtil.splitBatch(selectRows, BATCH_SIZE);
        int completeNum = 0;
        for (int i = 0; i < splitBatchList.size(); i++) {
            List<ListSelectedRow> oneBatchList = splitBatchList.get(i);
            // Only primary keys are sent to the export service; number and name are used later for
            // the summary list.
            List<Object> selectedIds = new ArrayList<>(4);
            for (ListSelectedRow selectedRow : oneBatchList) {
                selectedIds.add(selectedRow.getPrimaryKeyValue());
            }

            // The batch index keeps names distinct within one run, e.g. the first batch becomes 0_
            // followed by the current milliseconds and .json.
            String filename = i + "_" + System.currentTimeMillis() + ".json";
            String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
            // Any service or write error stops the export at this batch; files already written
            // stay in the local path and no zip is made.
            try {
                // 调用云配置项导出数据接口
                String oneBatchString = exportResourceByMultiId(entityNumber, selectedIds);
                FileUtils.writeStr2File(fullFilePath, oneBatchString);
            } catch (Exception e) {
                logger.error("集成云配置项导出数据写入文件出错。", e);
                sdpOutputParams.append(
                    String.format(ResManager.loadKDString("集成云配置项导出数据写入文件出错，文件名：%1$s %2$s。", "IscImpl_2", "sys-ricc-business"),
                        filename, e.getMessage()), e).append('\n');
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }

            // completeNum is cumulative; for example, if batches hold 100, 100 and 50 rows,
            // progress is reported as 100, 200 and 250 of 250.
            completeNum += oneBatchList.size();
            // 打包导出反馈进度
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, completeNum);
        }

        // Zipped only after every batch file exists; the returned name becomes the export file
        // path.
        String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
        sdpOutputParams.setExportFilePath(zipName);

        // Lists every exported row as a 1-based index, number and name under a title formatted
        // with entityName in both slots.
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        for (int j = 0; j < selectRows.size(); j++) {
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", j + 1, selectRows.get(j).getNumber(),
                selectRows.get(j).getName()));
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());

        // 导出完成，设置状态为成功
        sdpOutputParams.setSuccess(true);
        return sdpOutputParams;
    }

    /**
     * Import flow: check permission, confirm the file exists, import each zip entry, then set
     * success and the counts; an entry-level error flags failure but later entries are still
     * processed.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> param = sdpInputParams.getParam();
        // 引导信息
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        // 技术标识
        String entityNumber = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        // 业务应用ID
        String appId = guideInfo.getString("page.bizappid");
        // 检验用户权限
        boolean hasPermission =
            DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, entityNumber, entityName,
                sdpOutputParams, "47150e89000000ac", ISC_EXPORT_PERM);
        if (!hasPermission) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        // The url is normalised by CommonUtil.checkUrl before the existence check and before it is
        // opened.
        fileUrl = CommonUtil.checkUrl(fileUrl);

        if (!fileService.exists(fileUrl)) {
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(
                String.format(ResManager.loadKDString("根据地址%s没有获取到有效的文件。", "IscImpl_3", "sys-ricc-business"), fileUrl));
            return sdpOutputParams;
        }
        // 导入成功记录数
        int successCount = 0;
        // 导入失败记录数
        int failedCount = 0;
        // 是否有文件导入出错
        boolean hasFileError = false;
        // Entry names are decoded as GBK; both streams close when this block ends, including on
        // error.
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
            ZipInputStream zipIn = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
            ZipEntry zipEntry;
            String zipFileName = (String) param.get("fileName");
            // Each entry's content is read before its name is used; empty entries only add a note
            // and count toward neither total.
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                String content = DataPacketHelper.getZipFileContent(zipIn);
                String fileName = zipEntry.getName();
                if (StringUtils.isEmpty(content)) {
                    String msgTpl = ResManager.loadKDString("%1$s: %2$s 文件内容为空。", "IscImpl_4", "sys-ricc-business");
                    sdpOutputParams.append(String.format(msgTpl, zipFileName, fileName)).append('\n');
                    continue;
                }
                // Errors are caught per entry, so one bad entry marks the run failed but the loop
                // moves on to the next.
                try {
                    String fileMessage =
                        String.format(ResManager.loadKDString("文件%1$s导入结果详情：", "IscImpl_5", "sys-ricc-business"),
                            fileName);
                    sdpOutputParams.append(fileMessage).append('\n');
                    // 调用接口进行数据解析
                    List<Map<String, Object>> resultList = importResourceWithResponse(content);

                    List<Map<String, Object>> refList = new ArrayList<>(4);
                    List<Map<String, Object>> mainResourceList = new ArrayList<>(4);
                    for (Map<String, Object> result : resultList) {
                        boolean isRef = (boolean) result.get("isref");
                        if (isRef) {
                            refList.add(result);
                        } else {
                            mainResourceList.add(result);
                        }
                    }

                    List<Map<String, Object>> mainResourceFailList = new ArrayList<>(4);
                    List<Map<String, Object>> mainResourceSuccessList = new ArrayList<>(4);
                    // Only main resources feed successCount and failedCount; any status other than
                    // failed, including none, counts as success.
                    for (Map<String, Object> mainResource : mainResourceList) {
                        String status = (String) mainResource.get("status");
                        if (StringUtils.equals("failed", status)) {
                            mainResourceFailList.add(mainResource);
                            failedCount++;
                        } else {
                            mainResourceSuccessList.add(mainResource);
                            successCount++;
                        }
                    }
                    // 写入主资源导入信息
                    writeMainResourceImportMessage(sdpOutputParams, mainResourceFailList, mainResourceSuccessList);

                    String refTitle = ResManager.loadKDString("二、依赖资源：%s", "IscImpl_7", "sys-ricc-business", System.lineSeparator());
                    // With no dependencies, the title plus a note ends this entry's report;
                    // continue only skips to the next zip entry.
                    if (refList.isEmpty()) {
                        String refMessage = ResManager.loadKDString("无依赖资源需要导入。", "IscImpl_20", "sys-ricc-business");
                        sdpOutputParams.append(refTitle).append(refMessage);
                        continue;
                    }
                    // 写入依赖资源导入信息
                    writeRefResourceImportMessage(sdpOutputParams, refList, refTitle);
                } catch (Exception entryError) {
                    logger.error("集成云配置项导入数据出错。", entryError);
                    sdpOutputParams.append(String
                        .format(ResManager.loadKDString("集成云配置项导入数据出错，文件名：%1$s %2$s。", "IscImpl_6", "sys-ricc-business"),
                            fileName, entryError.getMessage()), entryError)
                        .append('\n');
                    // 集成服务的有一个文件出错就返回失败
                    sdpOutputParams.setSuccess(false);
                    hasFileError = true;
                }

            }
        } catch (Exception e) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(CommonConstant.getImportFileErrorTip(), entityName);
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
            return sdpOutputParams;
        }
        // Success needs zero failed main resources and no entry-level error; e.g. 5 succeeded and
        // 1 failed still gives false.
        boolean success = failedCount <= 0 && !hasFileError;
        sdpOutputParams.setSuccess(success);
        // The counts go into the output's own param map, e.g. successCount 5 and failedCount 1.
        Map<String, Object> resultParams = sdpOutputParams.getParam();
        resultParams.put("successCount", successCount);
        resultParams.put("failedCount", failedCount);
        sdpOutputParams.setParam(resultParams);
        return sdpOutputParams;
    }

    /**
     * Sorts dependency results three ways: status failed means failure; otherwise a non-blank
     * omittedMessage means ignored; anything else is success. Each group is written as a numbered
     * section.
     */
    private void writeRefResourceImportMessage(SdpOutputParams sdpOutputParams, List<Map<String, Object>> refList,
        String refTitle) {
        List<Map<String, Object>> refFailList = new ArrayList<>(4);
        List<Map<String, Object>> refIgnoreList = new ArrayList<>(4);
        List<Map<String, Object>> refSuccessList = new ArrayList<>(4);
        for (Map<String, Object> ref : refList) {
            String refStatus = (String) ref.get("status");
            if (StringUtils.equals("failed", refStatus)) {
                refFailList.add(ref);
            } else {
                String omittedMsg = (String) ref.get("omittedMessage");
                if (StringUtils.isNotBlank(omittedMsg)) {
                    refIgnoreList.add(ref);
                } else {
                    refSuccessList.add(ref);
                }

            }
        }
        String refResourceDesc =
            refTitle + String.format(ResManager.loadKDString("1、失败%1$d条", "IscImpl_8", "sys-ricc-business"), refFailList.size());
        sdpOutputParams.append(refResourceDesc).append('\n');
        // Failures are listed one line each, with entity name, number and error.
        if (!refFailList.isEmpty()) {
            for (Map<String, Object> refFail : refFailList) {
                String refFailEntityName = ((LocaleString) refFail.get(ENTITY_NAME)).getLocaleValue();
                String refFailNumber = (String) refFail.get("number");
                String refFailError = (String) refFail.get("error");
                String errorMessage =
                    String.format(ResManager.loadKDString("\"%1$s\"编码为%2$s的数据导入失败, %3$s", "IscImpl_9", "sys-ricc-business"),
                        refFailEntityName, refFailNumber, refFailError);
                sdpOutputParams.append(errorMessage).append('\n');
            }
        }
        String ignoreDesc =
            String.format(ResManager.loadKDString("2、忽略%1$d条", "IscImpl_10", "sys-ricc-business"), refIgnoreList.size());
        sdpOutputParams.append(ignoreDesc);
        if (!refIgnoreList.isEmpty()) {
            // Only the first ignored record's omittedMessage is shown, as the reason for the whole
            // ignored group.
            String omittedMessage = '\t' + String.format(
                ResManager.loadKDString("忽略的原因均为：%1$s", "IscImpl_11", "sys-ricc-business"),
                refIgnoreList.get(0).get("omittedMessage"));
            sdpOutputParams.append(omittedMessage).append('\n').append('\n');
            String ignoreMessage = ResManager
                .loadKDString("\"%1$s\"编码为（%2$s）的数据忽略导入。", "IscImpl_12", "sys-ricc-business");
            accordingToEntitySortRef(sdpOutputParams, refIgnoreList, ignoreMessage);
        } else {
            // Keeps the line break the ignored branch would have added, so section 3 starts on its
            // own line.
            sdpOutputParams.append('\n');
        }
        String successDesc =
            String.format(ResManager.loadKDString("3、成功%1$d条", "IscImpl_13", "sys-ricc-business"), refSuccessList.size());
        sdpOutputParams.append(successDesc).append('\n');
        if (!refSuccessList.isEmpty()) {
            String successMessage = ResManager.loadKDString("\"%1$s\"编码为（%2$s）的数据导入成功。", "IscImpl_14", "sys-ricc-business");
            accordingToEntitySortRef(sdpOutputParams, refSuccessList, successMessage);
        }
    }

    /**
     * Groups record numbers by localized entity name and writes one formatted line per entity. For
     * example, (A,001), (A,002) and (B,010) give one A line with 001、002 and one B line with 010,
     * in HashMap order.
     */
    private void accordingToEntitySortRef(SdpOutputParams sdpOutputParams, List<Map<String, Object>> refList,
        String message) {
        Map<String, List<String>> refMap = new HashMap<>(4);
        for (Map<String, Object> ref : refList) {
            String refEntityName = ((LocaleString) ref.get(ENTITY_NAME)).getLocaleValue();
            // Creates the list on an entity's first occurrence so the add below always finds one.
            refMap.computeIfAbsent(refEntityName, k -> new ArrayList<>());
            refMap.get(refEntityName).add((String) ref.get("number"));
        }
        for (Map.Entry<String, List<String>> entry : refMap.entrySet()) {
            String refNumbers = String.join("、", entry.getValue());
            // message must take the entity name as %1$s and the joined numbers as %2$s.
            String refMessage = String.format(message, entry.getKey(), refNumbers);
            sdpOutputParams.append(refMessage).append('\n').append('\n');
        }
    }

    /**
     * Writes the main-resource section: a failure count with one line per failure, then a success
     * count with all successful numbers on one line.
     */
    private void writeMainResourceImportMessage(SdpOutputParams sdpOutputParams,
        List<Map<String, Object>> mainResourceFailList, List<Map<String, Object>> mainResourceSuccessList) {
        sdpOutputParams
            .append(String.format(ResManager.loadKDString("一、主资源：\n1、失败%1$d条", "IscImpl_15", "sys-ricc-business"),
                mainResourceFailList.size()))
            .append('\n');
        if (!mainResourceFailList.isEmpty()) {
            for (Map<String, Object> mainResourceFail : mainResourceFailList) {
                String mainResourceFailEntityName = ((LocaleString) mainResourceFail.get(ENTITY_NAME)).getLocaleValue();
                String mainResourceFailNumber = (String) mainResourceFail.get("number");
                String mainResourceFailError = (String) mainResourceFail.get("error");
                String errorMessage = String.format(
                    ResManager.loadKDString("\"%1$s\"编码为%2$s的数据导入失败, %3$s。", "IscImpl_17", "sys-ricc-business"),
                    mainResourceFailEntityName, mainResourceFailNumber, mainResourceFailError);
                sdpOutputParams.append(errorMessage).append('\n');
            }
        }
        String successMessage = String
            .format(ResManager.loadKDString("2、成功%1$d条", "IscImpl_18", "sys-ricc-business"), mainResourceSuccessList.size());
        sdpOutputParams.append(successMessage).append('\n');
        if (!mainResourceSuccessList.isEmpty()) {
            String mainResourceSuccessEntityName = "";
            StringBuilder mainResourceSuccessNumber = new StringBuilder();
            for (Map<String, Object> mainResourceSuccess : mainResourceSuccessList) {
                // The name is overwritten on every pass, so the summary line uses the last
                // successful record's entity name.
                mainResourceSuccessEntityName =
                    ((LocaleString) mainResourceSuccess.get(ENTITY_NAME)).getLocaleValue();
                mainResourceSuccessNumber.append(mainResourceSuccess.get("number")).append("、");
            }
            // Drops the trailing separator, e.g. 001、002、 becomes 001、002; the list is non-empty
            // here, so at least one separator exists.
            String mainResourceSuccessNumberSt =
                mainResourceSuccessNumber.substring(0, mainResourceSuccessNumber.length() - 1);
            String successMessageDesc = String.format(
                ResManager.loadKDString("\"%1$s\"编码为（%2$s）的数据导入成功。", "IscImpl_19", "sys-ricc-business"),
                mainResourceSuccessEntityName, mainResourceSuccessNumberSt);
            sdpOutputParams.append(successMessageDesc).append('\n');
        }
    }

    /**
     * 集成中心导出数据
     *
     * @param entityNumber 表单标识
     * @param selectedIds 资源ID
     * @return 导出的数据内容
     */
    private String exportResourceByMultiId(String entityNumber, List<Object> selectedIds) {
        // Dispatches to the isc app's iscb IscResourceService; the result is cast to String and
        // written as one batch file.
        return (String) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
            "exportResourceByMultiId", entityNumber, selectedIds);
    }

    /**
     * 集成中心导入数据
     *
     * @param content 文件内容
     * @return 导入结果
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> importResourceWithResponse(String content) {
        // Unchecked cast; the caller reads isref, status, entityName, number, error and
        // omittedMessage from each map.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
            "importResourceWithResponse", content);
    }

}
