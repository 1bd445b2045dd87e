/*
 * Exports rows of one entity as zipped JSON batch files and imports such packets back, keeping the
 * packet ids. Export checks permission and takes the selected rows, or every row matching the
 * optional filters, then loads them in batches of 500. Each batch is converted to data and bd maps
 * and written as one file into the local path, and progress is reported after every batch; the
 * directory is then zipped. Import checks guide permissions and reads every zip entry. It saves
 * the rows in batches through importBatch, optionally inside a transaction, and calls the before
 * and after hooks around batchImportSave. Each row is loaded or created, filled, and has its id
 * set. Rows sharing the key fields under another id are deleted before the row is saved. Basedata
 * references are mapped through the bd numbers when their id is missing in the target. Subclasses
 * change behaviour through the protected hooks and getters.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * JSON格式的配置项数据包。
 * 数据包中每条数据以id为键，包含 data（字段值，基础资料为“字段_id”，分录为行的列表）、
 * bd（每个基础资料字段：[基础资料实体, "number", id, 编码]）和 subData（子实体数据）。
 */
public abstract class JsonDataPacketImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);
    /**
     * 1200 selected rows give three files of 500, 500 and 200 rows.
     */
    private static final int EXPORT_BATCH_SIZE = 500;
    /**
     * Permission item id passed to checkPermissions when an export is checked.
     */
    private static final String EXPORT_PERM = "4730fc9f000004ae";

    /**
     * 批量保存方式；未指定时在目标数据上合并更新
     */
    public enum BatchSaveType {
        /** 新增覆盖：以数据包中的数据整体替换目标数据 */
        SAVE
    }

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // The public export always checks permission; subclasses call jsonExportPacket with false
        // to skip it.
        return jsonExportPacket(sdpInputParams, true);
    }

    /**
     * 按批导出为JSON文件并压缩
     *
     * @param checkPermission 是否校验导出权限
     */
    protected SdpOutputParams jsonExportPacket(SdpInputParams sdpInputParams, boolean checkPermission) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> customParam = sdpInputParams.getParam();
        String entityNumber = getEntityNumber(customParam);
        String entityName = (String) customParam.get("entityname");
        if (checkPermission && !DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                (String) customParam.get("bizappid"), entityNumber, entityName, sdpOutputParams, EXPORT_PERM)) {
            // checkPermissions has already appended the message naming the entity.
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        // An empty selection means the whole entity, narrowed by the optional filters parameter.
        if (selectRows.isEmpty()) {
            selectRows = CommonQuery.getAllSelectData(entityNumber, DataPacketHelper.getFilters(customParam));
        }
        if (selectRows.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("暂无可导出数据。", "JsonDataPacketImpl_0", "sys-ricc-business")).append('\n');
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<List<ListSelectedRow>> batchList = BatchSplitUtil.splitBatch(selectRows, EXPORT_BATCH_SIZE);
        int completeNum = 0;
        try {
            for (int i = 0; i < batchList.size(); i++) {
                // Only primary keys are used to load data; numbers and names of the rows feed just
                // the summary text.
                Object[] ids = batchList.get(i).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] batchData = BusinessDataServiceHelper.load(ids, entityType);
                beforeConvertToMap(batchData);
                Map<String, Object> batchContentMap = new LinkedHashMap<>();
                for (DynamicObject data : batchData) {
                    // Keys are the primary key as text, and the LinkedHashMap keeps load order in
                    // the file.
                    batchContentMap.put(String.valueOf(data.getPkValue()), convertToMap(data));
                }
                afterBatchExport(batchData, batchContentMap);
                // The batch index prefix keeps names distinct even when two batches finish in the
                // same millisecond.
                String fileName = i + "_" + System.currentTimeMillis() + ".json";
                // WriteMapNullValue keeps null fields in the file, so import also writes those
                // nulls onto the target.
                FileUtils.writeStr2File(sdpInputParams.getLocalPath() + File.separator + fileName, JSON.toJSONString(batchContentMap, SerializerFeature.WriteMapNullValue));
                completeNum += ids.length;
                // Progress is cumulative: for 1200 rows it reports 500, 1000, then 1200 out of
                // 1200.
                ScheduleUtil.addPacketFeedbackProgress(sdpInputParams.getAddPacketProgress(), selectRows.size(), completeNum);
            }
        } catch (Exception e) {
            // Any failure ends the export without an export file path; files already written
            // remain in the local path.
            String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
            logger.error(msg, e);
            sdpOutputParams.append(msg, e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // The whole local directory is zipped, so it must hold only this run's batch files.
        sdpOutputParams.setExportFilePath(FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName));
        StringBuilder selectedInfo = new StringBuilder(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        // One summary line per selected row: 1-based index, number and name, separated by tabs.
        for (int j = 0; j < selectRows.size(); j++) {
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", j + 1, selectRows.get(j).getNumber(),
                    selectRows.get(j).getName()));
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        sdpOutputParams.setSuccess(true);
        return sdpOutputParams;
    }

    /**
     * 一条数据转为 data 与 bd
     */
    static Map<String, Object> convertToMap(DynamicObject obj) {
        // One bdMap is passed through the whole recursion, so references found in entry rows land
        // beside the header ones.
        Map<String, Object> bdMap = new LinkedHashMap<>();
        Map<String, Object> contentMap = new LinkedHashMap<>();
        contentMap.put("data", toDataMap(obj, "", bdMap));
        contentMap.put("bd", bdMap);
        return contentMap;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toDataMap(DynamicObject obj, String prefix, Map<String, Object> bdMap) {
        Map<String, Object> dataMap = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            if (property instanceof BasedataProp) {
                // The raw id is stored under "field_id" even when the reference is null; a bd item
                // is added only for a loaded reference.
                dataMap.put(key + "_id", obj.get(key + "_id"));
                DynamicObject ref = obj.getDynamicObject(key);
                if (ref != null) {
                    // Example item: [entity name, "number", "100", "U01"], i.e. entity, lookup
                    // field, id as text and number.
                    List<String> bd = Arrays.asList(ref.getDynamicObjectType().getName(), "number",
                            String.valueOf(ref.getPkValue()), ref.getString("number"));
                    // 分录中的基础资料按“分录.字段”记为列表
                    if (prefix.isEmpty()) {
                        // A header field maps to one bd list, while an entry field maps to a list
                        // of them; getBdNumbers tells the two apart by the first element.
                        bdMap.put(key, bd);
                    } else {
                        ((List<Object>) bdMap.computeIfAbsent(prefix + key, k -> new ArrayList<>())).add(bd);
                    }
                }
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
                    // The prefix grows per level, so a field "unit" in entry "items" is recorded
                    // in bd as "items.unit".
                    rows.add(toDataMap(row, prefix + key + ".", bdMap));
                }
                dataMap.put(key, rows);
            } else {
                // Multilingual values serialize as language maps, which fillData turns back into
                // LocaleString.
                dataMap.put(key, obj.get(key));
            }
        }
        return dataMap;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Import continues only if the pre-check leaves success true; an override must set it
        // either way.
        beforeImportPacket(sdpInputParams, sdpOutputParams);
        if (!sdpOutputParams.isSuccess()) {
            return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        String entityNumber = getEntityNumber(param);
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        // Messages use the guide name, or the entity number when no guide is given.
        String entityName = guideInfo == null ? entityNumber : guideInfo.getString("name");
        int successCount = 0;
        int failedCount = 0;
        String fileUrl = CommonUtil.checkUrl((String) param.get("fileUrl"));
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
             ZipInputStream zipIn = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
            while (zipIn.getNextEntry() != null) {
                // Each entry is one batch file from export; blank entries are skipped.
                String content = DataPacketHelper.getZipFileContent(zipIn);
                if (StringUtils.isBlank(content)) {
                    continue;
                }
                // OrderedField keeps ids in file order, so batches follow the order of the export.
                JSONObject dataMap = JSON.parseObject(content, Feature.OrderedField);
                List<String> keyList = new ArrayList<>(dataMap.keySet());
                // 250 ids with the default batch size of 100 give batches of 100, 100 and 50.
                for (List<String> batchKeys : BatchSplitUtil.splitBatch(keyList, getImportBatchSize())) {
                    JSONObject batchDataMap = new JSONObject(true);
                    List<Object> idList = new ArrayList<>(batchKeys.size());
                    for (String key : batchKeys) {
                        batchDataMap.put(key, dataMap.get(key));
                        // idList holds the same ids in the same order, converted to Long where
                        // they fit.
                        idList.add(toId(key));
                    }
                    int saved = importBatch(entityNumber, idList, batchDataMap, sdpOutputParams);
                    successCount += saved;
                    // Rows not counted as saved count as failed; a rolled-back batch counts every
                    // row as failed.
                    failedCount += batchKeys.size() - saved;
                }
            }
        } catch (Exception e) {
            // A read or parse failure aborts the import; no counts are put into the output.
            String msg = String.format(CommonConstant.getImportFileErrorTip(), entityName);
            logger.error(msg, e);
            sdpOutputParams.append(msg, e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        sdpOutputParams.getParam().put("successCount", successCount);
        sdpOutputParams.getParam().put("failedCount", failedCount);
        // Success requires that no row failed; the failure messages are in the output text.
        sdpOutputParams.setSuccess(failedCount == 0);
        return sdpOutputParams;
    }

    /**
     * 导入一批数据；出错时该批在事务中回滚
     */
    private int importBatch(String entityNumber, List<Object> idList, JSONObject batchDataMap, SdpOutputParams sdpOutputParams) {
        // Only REQUIRED opens a transaction; every other value, including null, runs the batch
        // without one.
        TXHandle tx = getImportTransactionType() == Propagation.REQUIRED ? TX.required() : null;
        int saved = 0;
        try {
            // Hook order per batch: beforeBatchImport, save, afterBatchImport,
            // afterBatchImportForSpecial; an exception from any of them fails the batch here.
            beforeBatchImport(idList, batchDataMap, sdpOutputParams);
            saved = batchImportSave(entityNumber, idList, batchDataMap, sdpOutputParams, getKeyFields(), getBatchSaveType());
            afterBatchImport(idList, batchDataMap, sdpOutputParams);
            afterBatchImportForSpecial(idList, batchDataMap, sdpOutputParams);
        } catch (Exception e) {
            logger.error("配置项数据导入出错。", e);
            if (tx != null) {
                // The rollback undoes every row of the batch, so saved is reset to 0. Without a
                // transaction, rows saved before the failure stay and keep their count.
                tx.markRollback();
                saved = 0;
            }
            String msg = String.format(ResManager.loadKDString("数据%1$s导入出错：%2$s", "JsonDataPacketImpl_1", "sys-ricc-business"),
                    idList, e.getMessage());
            sdpOutputParams.append(msg, e).append('\n');
        } finally {
            if (tx != null) {
                // Closing the handle ends the transaction, rolling back when it was marked.
                tx.close();
            }
        }
        return saved;
    }

    /**
     * 批量保存数据包中的数据，保留数据包中的id，返回保存成功的数量
     *
     * @param keyFields 关键字段（逗号分隔）：目标中关键字段相同而id不同的数据被替换
     */
    @SuppressWarnings("unchecked")
    protected int batchImportSave(String entityNumber, List<Object> idList, Map<String, Object> entityDataMap,
                                  SdpOutputParams outputParams, String keyFields, BatchSaveType batchSaveType) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // "number,,code" gives ["number", "code"]; null gives no keys, so nothing is deleted by
        // key.
        String[] keys = keyFields == null ? new String[0]
                : Arrays.stream(keyFields.split(",")).filter(StringUtils::isNotBlank).toArray(String[]::new);
        int successCount = 0;
        for (Map.Entry<String, Object> entry : entityDataMap.entrySet()) {
            Map<String, Object> contentMap = (Map<String, Object>) entry.getValue();
            Object id = toId(entry.getKey());
            try {
                // The existing row is loaded only to learn whether the id exists; field values
                // then come from the packet.
                DynamicObject target = BusinessDataServiceHelper.loadSingle(entityNumber, "id", new QFilter("id", "=", id).toArray());
                // With SAVE, or when the id is new, a fresh object is used, so fields missing from
                // the packet keep their defaults.
                if (target == null || batchSaveType == BatchSaveType.SAVE) {
                    target = new DynamicObject(entityType);
                }
                Map<String, String> bdNumbers = getBdNumbers((Map<String, Object>) contentMap.get("bd"));
                // 引用本批导入的数据时沿用数据包中的id
                entityDataMap.keySet().forEach(key -> bdNumbers.put(entityNumber + "|" + key, null));
                fillData(target, (Map<String, Object>) contentMap.get("data"), bdNumbers);
                // The id is set after filling so the packet id is the one saved.
                target.set("id", id);
                if (keys.length > 0) {
                    // Example: the packet row has id 5 and number "A", and the target holds id 9
                    // with number "A"; row 9 is deleted before 5 is saved.
                    QFilter replaced = new QFilter("id", "!=", id);
                    for (String key : keys) {
                        replaced.and(key, "=", target.get(key));
                    }
                    DeleteServiceHelper.delete(entityNumber, replaced.toArray());
                }
                // Rows are saved one at a time; a failing row is logged and reported, and the loop
                // goes on with the next.
                SaveServiceHelper.save(new DynamicObject[]{target});
                successCount++;
            } catch (Exception e) {
                logger.error("配置项数据保存出错。", e);
                String msg = String.format(ResManager.loadKDString("“%1$s”数据%2$s导入失败：%3$s", "JsonDataPacketImpl_2", "sys-ricc-business"),
                        entityType.getDisplayName().getLocaleValue(), entry.getKey(), e.getMessage());
                outputParams.append(msg, e).append('\n');
            }
        }
        return successCount;
    }

    /**
     * bd中的基础资料编码：“实体|id” → 编码
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> getBdNumbers(Map<String, Object> bdMap) {
        // Example: {"unit": ["u", "number", "100", "U01"]} gives "u|100" mapped to "U01".
        Map<String, String> numbers = new HashMap<>();
        if (bdMap != null) {
            for (Object value : bdMap.values()) {
                List<Object> list = (List<Object>) value;
                // A single bd list is wrapped so header and entry values share one loop; an empty
                // list adds nothing.
                for (Object item : list.isEmpty() || list.get(0) instanceof List ? list : List.of(list)) {
                    List<Object> bd = (List<Object>) item;
                    numbers.put(bd.get(0) + "|" + bd.get(2), (String) bd.get(3));
                }
            }
        }
        return numbers;
    }

    /**
     * 用数据包的字段值填充目标数据，基础资料按id、再按编码对应到目标环境的数据
     */
    @SuppressWarnings("unchecked")
    private static void fillData(DynamicObject target, Map<String, Object> dataMap, Map<String, String> bdNumbers) {
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            IDataEntityProperty property = target.getDynamicObjectType().getProperty(key);
            // "unit_id" is checked against the property "unit"; other keys get no reference
            // property.
            IDataEntityProperty refProperty = key.endsWith("_id")
                    ? target.getDynamicObjectType().getProperty(key.substring(0, key.length() - 3)) : null;
            if (refProperty instanceof BasedataProp) {
                // For an item-class reference the entity comes from the type field in the same
                // data map, so that value must be in the packet row.
                String refEntity = refProperty instanceof ItemClassProp
                        ? (String) dataMap.get(((ItemClassProp) refProperty).getTypePropName())
                        : ((BasedataProp) refProperty).getBaseEntityId();
                target.set(key, resolveRef(refEntity, value, bdNumbers));
            } else if (property instanceof EntryProp && value instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                // Target rows are cleared and rebuilt, so entries are fully replaced, recursing
                // into nested entries.
                rows.clear();
                for (Object row : (List<Object>) value) {
                    fillData(rows.addNew(), (Map<String, Object>) row, bdNumbers);
                }
            } else if (property != null && !"id".equals(key)) {
                // A map value is read as language to text and stored as a LocaleString.
                if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<String, Object>) value).forEach((lang, v) -> text.put(lang, v == null ? null : v.toString()));
                    value = text;
                }
                target.set(key, value);
            } else if ("id".equals(key) && value != null) {
                target.set(key, toId(value.toString()));
            }
        }
    }

    /**
     * 目标环境中id存在则沿用，否则按编码查找
     */
    private static Object resolveRef(String entityNumber, Object id, Map<String, String> bdNumbers) {
        String key = entityNumber + "|" + id;
        // The id is kept when either value is null, when the key was marked null as part of this
        // import, or when the id exists in the target.
        if (id == null || entityNumber == null || bdNumbers.containsKey(key) && bdNumbers.get(key) == null
                || QueryServiceHelper.exists(entityNumber, id)) {
            return id;
        }
        // Example: "u|100" mapped to "U01" and no id 100 in the target; the row numbered U01, say
        // id 200, is used, and without one 100 is kept.
        String number = bdNumbers.get(key);
        if (number != null) {
            DynamicObject row = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter("number", "=", number).toArray());
            if (row != null) {
                return row.get("id");
            }
        }
        return id;
    }

    static Object toId(String key) {
        // "123" becomes 123L; "9223372036854775808" has a bit length of 64 and stays a String,
        // while "-9223372036854775808" fits in a long.
        return key.matches("-?\\d{1,19}") && new BigInteger(key).bitLength() < 64 ? (Object) Long.valueOf(key) : key;
    }

    /**
     * 数据包对应的实体：参数entitynumber，否则为引导信息的页面编码
     */
    protected String getEntityNumber(Map<String, Object> customParam) {
        // When entitynumber is absent, guideInfo must be present.
        Object entityNumber = customParam.get("entitynumber");
        if (entityNumber != null) {
            return entityNumber.toString();
        }
        DynamicObject guideInfo = (DynamicObject) customParam.get("guideInfo");
        return guideInfo.getString("page.number");
    }

    /**
     * 导入前校验：引导页面的导入权限
     */
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        DynamicObject guideInfo = (DynamicObject) sdpInputParams.getParam().get("guideInfo");
        // guideInfo is required here; the user must hold both permission items, and checking stops
        // at the first missing one.
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                guideInfo.getString("page.bizappid"), guideInfo.getString("page.number"), guideInfo.getString("name"),
                sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    /**
     * Called once per export batch, before its rows are converted.
     */
    protected void beforeConvertToMap(DynamicObject[] batchData) {
    }

    /**
     * Called after a batch is converted and before it is written; changes to batchContentMap are
     * what gets written.
     */
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
    }

    /**
     * Runs inside the batch transaction before saving; throwing fails the whole batch.
     */
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * Runs after the batch is saved, still inside the transaction if one is open.
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * Runs last in the batch; JsonSupportSubEntityImpl imports sub entities here.
     */
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * 提供数据，默认没有
     */
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * null means each existing row is updated in place rather than replaced.
     */
    protected BatchSaveType getBatchSaveType() {
        return null;
    }

    /**
     * Ids per import batch, and so per transaction when one is used.
     */
    protected int getImportBatchSize() {
        return 100;
    }

    /**
     * With "number", a target row with the same number but another id is deleted before the packet
     * row is saved.
     */
    protected String getKeyFields() {
        return "number";
    }

    /**
     * 导入每批数据的事务；为空时不开启事务
     */
    protected Propagation getImportTransactionType() {
        return null;
    }
}
