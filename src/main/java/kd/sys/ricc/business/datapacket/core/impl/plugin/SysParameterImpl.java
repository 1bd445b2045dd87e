/*
 * Packages selected system, application and custom parameters into a JSON file on export, and
 * checks and writes them back into the current environment on import. exportPacket sorts the
 * entries of the "custparam" map into four groups. It runs one export routine per group; each
 * appends record maps to a shared list and advances the shared AddPacketProgress counters. The
 * list is written as JSON to a timestamped file and also summarised as tab-separated text.
 * importPacket parses such a file, maps org and book numbers to current ids, then runs
 * isRightParam and saveSysParam on each record. Records carry numbers rather than ids so they can
 * be matched in another environment.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.param.service.IParameterWriterService;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 系统参数
 */
public class SysParameterImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(SysParameterImpl.class);
    /**
     * Upper-case names such as FORGID and FPARAMID are columns of the stored system parameter
     * records; lower-case names such as orgnumber and paramobj are keys of the record maps written
     * to and read from the packet file.
     */
    private static final String F_ORG_ID = "FORGID";
    private static final String F_PARAM_ID = "FPARAMID";
    private static final String APP_ID = "appid";
    private static final String F_ACCT_BOOK_ID = "FACCTBOOKID";
    private static final String ORG_NUMBER = "orgnumber";
    private static final String ACCT_BOOK_NUMBER = "acctbooknumber";
    private static final String BOS_BASE_PARAMETER = "bos_base_parameter";
    private static final String BOS_ORG = "bos_org";
    private static final String BOS_SVC_SYS_PARAMETER = "bos_svc_sysparameter";
    private static final String APP_CUSTOM = "appCustom";
    private static final String BOS_CUSTOM_PARAM_APP = "bos_customparam_app";
    private static final String BOS_CUSTOM_PARAM = "bos_customparam";
    private static final String PARAM_OBJ = "paramobj";
    private static final String BOS_CUSTOM_PARAM_VIEW = "bos_customparam_view";
    /**
     * Every ORM query on bos_svc_sysparameter in this class selects these columns.
     * getParameterDataMap reads FDATA, FLOCKFIELDS and FPARAMCONFIG from them, so a column dropped
     * here would turn into a missing value in the exported record.
     */
    private static final String SYS_PARAMETER_SELECTED_FIELDS = "ID,FORGID,FDATA,FLOCKFIELDS,FVIEWTYPEID,FPARAMID,FACCTBOOKID,FACCTINGBOOKID,FPARAMCONFIG";
    private static final String F_SELECTED_FIELDS = "FSELECTEDFIELDS";
    private static final String FIELDS = "fields";
    private static final String BD_ACCOUNT_BOOKS_TYPE = "bd_accountbookstype";
    private static final String PARAM_ID = "paramid";
    private static final String ID_NUMBER = "id,number";
    private static final String VIEW_TYPE_ID = "viewtypeid";
    private static final String F_VIEW_TYPE_ID = "FVIEWTYPEID";
    private static final String F_ACCTING_BOOK_ID = "FACCTINGBOOKID";
    private static final String GROUP = "group";
    private static final String VALUE = "value";
    private static final String GL_ACCOUNT_BOOK = "gl_accountbook";
    private static final String ACCTING_BOOK_NUMBER = "acctingbooknumber";
    /**
     * The whole key must be one or more word characters (letters, digits, underscore); "max_rows"
     * passes, while "max-rows" or an empty key fails in checkCustomParams.
     */
    private static final String CUSTOM_KEY_CHECK_REGEX = "^\\w+$";
    private static final String BOS_SYS_PARAM_GROUP = "bos_sysparam_group";
    private static final String PARAM_GROUP_ID = "paramgroupid";

    /**
     * Shared by every call on this instance. The writer service saves the merged parameter JSON in
     * saveSysParam, and the reader service finds the parameter publish object that supplies the
     * target parameter id and form id.
     */
    private final ORM orm = ORM.create();
    private final IParameterWriterService parameterWriterService = (IParameterWriterService) ServiceSvcFactory.getService(IParameterWriterService.class);
    private final IParameterReaderService parameterReaderService = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);

    /**
     * 业务单元打包导出
     *
     * @param sdpInputParams 业务单元信息
     * @return 导出打包之后的信息
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Each key of this map is the selection key and each value holds attributes such as appid,
        // paramobj, sys_id, org, fields and sysShowFields. The export routines read the key
        // differently: as a parameter id for plain app parameters, and as a group id for the other
        // three kinds.
        final Map<String, Map<String, String>> customParam = (Map<String, Map<String, String>>) sdpInputParams.getParam().get("custparam");
        //根据参数类型，分配参数，以便后续处理
        Map<String, Map<String, String>> appParamMap = new HashMap<>(16);
        Map<String, Map<String, String>> sysParamMap = new HashMap<>(8);
        Map<String, Map<String, String>> customParamMap = new HashMap<>(8);
        //有sys_id的应用参数单独处理
        Map<String, Map<String, String>> specialAppParamMap = new HashMap<>(8);
        // The order of the tests decides the group. A paramobj of bos_customparam_view wins even
        // when an appid is present; otherwise an empty appid means a public parameter. An appid
        // together with a sys_id means a form-type app parameter, and an appid alone means a plain
        // app parameter.
        for (Map.Entry<String, Map<String, String>> sysParamEntry : customParam.entrySet()) {
            Map<String, String> sysParam = sysParamEntry.getValue();
            String appId = sysParam.get(APP_ID);
            String paramObj = sysParam.get(PARAM_OBJ);
            //参数类型：系统自定义参数，系统参数，表单参数，应用参数
            if (BOS_CUSTOM_PARAM_VIEW.equals(paramObj)) {
                customParamMap.put(sysParamEntry.getKey(), sysParam);
            } else if (StringUtils.isEmpty(appId)) {
                sysParamMap.put(sysParamEntry.getKey(), sysParam);
            } else {
                String sysId = sysParam.get("sys_id");
                if (StringUtils.isNotEmpty(sysId)) {
                    specialAppParamMap.put(sysParamEntry.getKey(), sysParam);
                } else {
                    appParamMap.put(sysParamEntry.getKey(), sysParam);
                }
            }
        }
        //参数信息
        List<Map<String, Object>> parameterList = new ArrayList<>(16);
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Sets the progress total to the number of selected entries and the completed count to
        // zero; each export routine reads both back and continues counting from there.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, customParam.size(), 0);
        // Any RiccBizException from a routine stops the whole export with its own message; other
        // exceptions are reported with a generic message. In both cases no file is written and the
        // partly filled list is discarded.
        try {
            //按参数类型分别导出
            exportAppParam(appParamMap, parameterList, addPacketProgress);
            exportSysParam(sysParamMap, parameterList, addPacketProgress);
            exportSysCustomParam(customParamMap, parameterList, addPacketProgress);
            exportInSysTabAppParam(specialAppParamMap, parameterList, addPacketProgress);
        } catch (RiccBizException e) {
            logger.error(e);
            sdpOutputParams.append(e.getMessage(), e.getMessage());
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("系统参数导出发生未知异常，请重新打包或联系管理员", "SysParameterImpl_4", "sys-ricc-business"), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        //开始写入文件中
        String filename = System.currentTimeMillis() + ".json";
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
        logger.info("系统参数导出数据,本地文件地址：" + fullFilePath);
        try {
            logger.info("系统参数导出数据,写入文件大小：" + parameterList.size());
            String parameterListStr = JSON.toJSONString(parameterList);
            FileUtils.writeStr2File(fullFilePath, parameterListStr);
        } catch (Exception e) {
            logger.error("SysParameterImpl.exportPacket 系统参数写入文件出错。", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("系统参数写入文件出错 %1$s", "SysParameterImpl_1", "sys-ricc-business"), e.getMessage()), e);
            return sdpOutputParams;
        }
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSuccess(true);

        // The summary is built only after the file write succeeded, because a write failure
        // returns before this point.
        String subData = writeSelectedInfo(parameterList);
        sdpOutputParams.setSelectedInfo(subData);
        sdpOutputParams.setSuccess(true);
        return sdpOutputParams;
    }

    /**
     * 业务单元打包导入
     *
     * @param sdpInputParams 业务单元信息
     * @return 导入打包之后的信息
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // The caller must put the attachment URL under "fileUrl" and the guide DynamicObject under
        // "guideInfo"; the guide's name is used only in the read-failure message.
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        //读取文件
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        final List<Map<String, Object>> parameterList;
        int successCount = 0;
        int total = 0;
        // The whole attachment is read into one string and parsed as the list of record maps that
        // exportPacket wrote. Only an IOException is turned into a failure result here; a JSON
        // parse error is not caught in this method.
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            String resStr = FileUtils.inputStreamToString(inputStream);
            parameterList = JSON.parseObject(resStr, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (IOException e) {
            logger.error("导入系统参数读取文件数据异常", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }
        //根据导入数据提前判断当前环境是否有系统参数权限，如果有就判断部分参数权限进入导入流程，如果没有这直接返回
        boolean hasSysParameter = parameterList.stream().anyMatch(p -> !StringUtils.isEmpty(p.get(APP_ID).toString()));
        if (hasSysParameter) {
            String sysEntityName = ResManager.loadKDString("系统参数", "SysParameterImpl_12", "sys-ricc-business");
            boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "cts", "bos_parameterconsole",
                    sysEntityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
            if (!hasPermission) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
        }

        // Org, account-book-type and accounting-book numbers from all records are resolved with
        // one query per entity. A number unknown in this environment is simply absent from the
        // map, and the later per-record checks report it.
        List<String> orgNumberList = parameterList.stream()
                .filter(p -> p.containsKey(ORG_NUMBER))
                .map(p -> p.get(ORG_NUMBER).toString()).collect(Collectors.toList());
        Map<String, Long> currentOrgMap = getCurrentEntityNumberIdMap(orgNumberList, BOS_ORG);
        List<String> acctBookNumberList = parameterList.stream()
                .filter(p -> p.containsKey(ACCT_BOOK_NUMBER))
                .map(p -> p.get(ACCT_BOOK_NUMBER).toString()).collect(Collectors.toList());
        Map<String, Long> currentAcctBookMap = getCurrentEntityNumberIdMap(acctBookNumberList, BD_ACCOUNT_BOOKS_TYPE);
        List<String> acctingBookNumberList = parameterList.stream()
                .filter(p -> p.containsKey(ACCTING_BOOK_NUMBER))
                .map(p -> p.get(ACCTING_BOOK_NUMBER).toString()).collect(Collectors.toList());
        Map<String, Long> currentAcctingBookMap = getCurrentEntityNumberIdMap(acctingBookNumberList, GL_ACCOUNT_BOOK);
        // Fetched once for the loop; saveSysParam clears the common-parameters local cache when a
        // record's org is this root org.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        for (Map<String, Object> parameterMap : parameterList) {
            // Every record counts toward the total, including ones rejected by isRightParam. With
            // 5 records of which 3 are saved, the partial-failure message is placed at the start
            // of the error text and success is false.
            ++total;
            //判断导入的参数是否为当前环境的有效数据，无效的问题收集到错误信息中
            if (!isRightParam(parameterMap, currentOrgMap, currentAcctBookMap, sdpOutputParams)) {
                continue;
            }
            boolean isSuccess = saveSysParam(parameterMap, currentOrgMap, currentAcctBookMap, currentAcctingBookMap, sdpOutputParams, rootOrgId);
            if (isSuccess) {
                ++successCount;
            }
        }
        // An empty file gives total 0 and successCount 0, which takes this branch and reports
        // success.
        if (successCount == total) {
            sdpOutputParams.setSuccess(true);
        } else if (successCount > 0) {
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("存在导入不成功的系统参数，总数：%1$s,成功数：%2$s %n", "SysParameterImpl_7", "sys-ricc-business"), total, successCount));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("系统参数导入全部不成功，总数：%s %n", "SysParameterImpl_8", "sys-ricc-business"), total));
            sdpOutputParams.setSuccess(false);
        }
        // The counts are returned to the caller as a map, whatever the success flag.
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    private void exportAppParam(Map<String, Map<String, String>> selectedParamMap
            , List<Map<String, Object>> parameterList, AddPacketProgress addPacketProgress) {
        // Plain app parameters: the selection keys are parameter ids. One ORM query by FPARAMID
        // therefore returns every stored record of those parameters, across all orgs and books.
        if (selectedParamMap == null || selectedParamMap.isEmpty()) {
            logger.info("暂无需要导出的应用参数数据。");
            return;
        }
        Set<String> paramIdSet = selectedParamMap.keySet();
        QFilter paramIdQf = new QFilter(F_PARAM_ID, "in", paramIdSet);
        DynamicObjectCollection sysParameterCollection = orm.query(BOS_SVC_SYS_PARAMETER, SYS_PARAMETER_SELECTED_FIELDS, paramIdQf.toArray());
        // An empty result aborts the whole export, even if only one of several selected parameters
        // has no saved data.
        if (sysParameterCollection == null || sysParameterCollection.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("找不到需要打包的系统参数数据，请确认勾选的系统参数是否已经保存。", "SysParameterImpl_0", "sys-ricc-business"));
        }

        // Ids are swapped for numbers before writing. The selected fields come from the console
        // rows, and the org, account book type and accounting book maps cover only the ids found
        // in these records.
        Map<String, String> selectedFieldsMap = getSelectedFieldsMap(paramIdSet);
        Map<Long, String> orgIdNumberMap = getEntityIdNumberMap(sysParameterCollection, F_ORG_ID, BOS_ORG);
        Map<Long, String> acctBookIdNumberMap = getEntityIdNumberMap(sysParameterCollection, F_ACCT_BOOK_ID, BD_ACCOUNT_BOOKS_TYPE);
        Map<Long, String> acctingBookNumberMap = getEntityIdNumberMap(sysParameterCollection, F_ACCTING_BOOK_ID, GL_ACCOUNT_BOOK);
        Set<String> appIdSet = selectedParamMap.values().stream().map(p -> p.get(APP_ID)).collect(Collectors.toSet());
        // The custom parameters of every involved app are loaded in one query and attached per
        // record below.
        Map<String, List<Map<String, Object>>> customAppParam = getAppCustomParam(appIdSet);

        // Reading the shared counters lets the progress numbering run on across all four export
        // routines.
        int total = ScheduleUtil.getFeedbackProgressTotalCount(addPacketProgress);
        int complete = ScheduleUtil.getFeedbackProgressCompleteCount(addPacketProgress);
        // Each stored record is matched back to its selection entry through FPARAMID.
        // getParameterDataMap returns an empty map when the record's org is outside the selected
        // orgs or its account book type has no number. Such records are skipped and do not advance
        // the progress.
        for (DynamicObject sysParameter : sysParameterCollection) {
            String paramId = sysParameter.getString(F_PARAM_ID);
            Map<String, String> parameterCustomMap = selectedParamMap.get(paramId);
            String appId = parameterCustomMap.get(APP_ID);

            Map<String, Object> dataMap = getParameterDataMap(parameterCustomMap, selectedFieldsMap, orgIdNumberMap,
                    acctBookIdNumberMap, acctingBookNumberMap, sysParameter);
            if (dataMap.isEmpty()) {
                continue;
            }

            // All records of one app share the same custom-parameter list; the value is null when
            // the app has no custom parameters.
            dataMap.put(APP_CUSTOM, customAppParam.get(appId));
            parameterList.add(dataMap);
            ++complete;
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
    }

    private Map<String, List<Map<String, Object>>> getAppCustomParam(Set<String> appIds) {
        // The rows are requested with "sort asc". The result is grouped per appid so each exported
        // record can carry the custom parameters of its own app.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                BOS_CUSTOM_PARAM_APP, "id,name,number,value,key,sort,appid",
                new QFilter[]{new QFilter(APP_ID, "in", appIds)}, "sort asc");
        Map<String, List<Map<String, Object>>> customAppParamMap = new HashMap<>(dynamicObjectMap.size());
        for (DynamicObject customDy : dynamicObjectMap.values()) {
            Map<String, Object> customMap = new HashMap<>(16);
            customMap.put("key", customDy.getString("key"));
            // The source number is not copied; every exported entry gets a newly generated id
            // string as its number.
            customMap.put("number", ID.genStringId());
            customMap.put("name", customDy.getString("name"));
            customMap.put(VALUE, customDy.getString(VALUE));
            customMap.put("sort", customDy.getString("sort"));
            // The grouping key is the trimmed appid, so a stored value with surrounding spaces
            // still groups under the bare id.
            String appId = customDy.getString(APP_ID).trim();
            customMap.put(APP_ID, appId);

            List<Map<String, Object>> appParamList = customAppParamMap.computeIfAbsent(appId, p -> new ArrayList<>(2));
            customAppParamMap.put(appId, appParamList);
            appParamList.add(customMap);
        }
        return customAppParamMap;
    }

    private void exportSysParam(Map<String, Map<String, String>> selectedParamMap
            , List<Map<String, Object>> parameterList, AddPacketProgress addPacketProgress) {
        // Public parameters: selection keys are parameter group ids, and paramobj holds the
        // parameter form number.
        if (selectedParamMap == null || selectedParamMap.isEmpty()) {
            logger.info("暂无需要导出的系统参数数据。");
            return;
        }
        //查询已经配置的公共参数
        Set<String> paramIdSet = selectedParamMap.values().stream().map(p -> p.get(PARAM_OBJ)).collect(Collectors.toSet());
        String inParamIdStr = paramIdSet.stream().map(s -> "?").collect(Collectors.joining(","));
        String sql = "SELECT FID, FSELECTEDFIELDS,FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FFORMID in (" + inParamIdStr + ")";
        List<Map<String, String>> publicParamList = DB.query(DBRoute.of("sys"), sql, paramIdSet.toArray(), rs -> {
            List<Map<String, String>> paramList = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, String> publicParam = new HashMap<>(8);
                publicParam.put("id", rs.getString(1));
                publicParam.put("selectfields", rs.getString(2));
                publicParam.put("formid", rs.getString(3));
                paramList.add(publicParam);
            }
            return paramList;
        });
        //封装参数id和勾选字段之间的对应关系
        Map<String, String> selectedFieldsMap = new HashMap<>(8);
        // Two lookups are built from the console rows: console id to selected fields, and form
        // number to console id. When two enabled rows share a form, the later row wins in the
        // second map.
        publicParamList.forEach(p -> selectedFieldsMap.put(p.get("id"), p.get("selectfields")));
        Map<String, String> idFormMap = new HashMap<>(8);
        publicParamList.forEach(p -> idFormMap.put(p.get("formid"), p.get("id")));
        QFilter paramIdQf = new QFilter(F_PARAM_ID, "in", selectedFieldsMap.keySet());
        DynamicObjectCollection sysParameterCol = orm.query(BOS_SVC_SYS_PARAMETER, SYS_PARAMETER_SELECTED_FIELDS, paramIdQf.toArray());
        if (sysParameterCol == null || sysParameterCol.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("找不到需要打包的系统参数数据，请确认勾选的系统参数是否已经保存。", "SysParameterImpl_0", "sys-ricc-business"));
        }
        // Records are indexed by FPARAMID, so one record per parameter id is kept; when several
        // records share an id, the last one read wins.
        Map<String, DynamicObject> dataDyMap = new HashMap<>(sysParameterCol.size());
        sysParameterCol.forEach(p -> dataDyMap.put(p.getString(F_PARAM_ID), p));
        int total = ScheduleUtil.getFeedbackProgressTotalCount(addPacketProgress);
        int complete = ScheduleUtil.getFeedbackProgressCompleteCount(addPacketProgress);
        // For each selected group, the form number leads to the console id and then to the stored
        // record. A missing record aborts the export with the group's display name, which is
        // looked up by form number.
        for (Entry<String, Map<String, String>> selectedParamEntry : selectedParamMap.entrySet()) {
            Map<String, String> parameterCustomMap = selectedParamEntry.getValue();
            String paramGroupId = selectedParamEntry.getKey();

            //根据参数类型等关键字查询该类型参数是否已经配置
            String paramFormId = parameterCustomMap.get(PARAM_OBJ);
            String paramId = idFormMap.get(paramFormId);
            DynamicObject paramData = dataDyMap.get(paramId);
            if (paramData == null) {
                QFilter qFilter = new QFilter("param_formid", "=", paramFormId);
                DynamicObject paramNameDy = BusinessDataServiceHelper.loadSingleFromCache(
                        BOS_SYS_PARAM_GROUP, "name,param_formid,", new QFilter[]{qFilter});
                String tpl = ResManager.loadKDString("找不到需要打包的%s数据，请确认该数据是否已经保存。", "SysParameterImpl_17", "sys-ricc-business");
                throw new RiccBizException(String.format(tpl, paramNameDy.getLocaleString("name").getLocaleValue()));
            }
            // The export field list is fixed here. An explicit "fields" value is kept; otherwise
            // it is derived from the panels named in sysShowFields. The result is written back
            // into the selection map so getParameterDataMap reads it.
            String sysShowFields = parameterCustomMap.get("sysShowFields");
            String fields = parameterCustomMap.get(FIELDS);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramFormId, MetaCategory.Form), MetaCategory.Form);
            String transferFields = getTransferFields(formMetadata, fields, sysShowFields);
            parameterCustomMap.put(FIELDS, transferFields);

            // Empty lookup maps are passed, so the record gets no org number. A record with a
            // positive account book type id yields an empty map and is skipped.
            Map<String, Object> dataMap = getParameterDataMap(parameterCustomMap, selectedFieldsMap, Collections.emptyMap(),
                    Collections.emptyMap(), Collections.emptyMap(), paramData);

            if (dataMap.isEmpty()) {
                continue;
            }
            // The group id lets writeSelectedInfo show the group name and travels with the record
            // into the file.
            dataMap.put(PARAM_GROUP_ID, paramGroupId);
            parameterList.add(dataMap);
            ++complete;
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
    }

    private void exportSysCustomParam(Map<String, Map<String, String>> selectedParamMap
            , List<Map<String, Object>> parameterList, AddPacketProgress addPacketProgress) {
        // Custom parameters: each selection key is a group id and must parse as a long. A
        // non-numeric key throws NumberFormatException, which exportPacket reports with its
        // generic message.
        if (selectedParamMap == null || selectedParamMap.isEmpty()) {
            logger.info("暂无需要导出的系统自定义参数数据。");
            return;
        }
        int total = ScheduleUtil.getFeedbackProgressTotalCount(addPacketProgress);
        int complete = ScheduleUtil.getFeedbackProgressCompleteCount(addPacketProgress);
        for (Map.Entry<String, Map<String, String>> sysParamEntry : selectedParamMap.entrySet()) {
            String groupId = sysParamEntry.getKey();
            // All custom parameters of the group are loaded; an empty group aborts the whole
            // export.
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                    BOS_CUSTOM_PARAM, new QFilter[]{new QFilter(GROUP, "=", Long.parseLong(groupId))});
            if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
                throw new RiccBizException(ResManager.loadKDString("找不到需要打包的系统自定义参数数据，请确认勾选的自定义参数是否已经保存。", "SysParameterImpl_14", "sys-ricc-business"));
            }
            List<Map<String, Object>> customParameterList = new ArrayList<>(dynamicObjectMap.size());
            for (DynamicObject customDy : dynamicObjectMap.values()) {
                Map<String, Object> customMap = new HashMap<>(16);
                customMap.put("key", customDy.getString("key"));
                // As for app custom parameters, the number is a freshly generated id string, not
                // the stored one.
                customMap.put("number", ID.genStringId());
                customMap.put("name", customDy.getString("name"));
                customMap.put(VALUE, customDy.getString(VALUE));
                customMap.put(GROUP, groupId);
                customMap.put("type", "sysCustomParam");
                customParameterList.add(customMap);
                // Progress here advances once per custom parameter, while the other routines
                // advance once per record or selection.
                ++complete;
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
            }
            // One record is written per group. Its data value is the list itself, which is parsed
            // back from JSON text on import. The empty appid keeps it out of the app checks, and
            // the bos_customparam_view marker sends it to saveSysCustomParameter.
            Map<String, Object> customDataMap = new HashMap<>(16);
            customDataMap.put("data", customParameterList);
            customDataMap.put(PARAM_GROUP_ID, groupId);
            customDataMap.put(APP_ID, "");
            customDataMap.put(PARAM_OBJ, BOS_CUSTOM_PARAM_VIEW);
            parameterList.add(customDataMap);
        }
    }

    private void exportInSysTabAppParam(Map<String, Map<String, String>> selectedParamMap, List<Map<String, Object>> parameterList,
                                        AddPacketProgress addPacketProgress) {
        // Form-type app parameters: entries that carry a sys_id naming the parameter id of their
        // stored records. Unlike the other routines, an empty selection returns without a log
        // line.
        if (selectedParamMap == null || selectedParamMap.isEmpty()) {
            return;
        }
        //查询表单型参数的勾选字段信息
        Set<String> paramFormIdSet = selectedParamMap.values().stream().map(p -> p.get(PARAM_OBJ)).collect(Collectors.toSet());
        String inParamIdStr = paramFormIdSet.stream().map(s -> "?").collect(Collectors.joining(","));
        String sql = "SELECT FID, FSELECTEDFIELDS,FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FFORMID in (" + inParamIdStr + ")";
        // The result maps console id to FSELECTEDFIELDS, read for the enabled console rows of the
        // selected forms; its key set is the filter for the next query.
        Map<String, String> paramSelectFieldsMap = DB.query(DBRoute.of("sys"), sql, paramFormIdSet.toArray(), rs -> {
            Map<String, String> selectFieldsMap = new HashMap<>(2);
            while (rs.next()) {
                selectFieldsMap.put(rs.getString(1), rs.getString(2));
            }
            return selectFieldsMap;
        });
        QFilter paramIdQf = new QFilter(F_PARAM_ID, "in", paramSelectFieldsMap.keySet());
        DynamicObjectCollection inSysAppObjectColl = orm.query(BOS_SVC_SYS_PARAMETER, SYS_PARAMETER_SELECTED_FIELDS, paramIdQf.toArray());

        // When no records exist, the keys are read as bos_sysparam_group ids to build a message
        // listing every selected group name, joined by commas.
        if (inSysAppObjectColl == null || inSysAppObjectColl.isEmpty()) {
            Set<Long> paramIdSet = new HashSet<>();
            selectedParamMap.keySet().forEach(p -> paramIdSet.add(Long.parseLong(p)));
            Map<Object, DynamicObject> paramDyMap = BusinessDataServiceHelper.loadFromCache(BOS_SYS_PARAM_GROUP, "id,name,param_formid,", new QFilter[]{new QFilter("id", "in", paramIdSet)});
            String errorName = paramDyMap.values().stream().map(p -> p.getLocaleString("name").getLocaleValue()).collect(Collectors.joining(","));
            String tpl = ResManager.loadKDString("找不到需要打包的%s数据，请确认该数据是否已经保存。", "SysParameterImpl_17", "sys-ricc-business");
            throw new RiccBizException(String.format(tpl, errorName));
        }
        // The bos_base_parameter form is used to turn panels into field ids for every entry,
        // whatever its paramobj.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(BOS_BASE_PARAMETER, MetaCategory.Form), MetaCategory.Form);
        //组织、账簿类型、账簿的id与编码对应关系
        Map<Long, String> orgIdNumberMap = getEntityIdNumberMap(inSysAppObjectColl, F_ORG_ID, BOS_ORG);
        Map<Long, String> acctBookIdNumberMap = getEntityIdNumberMap(inSysAppObjectColl, F_ACCT_BOOK_ID, BD_ACCOUNT_BOOKS_TYPE);
        Map<Long, String> acctingBookNumberMap = getEntityIdNumberMap(inSysAppObjectColl, F_ACCTING_BOOK_ID, GL_ACCOUNT_BOOK);
        //封装应用记录对象中的自定义参数
        Set<String> appIdSet = selectedParamMap.values().stream().map(p -> p.get(APP_ID)).collect(Collectors.toSet());
        Map<String, List<Map<String, Object>>> customAppParam = getAppCustomParam(appIdSet);
        int total = ScheduleUtil.getFeedbackProgressTotalCount(addPacketProgress);
        int complete = ScheduleUtil.getFeedbackProgressCompleteCount(addPacketProgress);
        // Each selection scans all fetched records and exports those whose FPARAMID equals its
        // sys_id. A selection can therefore yield several records (one per org or book) or none,
        // but progress advances once per selection.
        for (Entry<String, Map<String, String>> baseParamEntry : selectedParamMap.entrySet()) {
            String paramGroupId = baseParamEntry.getKey();
            Map<String, String> parameterCustomMap = baseParamEntry.getValue();
            String appId = parameterCustomMap.get(APP_ID);
            String sysShowFields = parameterCustomMap.get("sysShowFields");
            String fields = parameterCustomMap.get(FIELDS);
            String transferFields = getTransferFields(formMetadata, fields, sysShowFields);
            parameterCustomMap.put(FIELDS, transferFields);
            for (DynamicObject inSysAppData : inSysAppObjectColl) {
                String paramId = inSysAppData.getString(F_PARAM_ID);
                String sysId = parameterCustomMap.get("sys_id");
                //校验系统参数ID，判断是否属于当前的表单型参数
                if (paramId.equals(sysId)) {
                    Map<String, Object> dataMap = getParameterDataMap(parameterCustomMap, paramSelectFieldsMap, orgIdNumberMap,
                            acctBookIdNumberMap, acctingBookNumberMap, inSysAppData);
                    if (dataMap.isEmpty()) {
                        continue;
                    }
                    dataMap.put(APP_CUSTOM, customAppParam.get(appId));
                    dataMap.put(PARAM_GROUP_ID, paramGroupId);
                    parameterList.add(dataMap);
                }
            }
            ++complete;
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
    }

    /**
     * Returns a comma-joined list of field control ids. sysShowPanel is JSON with optional
     * "showPanel" and "hidePanel" lists of panel keys. Panels are matched by key, but ids are
     * returned. An empty result makes transferFieldsFilter keep all data.
     */
    private String getTransferFields(FormMetadata formMetadata, String fields, String sysShowPanel) {
        //已指定导出字段则直接返回
        if (StringUtils.isNotEmpty(fields)) {
            return fields;
        }
        // The index is built before the items are read and before getChildrenFieldAp looks items
        // up by id.
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        //未配置显示面板信息时不做面板过滤
        Map<String, List<String>> pluginParam = Collections.emptyMap();
        if (StringUtils.isNotEmpty(sysShowPanel)) {
            pluginParam = SerializationUtils.fromJsonString(sysShowPanel, Map.class);
        }
        // A missing list counts as empty, so a JSON with only "hidePanel" still works.
        List<String> showPanel = pluginParam.getOrDefault("showPanel", Collections.emptyList());
        List<String> hidePanel = pluginParam.getOrDefault("hidePanel", Collections.emptyList());
        //显示面板的ids和隐藏的面板id分开表示
        Set<String> showPanelIds = controlAps.stream().filter(p -> showPanel.contains(p.getKey())).map(AbstractElement::getId).collect(Collectors.toSet());
        Set<String> hidePanelIds = controlAps.stream().filter(p -> hidePanel.contains(p.getKey())).map(AbstractElement::getId).collect(Collectors.toSet());
        //有显示面板时取显示面板下的所有字段，否则取隐藏面板之外的所有字段
        if (!showPanelIds.isEmpty()) {
            Set<String> showPanelAndChildIds = new HashSet<>();
            getAllChildrenApId(formMetadata, showPanelIds, showPanelAndChildIds);
            return String.join(",", showPanelAndChildIds);
        } else if (!hidePanelIds.isEmpty()) {
            Set<String> hidePanelAndChildIds = new HashSet<>();
            getAllChildrenApId(formMetadata, hidePanelIds, hidePanelAndChildIds);
            Set<String> allFields = controlAps.stream()
                    .filter(FieldAp.class::isInstance).map(AbstractElement::getId)
                    .collect(Collectors.toSet());
            allFields.removeAll(hidePanelAndChildIds);
            return String.join(",", allFields);
        }
        return "";
    }

    /**
     * Accumulates the field ids under every given panel into the caller's set, so overlapping
     * panels add each field id only once.
     */
    private void getAllChildrenApId(FormMetadata formMetadata, Set<String> parentApIdSet, Set<String> allChildAndParentIds) {
        for (String parentId : parentApIdSet) {
            getChildrenFieldAp(formMetadata, allChildAndParentIds, parentId);
        }
    }

    /**
     * Recurses through nested flex panels. A FieldAp adds its own id, a FlexPanelAp descends into
     * its children, and any other control kind adds nothing. Panel ids themselves are never added,
     * only field ids.
     */
    private void getChildrenFieldAp(FormMetadata formMetadata, Set<String> allChildAndParentIds, String showPanelId) {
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
                getChildrenFieldAp(formMetadata, allChildAndParentIds, controlAp.getId());
            }
        }
    }

    /**
     * Unlike the form-number queries, this set holds console FID values, bound one "?" each.
     * Disabled console rows are excluded, so a lookup for their id returns null later.
     */
    private Map<String, String> getSelectedFieldsMap(Set<String> paramIdSet) {
        String inParamIdStr = paramIdSet.stream().map(s -> "?").collect(Collectors.joining(","));
        String sql = "SELECT FID, FSELECTEDFIELDS FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FID in (" + inParamIdStr + ")";
        //需要先记录每个参数选中的字段，以便接收方使用
        return DB.query(DBRoute.of("sys"), sql, paramIdSet.toArray(), rs -> {
            Map<String, String> selectedFieldsMap = new HashMap<>(16);
            while (rs.next()) {
                selectedFieldsMap.put(rs.getString(1), rs.getString(2));
            }
            return selectedFieldsMap;
        });
    }

    /**
     * Ids of zero or less mean "no org or book" and are left out. With FACCTBOOKID values 0, 0 and
     * 12, only id 12 is queried; when none remain, no query runs.
     */
    private Map<Long, String> getEntityIdNumberMap(DynamicObjectCollection parameterCollection, String fieldKey, String entityId) {
        Set<Long> entityIdSet = parameterCollection.stream()
                .filter(parameter -> parameter.getLong(fieldKey) > 0)
                .map(parameter -> parameter.getLong(fieldKey))
                .collect(Collectors.toSet());
        if (entityIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("id", "in", entityIdSet);
        DynamicObjectCollection entityColl = QueryServiceHelper.query(entityId, ID_NUMBER, qFilter.toArray());
        Map<Long, String> entityIdNumberMap = new HashMap<>(entityColl.size());
        entityColl.forEach(object -> entityIdNumberMap.put(object.getLong("id"), object.getString("number")));
        return entityIdNumberMap;
    }

    /**
     * Builds one export record from a stored parameter, or returns an empty map to tell the caller
     * to skip it.
     */
    private Map<String, Object> getParameterDataMap(Map<String, String> parameterCustomMap
            , Map<String, String> selectedFieldsMap, Map<Long, String> orgIdNumberMap, Map<Long, String> acctBookIdNumberMap
            , Map<Long, String> acctingBookNumberMap, DynamicObject sysParameter) {
        //导出系统参数
        //需要排除不符合的组织导出，在这提前一步判断
        String orgIdString = parameterCustomMap.get("org");
        // "org" is a comma list of org ids; empty pieces are dropped, so "" or "," means all orgs.
        // With "100,200", only records whose FORGID string is "100" or "200" pass. The comparison
        // is textual.
        Set<String> orgIdSet = Arrays.stream(orgIdString.split(",")).filter(orgIdStr -> orgIdStr.length() > 0).collect(Collectors.toSet());
        String orgId = sysParameter.getString(F_ORG_ID);
        if (!orgIdSet.isEmpty() && !orgIdSet.contains(orgId)) {
            return Collections.emptyMap();
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        long acctBookId = sysParameter.getLong(F_ACCT_BOOK_ID);
        // A positive account book type id must resolve to a number, otherwise the whole record is
        // dropped. An accounting book id has no such check, and its number may be null.
        if (acctBookId > 0) {
            String accountNumber = acctBookIdNumberMap.get(acctBookId);
            if (StringUtils.isEmpty(accountNumber)) {
                return Collections.emptyMap();
            }
            dataMap.put(ACCT_BOOK_NUMBER, accountNumber);
        }
        dataMap.put(VIEW_TYPE_ID, sysParameter.get(F_VIEW_TYPE_ID));
        dataMap.put("acctbookid", acctBookId);

        long acctingBookId = sysParameter.getLong(F_ACCTING_BOOK_ID);
        dataMap.put("acctingbookid", acctingBookId);
        if (acctingBookId > 0) {
            dataMap.put(ACCTING_BOOK_NUMBER, acctingBookNumberMap.get(acctingBookId));
        }
        //按勾选字段过滤参数数据
        String fieldsStr = parameterCustomMap.get(FIELDS);
        String parameterFormId = parameterCustomMap.get(PARAM_OBJ);
        String fData = sysParameter.getString("FDATA");
        // Reduces FDATA to the selected fields when "fields" names any.
        String parameterData = transferFieldsFilter(fieldsStr, parameterFormId, fData);

        dataMap.put("orgid", orgId);
        // The org id string is parsed back to a long for the lookup; the number is null when the
        // org was not resolved.
        dataMap.put(ORG_NUMBER, orgIdNumberMap.get(Long.parseLong(orgId)));
        dataMap.put("data", parameterData);
        dataMap.put("lockfields", sysParameter.get("FLOCKFIELDS"));
        dataMap.put("paramconfig", sysParameter.get("FPARAMCONFIG"));
        String paramId = sysParameter.get(F_PARAM_ID).toString();
        dataMap.put(PARAM_ID, paramId);
        dataMap.put(PARAM_OBJ, parameterFormId);
        // Null when the parameter id has no enabled console row.
        dataMap.put("selectedfields", selectedFieldsMap.get(paramId));
        dataMap.put(APP_ID, parameterCustomMap.get(APP_ID));
        return dataMap;
    }

    /**
     * Returns FDATA unchanged when no fields are given or none map to a key. Otherwise only
     * top-level entries whose keys are listed survive, plus "_Type_". For a base-data field with
     * key "currency", the entries "currency", "currency_id" and "_Type_" are kept.
     */
    private String transferFieldsFilter(String fieldsStr, String parameterFormId, String parameterData) {
        if (!StringUtils.isEmpty(fieldsStr)) {
            List<String> needTransferFieldKeyList = getFieldKeyById(fieldsStr, parameterFormId);
            if (!needTransferFieldKeyList.isEmpty()) {
                //类型标识字段需要一并保留
                needTransferFieldKeyList.add("_Type_");
                Map<String, Object> parameterDataMap = JSON.parseObject(parameterData, Map.class);
                Set<Entry<String, Object>> parameterDataEntrySet = parameterDataMap.entrySet();
                Map<String, Object> filterDataMap = new HashMap<>(needTransferFieldKeyList.size());
                for (Entry<String, Object> parameterDataEntry : parameterDataEntrySet) {
                    if (needTransferFieldKeyList.contains(parameterDataEntry.getKey())) {
                        filterDataMap.put(parameterDataEntry.getKey(), parameterDataEntry.getValue());
                    }
                }
                parameterData = JSON.toJSONString(filterDataMap);
            }
        }
        return parameterData;
    }

    /**
     * Each id in fieldsStr is matched to the first FieldAp with that field id, and its key is
     * collected; ids with no match are dropped. Base-data fields also add key + "_id", the entry
     * that checkBaseDataExists reads as the referenced id.
     */
    private List<String> getFieldKeyById(String fieldsStr, String parameterFormId) {
        List<String> result = new ArrayList<>();
        String[] fields = fieldsStr.split(",");
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(parameterFormId, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(parameterFormId, MetaCategory.Entity), MetaCategory.Entity);
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (int i = 0; i < fields.length; i++) {
            for (ControlAp<?> ap : controlAps) {
                if (!(ap instanceof FieldAp)) {
                    continue;
                }
                FieldAp fap = (FieldAp) ap;
                if (!fap.getFieldId().equals(fields[i])) {
                    continue;
                }
                String fieldKey = ap.getKey();
                result.add(fieldKey);
                if (entityMetadata.getFieldByKey(fieldKey) instanceof BasedataField) {
                    result.add(fieldKey + "_id");
                }
                break;
            }
        }
        return result;
    }

    /**
     * Target-side inverse of getEntityIdNumberMap: number to current id, with no query for an
     * empty list. When the target holds two rows with one number, the last one read wins.
     */
    private Map<String, Long> getCurrentEntityNumberIdMap(List<String> numberList, String entityId) {
        if (numberList.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("number", "in", numberList);
        DynamicObjectCollection entityColl = QueryServiceHelper.query(entityId, ID_NUMBER, qFilter.toArray());
        Map<String, Long> numberAndIdMap = new HashMap<>(entityColl.size());
        entityColl.forEach(p -> numberAndIdMap.put(p.getString("number"), p.getLong("id")));
        return numberAndIdMap;
    }

    /**
     * Builds a header row and then one numbered line per exported record, starting at 1. Grouped
     * records show the group name and an empty org column; the others show the app name and the
     * org number.
     */
    private String writeSelectedInfo(List<Map<String, Object>> parameterList) {
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(ResManager.loadKDString("序号", "SysParameterImpl_6", "sys-ricc-business"))
                .append('\t').append(ResManager.loadKDString("系统参数应用", "SysParameterImpl_26", "sys-ricc-business"))
                .append('\t').append(ResManager.loadKDString("系统参数组织", "SysParameterImpl_27", "sys-ricc-business"))
                .append('\n');
        // Empty appids of public and custom records are included in the filter; they simply match
        // no app.
        List<String> appidList = parameterList.stream().map(sysParam -> sysParam.get(APP_ID).toString()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", appidList);
        DynamicObjectCollection entityColl = QueryServiceHelper.query("bos_devportal_bizapp", ID_NUMBER + ",name", qFilter.toArray());
        Map<String, String> appIdNameMap = new HashMap<>(entityColl.size());
        entityColl.forEach(object -> appIdNameMap.put(object.getString("id"), object.getString("name")));

        // Only records with a non-empty group id count; each id must parse as a long.
        List<Long> sysParamGroupIdList = parameterList.stream()
                .filter(p -> StringUtils.isNotEmpty((String) p.get(PARAM_GROUP_ID)))
                .map(sysParam -> Long.parseLong((String) sysParam.get(PARAM_GROUP_ID))).collect(Collectors.toList());
        Map<String, String> paramGroupIdNameMap = new HashMap<>(sysParamGroupIdList.size());
        if (!sysParamGroupIdList.isEmpty()) {
            Map<Object, DynamicObject> bosSysParamGroup = BusinessDataServiceHelper.loadFromCache(BOS_SYS_PARAM_GROUP, "id,name,param_formid",
                    new QFilter[]{new QFilter("id", "in", sysParamGroupIdList)});
            // Keys are the id as a string so they match the string group ids stored in the
            // records.
            bosSysParamGroup.values().forEach(p -> paramGroupIdNameMap.put(p.getString("id"), p.getLocaleString("name").getLocaleValue()));
        }
        int num = 1;
        for (Map<String, Object> sysParameter : parameterList) {
            String appNumber = appIdNameMap.get(sysParameter.get(APP_ID).toString());
            String paramGroupId = (String) sysParameter.get(PARAM_GROUP_ID);
            if (!StringUtils.isEmpty(paramGroupId)) {
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", num, paramGroupIdNameMap.get(paramGroupId), ""));
            } else {
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", num, appNumber, sysParameter.get(ORG_NUMBER)));
            }
            ++num;
        }
        return selectedInfo.toString();
    }

    private boolean isRightParam(Map<String, Object> parameterMap, Map<String, Long> currentOrgMap, Map<String
            , Long> currentAcctBookMap, SdpOutputParams sdpOutputParams) {
        // Checks one record against the current environment. Each failure appends a message and
        // returns false, and the record is then skipped without saving.
        String data = parameterMap.getOrDefault("data", "").toString();
        String appId = parameterMap.getOrDefault(APP_ID, "").toString();
        String orgNumber = parameterMap.getOrDefault(ORG_NUMBER, "").toString();
        String paramFormId = parameterMap.getOrDefault(PARAM_OBJ, "").toString();
        long acctBookId = Long.parseLong(parameterMap.getOrDefault("acctbookid", 0L).toString());
        String acctBookNumber = parameterMap.getOrDefault(ACCT_BOOK_NUMBER, "").toString();
        // Custom-parameter records hold a JSON list and are checked only for key uniqueness and
        // key format.
        if (BOS_CUSTOM_PARAM_VIEW.equals(paramFormId)) {
            List<Map<String, Object>> customParamList = JSON.parseObject(data, new TypeReference<List<Map<String, Object>>>() {
            });
            return checkCustomParams(customParamList, sdpOutputParams);
        }
        Map<String, Object> fileSysParamDataMap = JSON.parseObject(data, Map.class);
        //此处判断到底提示应用错误，还是公共参数错误。先判断应用。
        AppInfo appInfo = StringUtils.isEmpty(appId) ? null : EntityMetadataCache.getAppInfo(appId);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(paramFormId);
        String appInfoNumber = dataEntityType.getName();
        String appInfoName = dataEntityType.getDisplayName().getLocaleValue();
        String baseDataErrorTpl = ResManager.loadKDString("导入系统参数编码“%1$s”，系统参数名称”%2$s”失败，原因为字段“%4$s(%5$s)”无法通过id：%6$s在目标环境匹配到数据，建议手工在目标环境新增该条系统参数数据%n", "SysParameterImpl_24", "sys-ricc-business");
        if (appInfo != null) {
            baseDataErrorTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败，原因为字段“%4$s(%5$s)”无法通过id：%6$s在目标环境匹配到数据，建议手工在目标环境新增该条系统参数数据%n", "SysParameterImpl_20", "sys-ricc-business");
            appInfoNumber = appInfo.getNumber();
            appInfoName = appInfo.getName().getLocaleValue();
        }
        if (fileSysParamDataMap == null) {
            String errorMsg = String.format(ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。系统参数数据为空，请确认是否属于异常数据 %n", "SysParameterImpl_9", "sys-ricc-business"), appInfoNumber, appInfoName, orgNumber);
            sdpOutputParams.append(errorMsg);
            return false;
        }
        // Base-data references are checked before any app check, so a record can fail here even
        // when its app is missing.
        if (!checkBaseDataExists(dataEntityType, fileSysParamDataMap, appInfoNumber, appInfoName,
                orgNumber, baseDataErrorTpl, sdpOutputParams)) {
            return false;
        }

        //应用不为空，表示应用参数。为空表示公共参数。
        if (!StringUtils.isEmpty(appId)) {
            // Checks for app parameters, in this order: the app exists, it has a published
            // parameter object, the org number resolves, the app is enabled and in the user's
            // range, and the org has the function. Then a non-zero account book type must resolve,
            // and any custom parameters must pass checkCustomParams.
            if (appInfo == null) {
                String msgTpl = ResManager.loadKDString("当前环境找不到应用id为“%s”的应用信息，请联系管理员确认应用元数据是否已部署 %n", "SysParameterImpl_25", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appId));
                return false;
            }
            ParamPublishObject param = ParameterReader.getParameterObject(null, appId);
            if (param == null) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。该应用暂无已启用的系统参数，请联系管理员确认应用是否已经发布系统参数。 %n", "SysParameterImpl_10", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName));
                return false;
            }
            Long orgId = currentOrgMap.get(orgNumber);
            if (orgId == null) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。当前系统不存在组织编码为”%3$s”的组织信息，请确认。 %n", "SysParameterImpl_2", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }
            if (!checkAppStatusAndPermission(appInfo, appInfoNumber, appInfoName, orgNumber, sdpOutputParams))
                return false;
            //职能参数判断是否找不到或无权限
            String viewTypeNumber = parameterMap.get(VIEW_TYPE_ID).toString();
            // An empty function id or "0" means the parameter is not split by function, so no
            // function check is made.
            if (StringUtils.isNotEmpty(viewTypeNumber) && !"0".equals(viewTypeNumber)) {
                boolean orgHasViewType = OrgUnitServiceHelper.checkOrgFunction(orgId, viewTypeNumber);
                if (!orgHasViewType) {
                    String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。组织编码为”%3$s”的组织不存在职能编码为“%4$s”的职能，请确认。 %n", "SysParameterImpl_11", "sys-ricc-business");
                    sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber, viewTypeNumber));
                    return false;
                }
            }
            if (acctBookId != 0 && currentAcctBookMap.get(acctBookNumber) == null) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s“，应用名称“%2$s“的系统参数失败。当前系统不存在账簿编码为“%3$s“的账簿类型信息，请确认。%n", "SysParameterImpl_3", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, acctBookNumber));
                return false;
            }
            String appCustom = parameterMap.getOrDefault(APP_CUSTOM, "").toString();
            if (StringUtils.isNotEmpty(appCustom)) {
                List<Map<String, Object>> parameterList = JSON.parseObject(appCustom, new TypeReference<List<Map<String, Object>>>() {
                });
                // When the record carries app custom parameters, their check alone decides the
                // result from here.
                return checkCustomParams(parameterList, sdpOutputParams);
            }
        } else {
            //公共参数权限判断
            String entityName = ResManager.loadKDString("公共参数", "SysParameterImpl_13", "sys-ricc-business");
            // Public parameters are checked only for permission on the public parameter template,
            // and that result is returned.
            return DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "cts", "bos_publicparametertpl",
                    entityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
        }
        return true;
    }

    private boolean checkBaseDataExists(MainEntityType dataEntityType, Map<String, Object> fileSysParamDataMap
            , String appInfoNumber, String appInfoName, String orgNumber, String baseDataErrorTpl, SdpOutputParams sdpOutputParams) {
        // Walks every property of the parameter entity and looks up the referenced ids in this
        // environment; the first missing one fails the record.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            Object val = fileSysParamDataMap.get(key + "_id");
            // For an item-class property, the entity type to look in is read from another data
            // entry named by getTypePropName, and the id is stored under key + "_id".
            if (property instanceof ItemClassProp && Objects.nonNull(val)) {
                String typePropName = ((ItemClassProp) property).getTypePropName();
                String type = (String) fileSysParamDataMap.get(typePropName);
                boolean exists = QueryServiceHelper.exists(type, val);
                if (!exists) {
                    String name = property.getDisplayName().getLocaleValue();
                    String errorMsg = String.format(baseDataErrorTpl, appInfoNumber, appInfoName, orgNumber, name, key, val);
                    sdpOutputParams.append(errorMsg);
                    return false;
                }
            } else if (property instanceof BasedataProp && Objects.nonNull(val)) {
                String type = ((BasedataProp) property).getBaseEntityId();
                boolean exists = QueryServiceHelper.exists(type, val);
                if (!exists) {
                    String name = property.getDisplayName().getLocaleValue();
                    String errorMsg = String.format(baseDataErrorTpl, appInfoNumber, appInfoName, orgNumber, name, key, val);
                    sdpOutputParams.append(errorMsg);
                    return false;
                }
            } else if (property instanceof MulBasedataProp) {
                String type = ((MulBasedataProp) property).getBaseEntityId();
                JSONArray valColl = (JSONArray) fileSysParamDataMap.getOrDefault(key, null);
                if (valColl == null || valColl.isEmpty()) {
                    continue;
                }
                Set<Object> baseDataSet = valColl.stream().map(p -> ((JSONObject) p).get("fbasedataid_id")).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", baseDataSet);
                DynamicObjectCollection query = QueryServiceHelper.query(type, "id", qFilter.toArray());
                if (query.size() != baseDataSet.size()) {
                    String name = property.getDisplayName().getLocaleValue();
                    String errorMsg = String.format(baseDataErrorTpl, appInfoNumber, appInfoName, orgNumber, name, key, baseDataSet);
                    sdpOutputParams.append(errorMsg);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkAppStatusAndPermission(AppInfo appInfo, String appInfoNumber, String appInfoName, String orgNumber,
                                                SdpOutputParams sdpOutputParams) {
        //获取系统自定义参数，判断是否采用新应用中心
        CustomParam customParam = new CustomParam();
        Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // The checks run when SVC_IS_USE_NEW_APP_INFO is missing or "true"; any other value, as
        // read by Boolean.parseBoolean, skips them and allows the app.
        boolean isUseNewAppInfo = Boolean.parseBoolean(customParameter.getOrDefault("SVC_IS_USE_NEW_APP_INFO", "true"));
        if (isUseNewAppInfo) {
            //根据应用部署状态判断应用是否被禁用
            String appId = appInfo.getId();
            // An app row with deploystatus "1" counts as disabled.
            boolean appIsDisabled = QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{new QFilter("id", "=", appId).and(new QFilter("deploystatus", "=", "1"))});
            if (appIsDisabled) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。该应用已被禁用，无法修改该应用系统参数。%n", "SysParameterImpl_22", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }
            //判断应用所在云是否被禁用
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            if (disabledCloudIds != null && disabledCloudIds.contains(appInfo.getCloudId())) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。该应用所在云已被禁用，无法修改该应用系统参数。%n", "SysParameterImpl_21", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }
            //查询停用的appids，判断该应用是否被禁用
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if (disabledAppIds != null && disabledAppIds.contains(appId)) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。该应用已被禁用，无法修改该应用系统参数。%n", "SysParameterImpl_22", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }
            //判断应用权限，分为有管理范围和无管理范围。如果有应用范围，判断appInfo中应用是否属于管理范围即可
            RequestContext requestContext = RequestContext.get();
            AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(requestContext.getCurrUserId());
            // Only a user with a restricted admin range is refused, and only when that range lacks
            // the app; a null result or an unrestricted range passes.
            if (adminAppResult != null && adminAppResult.needAdminAppRange() && !adminAppResult.getAppIds().contains(appId)) {
                String msgTpl = ResManager.loadKDString("导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。该应用不属于当前用户管辖范围，无权限修改该应用系统参数。%n", "SysParameterImpl_23", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * An empty or absent list passes. Duplicate keys are found by comparing the set size with the
     * list size: keys [a, b, a] give a set of 2 against a list of 3, so the check fails.
     */
    private boolean checkCustomParams(List<Map<String, Object>> customParamList, SdpOutputParams sdpOutputParams) {
        if (customParamList == null || customParamList.isEmpty()) {
            return true;
        }
        Set<String> keys = customParamList.stream().map(e -> (String) e.get("key")).collect(Collectors.toSet());
        if (keys.size() < customParamList.size()) {
            sdpOutputParams.append(ResManager.loadKDString("自定义参数名称存在重复。", "SysParameterImpl_15", "sys-ricc-business"));
            return false;
        }
        for (String key : keys) {
            if (!Pattern.matches(CUSTOM_KEY_CHECK_REGEX, key)) {
                sdpOutputParams.append(ResManager.loadKDString("自定义参数名称必须由英文、数字或下划线组成。", "SysParameterImpl_16", "sys-ricc-business"));
                return false;
            }
        }
        return true;
    }

    private boolean saveSysParam(Map<String, Object> parameterMap, Map<String, Long> currentOrgMap
            , Map<String, Long> currentAcctBookMap, Map<String, Long> currentAcctingBookMap, SdpOutputParams sdpOutputParams, Long rootOrgId) {
        // Writes one validated record into the current environment and returns whether it was
        // saved; errors are added to sdpOutputParams instead of being thrown.
        String paramFormId = parameterMap.getOrDefault(PARAM_OBJ, "").toString();
        String data = parameterMap.getOrDefault("data", "").toString();
        String appId = parameterMap.getOrDefault(APP_ID, " ").toString();
        if (BOS_CUSTOM_PARAM_VIEW.equals(paramFormId)) {
            return saveSysCustomParameter(data, sdpOutputParams);
        }
        String viewTypeId = parameterMap.get(VIEW_TYPE_ID).toString();
        long acctBookId = Long.parseLong(parameterMap.getOrDefault("acctbookid", 0).toString());
        String acctBookNumber = parameterMap.getOrDefault(ACCT_BOOK_NUMBER, "").toString();
        // The exported account book type id is replaced by the current id found through its
        // number.
        if (acctBookId > 0) {
            acctBookId = currentAcctBookMap.get(acctBookNumber);
        }
        long acctingBookId = Long.parseLong(parameterMap.getOrDefault("acctingbookid", 0).toString());
        String acctingBookNumber = parameterMap.getOrDefault(ACCTING_BOOK_NUMBER, "").toString();
        // A positive accounting book id must resolve through its number, otherwise the record
        // fails with its org number and book number.
        if (acctingBookId > 0) {
            Long currentAcctingBookId = currentAcctingBookMap.get(acctingBookNumber);
            if (currentAcctingBookId == null) {
                String msgTpl = ResManager.loadKDString("导入组织编码为“%1$s”的系统参数失败。当前系统不存在账簿编码为“%2$s”的账簿信息，请确认。%n", "SysParameterImpl_28", "sys-ricc-business");
                sdpOutputParams.append(String.format(msgTpl, parameterMap.getOrDefault(ORG_NUMBER, ""), acctingBookNumber));
                return false;
            }
            acctingBookId = currentAcctingBookId;
        }
        String orgNumber = parameterMap.getOrDefault(ORG_NUMBER, "").toString();
        // An unknown org number gives org id 0.
        long orgId = currentOrgMap.getOrDefault(orgNumber, 0L);
        ParamPublishObject param = null;
        // The target parameter is found by form number, or by app when the record has no form. Its
        // id and form id are used for all writes below.
        if (StringUtils.isEmpty(paramFormId)) {
            //未指定参数表单时按应用查找参数
            param = parameterReaderService.getParameterObject(null, appId);
        } else {
            param = parameterReaderService.getParameterObjByFormId(paramFormId);
        }
        String paramId = param.getId();
        // The file's parameter id is only logged; the id found in this environment is the one
        // saved.
        logger.info("文件中的paramid" + parameterMap.get(PARAM_ID) + "当前系统查询到的paramid" + paramId);

        // Data already stored for the same org, function, parameter and books is merged with the
        // file's data, and file values win. Stored {a:1, b:2} merged with file {b:3} gives {a:1,
        // b:3}.
        Map<String, Object> sysParamDataMap = querySysParamData(orgId, viewTypeId, paramId, acctBookId, acctingBookId);
        Map<String, Object> fileSysParamDataMap = JSON.parseObject(data, Map.class);

        if (sysParamDataMap != null && !sysParamDataMap.isEmpty()) {
            //已有参数数据则用文件数据覆盖更新，没有就直接使用文件数据
            sysParamDataMap.putAll(fileSysParamDataMap);
        } else {
            sysParamDataMap = fileSysParamDataMap;
        }
        String sysParameterJsonData = JSON.toJSONString(sysParamDataMap);
        // The current app, function, org and book ids go into the AppParam, which is used both for
        // the save and for the MQ message.
        AppParam appParam = new AppParam(null, appId, viewTypeId, orgId, acctBookId, acctingBookId);
        appParam.setFormId(param.getFormId());
        // The parameter data, selected fields, lock fields and app custom parameters are written
        // in one transaction. Any failure marks it for rollback and is rethrown to the outer
        // catch, which reports it and returns false.
        try (TXHandle txHandle = TX.required()) {
            try {
                parameterWriterService.saveSystemParameter(appParam, sysParameterJsonData);
                String selectedFields = parameterMap.getOrDefault("selectedfields", "").toString();
                saveSysParameterSelectedFields(paramId, selectedFields);
                String lockFields = parameterMap.getOrDefault("lockfields", "").toString();
                String paramConfig = parameterMap.getOrDefault("paramconfig", "").toString();
                saveGroupControlFields(viewTypeId, orgId, acctBookId, paramId, lockFields, paramConfig);
                String appCustom = parameterMap.getOrDefault(APP_CUSTOM, "").toString();
                saveAppCustom(appCustom, appId);
            } catch (Exception error) {
                logger.error(error);
                txHandle.markRollback();
                throw error;
            }
            // The cache clearing and the MQ message run after the writes but still inside the
            // transaction block.
            if (orgId == rootOrgId) {
                LocalCacheUtils.remove(RequestContext.get().getAccountId() + "_commonparameters");
            }
            sendMqMessage(appParam, sysParamDataMap, sysParameterJsonData);
        } catch (Exception e) {
            AppInfo appInfo = EntityMetadataCache.getAppInfo(appId);
            // A public parameter has no app: it is named by its parameter form, as in isRightParam.
            MainEntityType paramType = appInfo == null ? EntityMetadataCache.getDataEntityType(param.getFormId()) : null;
            String msg = String.format(ResManager.loadKDString("导入应用编码”%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。%4$s %n", "SysParameterImpl_5", "sys-ricc-business")
                    , appInfo == null ? paramType.getName() : appInfo.getNumber()
                    , appInfo == null ? paramType.getDisplayName().getLocaleValue() : appInfo.getName(), orgNumber, e.getMessage());
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
            return false;
        }
        return true;
    }

    /**
     * An empty selection is not written. Otherwise the enabled console row with this id gets the
     * file's field list; the two values are bound by position in placeholder order, value first
     * and id second.
     */
    private void saveSysParameterSelectedFields(String paramId, String selectedFields) {
        if (StringUtils.isEmpty(selectedFields)) return;
        String sql = "update T_BAS_SYSPARACONSOLE set FSELECTEDFIELDS=? where FENABLED='1' and FID=?";
        List<SqlParameter> param = new ArrayList<>();
        param.add(new SqlParameter(Types.VARCHAR, selectedFields));
        param.add(new SqlParameter(Types.VARCHAR, paramId));
        DB.update(DBRoute.basedata, sql, param.toArray(new SqlParameter[param.size()]));
    }

    /**
     * Nothing is written when lockFields is empty, even if paramConfig has a value. The update
     * matches org, function, account book type and parameter id, but not the accounting book.
     */
    private void saveGroupControlFields(String viewTypeId, Long orgId, long acctBookId, String paramId, String lockFields, String paramConfig) {
        if (StringUtils.isEmpty(lockFields)) {
            return;
        }
        String sql = "update T_BAS_SYSPARAMETER set FLOCKFIELDS=?, fparamconfig=?  where FORGID=? and FVIEWTYPEID=? and FACCTBOOKID=? and FPARAMID=?";
        List<SqlParameter> params = new ArrayList<>();

        params.add(new SqlParameter(":FORGID", Types.BIGINT, orgId));
        params.add(new SqlParameter(":FVIEWTYPEID", Types.VARCHAR, viewTypeId));
        params.add(new SqlParameter(":FACCTBOOKID", Types.BIGINT, acctBookId));
        params.add(new SqlParameter(":FPARAMID", Types.VARCHAR, paramId));

        // The four key values are added first, then lock fields and config are inserted at
        // positions 0 and 1. This gives the placeholder order lock fields, config, org, function,
        // account book type, parameter id.
        params.add(0, new SqlParameter(":FLOCKFIELDS", Types.VARCHAR, lockFields));
        params.add(1, new SqlParameter(":FPARAMCONFIG", Types.VARCHAR, paramConfig));
        //根据组织、职能类型、账簿类型和参数ID确定需要更新锁定字段的记录
        DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Stores an app's custom parameters by key: an existing row with the same key within the app
     * is updated, otherwise a new one is created. Every row is set to status "C" and enable "1".
     */
    private void saveAppCustom(String appCustomString, String appId) {
        if (StringUtils.isEmpty(appCustomString)) {
            logger.info("应用：" + appId + "自定义参数数据为空，无需保存");
            return;
        }
        List<Map<String, Object>> parameterList = JSON.parseObject(appCustomString, new TypeReference<List<Map<String, Object>>>() {
        });
        //根据key更新对应自定义参数值，没有就新增,使用appId判断已存在的应用自定义参数中key
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_CUSTOM_PARAM_APP);
        //应用自定义参数数据，已存在的数据
        DynamicObject[] existAppCustomParamArr = BusinessDataServiceHelper.load(
                BOS_CUSTOM_PARAM_APP, "id,number,name,value,appid,sort,key,status,enable",
                new QFilter[]{new QFilter(APP_ID, "=", appId)});
        //以key为键，自定义参数为值封装map
        Map<String, DynamicObject> existAppCustomParamMap = new HashMap<>(existAppCustomParamArr.length);
        // Existing rows of the app are indexed by key; the appid written to each row is read from
        // the entry itself.
        Arrays.stream(existAppCustomParamArr).forEach(p -> existAppCustomParamMap.put(p.getString("key"), p));
        //需要更新的已有对象
        List<DynamicObject> editObjList = new ArrayList<>(10);
        //保存新增对象的dy
        List<DynamicObject> newObjList = new ArrayList<>(10);
        for (Map<String, Object> paramMap : parameterList) {
            String key = (String) paramMap.get("key");
            DynamicObject existAppParamDy = existAppCustomParamMap.get(key);
            if (existAppParamDy == null) {
                existAppParamDy = new DynamicObject(dataEntityType);
                newObjList.add(existAppParamDy);
            } else {
                editObjList.add(existAppParamDy);
            }

            existAppParamDy.set("key", key);
            existAppParamDy.set("number", paramMap.get("number"));
            existAppParamDy.set("name", paramMap.get("name"));
            existAppParamDy.set(VALUE, paramMap.get(VALUE));
            existAppParamDy.set(APP_ID, paramMap.get(APP_ID));
            existAppParamDy.set("sort", paramMap.get("sort"));
            existAppParamDy.set("status", "C");
            existAppParamDy.set("enable", "1");
        }
        // Updates are saved before new rows, in one transaction. A failure rolls back and throws
        // RiccBizException, which saveSysParam turns into a failed record and a rollback of its
        // own writes.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!editObjList.isEmpty()) {
                    SaveServiceHelper.save(editObjList.toArray(new DynamicObject[0]));
                }
                if (!newObjList.isEmpty()) {
                    SaveServiceHelper.save(newObjList.toArray(new DynamicObject[0]));
                }
            } catch (Exception error) {
                txHandle.markRollback();
                String msg = String.format(ResManager.loadKDString("保存应用自定义参数失败，具体原因：%s", "SysParameterImpl_19", "sys-ricc-business"), error.getMessage());
                throw new RiccBizException(msg, error);
            }
        }
        // The cached custom parameters of this app are dropped after a successful save.
        ThreadCache.remove("parameterCustom." + appId);
    }

    /**
     * Reads the stored data for one org, function, parameter and pair of books, all five filters
     * together. A null function only requires a non-null FVIEWTYPEID. No record or empty FDATA
     * gives an empty map, which saveSysParam replaces rather than adds to.
     */
    private Map<String, Object> querySysParamData(Long orgId, String viewType, String paramId, long acctBookId, long acctingBookId) {
        QFilter qViewType = new QFilter(F_VIEW_TYPE_ID, "is not null", "");
        if (viewType != null) {
            qViewType = new QFilter(F_VIEW_TYPE_ID, "=", viewType);
        }
        //按组织和参数Id查询
        QFilter qParamId = new QFilter(F_PARAM_ID, "=", paramId);
        QFilter qOrgId = new QFilter(F_ORG_ID, "=", orgId);
        //需要根据上下文的账簿和账簿类型进行相关的判断
        QFilter qAccBookId = new QFilter(F_ACCT_BOOK_ID, "=", acctBookId);
        QFilter qAcctingBookId = new QFilter(F_ACCTING_BOOK_ID, "=", acctingBookId);
        QFilter[] qf = {qViewType, qParamId, qOrgId, qAccBookId, qAcctingBookId};
        DynamicObject sysParameter = QueryServiceHelper.queryOne(BOS_SVC_SYS_PARAMETER, "id,FDATA", qf);
        if (sysParameter == null) {
            return Collections.emptyMap();
        }
        String sysParameterData = sysParameter.getString("FDATA");
        if (StringUtils.isEmpty(sysParameterData)) {
            return Collections.emptyMap();
        }
        return JSON.parseObject(sysParameterData, Map.class);
    }

    /**
     * Stores custom parameters grouped by group id, updating rows that match group and key and
     * creating the rest.
     */
    private boolean saveSysCustomParameter(String data, SdpOutputParams sdpOutputParams) {
        List<Map<String, Object>> parameterList = JSON.parseObject(data, new TypeReference<List<Map<String, Object>>>() {
        });
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_CUSTOM_PARAM);
        Set<Long> groupIdSet = parameterList.stream().map(p -> Long.parseLong(p.get(GROUP).toString())).collect(Collectors.toSet());
        //系统自定义参数数据，存量的数据
        DynamicObject[] existSysCustomParamArr = BusinessDataServiceHelper.load(BOS_CUSTOM_PARAM,
                "id,number,name,value,group,key,status,enable",
                new QFilter[]{new QFilter(GROUP, "in", groupIdSet)});
        //以分组id和key拼接为键，自定义参数为值封装map
        Map<String, DynamicObject> existSysCustomParamMap = new HashMap<>(existSysCustomParamArr.length);
        // The lookup key joins group id and key as text; group 123 and key "abc" give "123abc".
        // The same joining of the parsed group and key is used for lookups below.
        Arrays.stream(existSysCustomParamArr)
                .forEach(p -> existSysCustomParamMap.put(p.get("group_id") + p.getString("key"), p));
        //需要更新的已有对象
        List<DynamicObject> editObjList = new ArrayList<>(10);
        //保存新增对象的dy
        List<DynamicObject> newObjList = new ArrayList<>(10);
        for (Map<String, Object> paramMap : parameterList) {
            String key = (String) paramMap.get("key");
            Long group = Long.parseLong((String) paramMap.get(GROUP));

            DynamicObject existSysParam = existSysCustomParamMap.get(group + key);
            if (existSysParam == null) {
                existSysParam = new DynamicObject(dataEntityType);
                newObjList.add(existSysParam);
            } else {
                editObjList.add(existSysParam);
            }
            existSysParam.set("key", key);
            existSysParam.set("number", paramMap.get("number"));
            existSysParam.set("name", paramMap.get("name"));
            existSysParam.set(VALUE, paramMap.get(VALUE));
            existSysParam.set("status", "C");
            existSysParam.set("enable", "1");
            existSysParam.set(GROUP, group);
        }
        // Updates and new rows are saved in one transaction. A failure rolls back, is reported and
        // returns false, and then the cache below is not cleared.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!editObjList.isEmpty()) {
                    SaveServiceHelper.save(editObjList.toArray(new DynamicObject[0]));
                }
                if (!newObjList.isEmpty()) {
                    SaveServiceHelper.save(newObjList.toArray(new DynamicObject[0]));
                }
            } catch (Exception error) {
                logger.error(error);
                txHandle.markRollback();
                String msg = String.format(ResManager.loadKDString("保存系统自定义参数失败，具体原因：%s", "SysParameterImpl_18", "sys-ricc-business"), error.getMessage());
                sdpOutputParams.append(msg, error);
                return false;
            }
        }
        ThreadCache.remove("parameterCustom");
        return true;
    }

    /**
     * Publishes the saved parameter only when the merged data holds both kdsysparametermqregion
     * and kdsysparametermqqueue. The message carries the cloud, app, function, org, book ids and
     * the JSON data.
     */
    private void sendMqMessage(AppParam appParam, Map<String, Object> jsonStringMap, String jsonStringData) {
        String cloudId = appParam.getCloudId();
        String appId = appParam.getAppId();
        try {
            Object region = jsonStringMap.get("kdsysparametermqregion");
            Object queue = jsonStringMap.get("kdsysparametermqqueue");
            //未配置MQ区域或队列时不发送消息
            if (region == null || queue == null) {
                return;
            }
            MessagePublisher mq = MQFactory.get().createSimplePublisher(region.toString(), queue.toString());
            Map<String, Object> systemParameter = new HashMap<>(8);
            systemParameter.put("cloudId", cloudId);
            systemParameter.put("appId", appId);
            systemParameter.put("viewType", appParam.getViewType());
            systemParameter.put("orgId", appParam.getOrgId());
            systemParameter.put("acctBookId", appParam.getActBookId());
            systemParameter.put("acctingBookId", appParam.getAcctingBookId());
            systemParameter.put("data", jsonStringData);
            mq.publish(systemParameter);
            logger.info("MQ发送系统参数消息：" + SerializationUtils.toJsonString(systemParameter));
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
