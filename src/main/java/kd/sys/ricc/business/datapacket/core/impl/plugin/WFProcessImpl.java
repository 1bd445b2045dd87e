/*
 * Packs workflow process definitions into a zip of scheme files and imports such a zip back into
 * the workflow repository, as one plug-in of the data packet framework. Export checks permission,
 * resolves the rows to export, asks the repository service for each definition's export scheme and
 * writes it into a timestamped zip, reporting progress per row. Import checks permission, reads
 * every zip entry through importSchemeFile into an ImportSchemeParameter, then validates mobile
 * bill summary settings before handing all parameters to the repository in one importSchemes call.
 * Both directions report outcomes through SdpOutputParams rather than by throwing.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 流程管理导入导出.
 */
public class WFProcessImpl implements ISubDataPacket {
	/**
	 * Shared by every instance; failures are logged here as well as appended to the output
	 * messages.
	 */
	private static final Log logger = LogFactory.getLog(WFProcessImpl.class);
	/**
	 * One serializer per instance, reused by importSchemeFile and checkMobileBillSummaryCfg to
	 * turn scheme text into ExportScheme objects.
	 */
	private final DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
	/**
	 * Field on wf_processdefinition that holds the process number; also read as "key" directly in
	 * importSchemeFile.
	 */
	private static final String PROCESS_NUMBER = "key";

	/**
	 * 导出数据包
	 *
	 * @param sdpInputParams 业务包参数列表
	 * @return SdpOutputParams 业务包导出结果参数
	 */
	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		// A null input cannot be answered with anything but a message, so the method returns
		// before any permission or file work.
		if (sdpInputParams == null) {
			sdpOutputParams.append(ResManager.loadKDString("流程管理 导出失败，参数错误，请联系管理员！","WFProcessImpl_0", "sys-ricc-business"));
			return sdpOutputParams;
		}
		// The last argument is a permission item id passed through unchanged; when the check fails
		// it is expected to have written its own message into sdpOutputParams.
		boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
				"wf", "wf_processdefinition", getProcessName(), sdpOutputParams, "4730fc9f000004ae");
		if (!hasPermission) {
			sdpOutputParams.setSuccess(false);
			return sdpOutputParams;
		}
		Map<String, Object> param = sdpInputParams.getParam();
		String entityName = (String) param.get("entityname");
		String entityNumber = (String) param.get("entitynumber");
		ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
		// An empty selection means "export everything": the filters carried in the params are
		// applied to the entity number and every matching row is exported.
		if (rows.isEmpty()) {
			String filters = DataPacketHelper.getFilters(param);
			rows = CommonQuery.getAllSelectData(entityNumber, filters);
		}
		int size = rows.size();
		// The millisecond timestamp keeps repeated exports of the same entity from reusing one zip
		// name, e.g. a name plus 1700000000000 plus ".zip".
		String zipFilename = entityName + System.currentTimeMillis() + ".zip";
		String fullPath = WfUtils.checkPath(sdpInputParams.getLocalPath() + File.separator + zipFilename);
		File zipFile = FileUtils.createFile(fullPath);
		StringBuilder selectedInfo = new StringBuilder();
		selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
		AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
		List<Long> errorDataIds = new ArrayList<>();
		// The try-with-resources closes the zip stream before the error summary below runs, so the
		// file on disk is complete by the time its path is returned.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			int i = 1;
			for (ListSelectedRow row : rows) {
				// The post-increment here makes i one ahead of the row just listed, which is why
				// progress below is reported with i - 1.
				selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n",
						i++, row.getNumber(), row.getName()));
				long id = (long) row.getPrimaryKeyValue();
				// 获取导出数据
				DeployFile deployFile = null;
				// A failure for one definition is recorded and the loop goes on, so the
				// selected-rows listing and the progress still cover every row.
				try {
					deployFile = getRepositoryService().getExportScheme(id);
				} catch (Exception e) {
					errorDataIds.add(id);
					String errorMsg = String.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s",
							"WFProcessImpl_1", "sys-ricc-business"), entityName, id, CommonUtil.getExceptionDetailInfo(e));
					sdpOutputParams.getDevError().append(errorMsg);
					logger.error(errorMsg);
				}
				if (errorDataIds.isEmpty() && deployFile != null) {
					DataPacketHelper.exportWfToZipFile(out, deployFile);
				}
				// Example: with 5 rows, after the third row i is 4 and the progress call receives
				// 5 and 3.
				ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i - 1);
			}
			sdpOutputParams.setSuccess(true);
		} catch (Exception e){
			sdpOutputParams.setSuccess(false);
			String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
			sdpOutputParams.append(msg, e);
			logger.error(msg, e);
			return sdpOutputParams;
		}
		// Ids that failed are translated back into process numbers with a single "in" query so the
		// message names the processes, not only their ids.
		if (!errorDataIds.isEmpty()) {
			sdpOutputParams.setSuccess(false);
			List<String> errProcessNumbers = new ArrayList<>();
			DynamicObjectCollection errModels = QueryServiceHelper.query("wf_processdefinition", PROCESS_NUMBER,
					new QFilter("id", "in", errorDataIds).toArray());
			errModels.forEach(errModel -> errProcessNumbers.add(errModel.getString(PROCESS_NUMBER)));
			sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程管理编码：%3$s",
							"WFProcessImpl_2", "sys-ricc-business"),
					entityName, errorDataIds.toString(), errProcessNumbers.toString()));
		}
		sdpOutputParams.setSelectedInfo(selectedInfo.toString());
		// The zip path is handed back only for a successful export; after a partial failure the
		// caller gets the messages and listing but no file.
		if (sdpOutputParams.isSuccess()) {
			sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
		}
		return sdpOutputParams;
	}
	/**
	 * 导入数据包
	 *
	 * @param sdpInputParams 业务包参数列表
	 * @return SdpOutputParams 业务包导入结果参数
	 */
	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		Map<String, Object> param = sdpInputParams.getParam();
		String fileUrl = (String) param.get("fileUrl");
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		DynamicObject guide = (DynamicObject) param.get("guideInfo");
		guide.getString("name");
		// Import needs two permission items, passed together to the same check used by export.
		boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
				"wf", "wf_processdefinition", getProcessName(), sdpOutputParams, "47150e89000000ac",
				"4730fc9f000003ae");
		if (!hasPermission) {
			sdpOutputParams.setSuccess(false);
			return sdpOutputParams;
		}
		List<ImportSchemeParameter> schemeParameters = new ArrayList<>(16);
		Map<String, String> processNumsMap = new HashMap<>(16);
		int successCount = 0;
		int total = 0;
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		try (InputStream inputStream = fileService.getInputStream(fileUrl);
			 ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"))) {
			ZipEntry zipEntry;
			// total counts every entry read, valid or not; it is later the base for successCount
			// and failedCount.
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				total++;
				String name = zipEntry.getName();
				try {
					// importSchemeFile throws KDBizException for a bad entry, which leaves this
					// loop and lands in the catch below, so one invalid file stops the whole
					// import before anything is written to the repository.
					ImportSchemeParameter parameter = this.importSchemeFile(zipIn, name, processNumsMap);
					schemeParameters.add(parameter);
				} finally {
					// Closing the entry in finally leaves the stream positioned for the next
					// getNextEntry even when reading this entry fails.
					zipIn.closeEntry();
				}
			}
			if (schemeParameters.isEmpty()) {
				sdpOutputParams.append(ResManager.loadKDString("压缩中不包含有效的方案文件，请重新上传！",
						"WFProcessImpl_3",
						"sys-ricc-business"));
			}
		} catch (KDBizException kbe) {
			logger.error(kbe);
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s",
					"WFProcessImpl_4",
					"sys-ricc-business"), kbe.getMessage()));
			return sdpOutputParams;
		} catch (Exception e) {
			logger.error(e);
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s",
					"WFProcessImpl_4",
					"sys-ricc-business"), CommonUtil.getExceptionDetailInfo(e)));
			return sdpOutputParams;
		}
		try {
			if (schemeParameters.isEmpty()){
				sdpOutputParams.append(ResManager.loadKDString("没有需要新建或覆盖的流程！",
						"WFProcessImpl_5",
						"sys-ricc-business"));
			}
			// Keys take the form "number,IMPORTTYPE", which checkMobileBillSummaryCfg splits back
			// on the comma to recover both parts.
			Map<String, String> procNumberContent = new HashMap<>(schemeParameters.size());
			for (ImportSchemeParameter schemeParameter: schemeParameters) {
				String procNumberImportType = String.format("%1$s,%2$s", schemeParameter.getNumber(),
						schemeParameter.getImportType().toString());
				procNumberContent.put(procNumberImportType, schemeParameter.getSchemeContent());
			}
			// Nothing is imported if any mobile bill summary setting already exists under a
			// different bill entity; in that case successCount stays 0.
			if (checkMobileBillSummaryCfg(schemeParameters, procNumberContent, sdpOutputParams)) {
				List<ValidationError> errors = this.getRepositoryService().importSchemes(schemeParameters);
				// Each validation error is counted as one failed entry, e.g. 4 entries with 1
				// error gives successCount 3 and failedCount 1.
				successCount = total - errors.size();
				errors.forEach(error -> sdpOutputParams.append(error.toString()).append('\n'));
			}
		} catch (Exception e) {
			sdpOutputParams.setSuccess(false);
			String msg = String.format(ResManager.loadKDString("导入流程管理文件时发生错误：%s",
							"WFProcessImpl_6",
							"sys-ricc-business"),
					e.getMessage());
			sdpOutputParams.append(msg, e);
			logger.error(msg, e);
		}

		// Success is recomputed from whether error text was collected, so this replaces every
		// earlier setSuccess value on this path.
		boolean success = sdpOutputParams.getError().length() <= 0;
		sdpOutputParams.setSuccess(success);
		Map<String, Object> params = new HashMap<>(2);
		// 用于记录插件中共包含多少条数据和成功导入或导出多少条数据
		params.put("successCount", successCount);
		params.put("failedCount", total - successCount);
		sdpOutputParams.setParam(params);
		return sdpOutputParams;
	}

	/**
	 * Looked up on each call rather than cached, so every use goes through ServiceFactory.
	 */
	private RepositoryService getRepositoryService(){
		return (( WorkflowService) ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
	}

	/**
	 * Turns one zip entry into an ImportSchemeParameter and rejects it with KDBizException when
	 * the name does not end in ".scheme", the content is empty or unparsable, the process number
	 * repeats an earlier entry, or the number already belongs to another bill entity. processNums
	 * maps process number to the file that first used it and is filled across calls within one
	 * import.
	 */
	private ImportSchemeParameter importSchemeFile(ZipInputStream zipIn, String filename, Map<String, String> processNums)  throws IOException {
		if (!filename.endsWith(".scheme")) {
			throw new KDBizException(String.format(ResManager.loadKDString("文件中含有不合法的文件：%s",
					"WFProcessImpl_7",
					"sys-ricc-business"), filename));
		}
		String content = DataPacketHelper.getZipFileContent(zipIn);
		ImportSchemeParameter parameter = new ImportSchemeParameter();
		parameter.setFilename(filename);
		if (WfUtils.isEmpty(content)) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s 文件内容为空！",
					"WFProcessImpl_8",
					"sys-ricc-business"), filename));
		}
		// The flag is set before the first deserialization and stays set on the shared serializer,
		// so later parsing in checkMobileBillSummaryCfg runs with it too.
		serializer.setColloctionIgnorePKValue(true);
		ExportScheme exportScheme= (ExportScheme) serializer.deserializeFromString(content, null);
		if (exportScheme == null){
			throw new KDBizException(String.format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的scheme文件！",
					"WFProcessImpl_9",
					"sys-ricc-business"), filename));
		}
		parameter.setSchemeContent(content);
		List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
		// Only the first process definition in a scheme is used for the number, bill entity and
		// type checks.
		DynamicObject processDefinition = processDefinitions.get(0);
		String entrabill = processDefinition.getString("entrabill");
		String number = processDefinition.getString("key");
		String existFileName = processNums.get(number);
		//判断导入压缩包中是否存在编码重复的流程，存在则暂不支持导入。
		if (!StringUtils.isEmpty(existFileName)) {
			throw new KDBizException(String.format(ResManager.loadKDString("文件“%1$s”与“%2$s”中存在重复的流程编码“%3$s”, 不允许导入，请您重新打包去掉重复的数据后再试",
					"WFProcessImpl_14",
					"sys-ricc-business"), filename, existFileName, number));
		}
		processNums.put(number, filename);
		//判断单据实体变更,相同的流程编码不可用于不同的单据里，不可以被当做新建或者覆盖
		QFilter[] filters = new QFilter[]{new QFilter("key", "=", number),new QFilter("entrabill", "!=", entrabill)};
		if(QueryServiceHelper.exists("wf_processdefinition", filters)){
			throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
					"WFProcessImpl_10",
					"sys-ricc-business"), number));
		}
		ImportExportProcessUtil.checkProcessTypeConsistent(number, processDefinition.getString("type"), true);
		parameter.setName(processDefinition.getString("name"));
		parameter.setNumber(processDefinition.getString("key"));
		// Every parameter built here starts with the CREATE import type.
		parameter.setImportType(ImportType.getImportType("CREATE"));

		RepositoryService service = getRepositoryService();
		ProcessDefinitionEntity latestProcDef = service.getLatestProcessDefinitionByKey((String)processDefinition.get("key"));
		// When a definition with this key already exists, the stored resource of its latest
		// version is compared with the file's default scheme resource and the node differences
		// travel with the parameter.
		if (latestProcDef != null) {
			ResourceEntity resource = service.getResourceById(latestProcDef.getResourceId());
			ProcessDiffResult result = DynamicSchemeUtil.diffProcessNodes(resource.getData(),
					this.getDefaultSchemeResource(exportScheme));
			parameter.setDiffResult(result);
		}

		return parameter;
	}

	/**
	 * 获取默认方案对应的资源内容
	 * @param exportScheme exportScheme
	 * @return 资源内容，无默认方案时为null
	 */
	private String getDefaultSchemeResource(ExportScheme exportScheme) {
		// Returns the data of the resource whose id equals the jsonresourceid of the first scheme
		// marked default, falling back to its content when data is empty. Only that first default
		// scheme is examined: the break stops the search even if no resource matched, giving null.
		// Example: schemes [A non-default, B default with id 7] and resources [id 7] yields
		// resource 7's data.
		List<DynamicObject> schemes = exportScheme.getSchemes();
		List<DynamicObject> resources = exportScheme.getResources();
		for (DynamicObject scheme : schemes) {
			// 收集默认方案的jsonresourceid
			if (!scheme.getBoolean("isdefault")) continue;
			Long resourceId = scheme.getLong("jsonresourceid");
			for (DynamicObject resource : resources) {
				if (resourceId.equals(resource.get("id"))) {
					String data = resource.getString("data");
					return WfUtils.isNotEmpty(data) ? data : resource.getString("content");
				}
			}
			break;
		}
		return null;
	}
	/**
	 * 校验导入方案中移动摘要配置项是否符合预期（包括覆盖类型为不作为是否有校验）
	 * @param schemeParameters 方案参数列表
	 * @param procNumberContent 方案编码/导入类型（key）：方案内容（value）map
	 * @param sdpOutputParams 返回结果实体
	 * @return true：校验通过；false：方案中存在不合理的配置
	 */
	private boolean checkMobileBillSummaryCfg(List<ImportSchemeParameter> schemeParameters,
																						Map<String, String> procNumberContent, SdpOutputParams sdpOutputParams) {
		// With no schemes there is nothing to check, so the import may proceed.
		if (procNumberContent == null || procNumberContent.isEmpty()) return true;
		//是否移动单据摘要配置中的单据实体，在系统中存在并且对应实体与当前实体一致
		StringBuilder sameEntityMbSummaryNumbers = new StringBuilder();
		//是否移动单据摘要配置中的单据实体，在系统中存在并且对应实体与当前实体不一致
		StringBuilder notSameEntityMbSummaryNumbers = new StringBuilder();
		for (Map.Entry<String, String> entry: procNumberContent.entrySet()) {
			String procNumber = entry.getKey().split(",")[0];
			String importType = entry.getKey().split(",")[1];
			String schemeContent =  entry.getValue();
			// Each scheme text is parsed again here because only its content string was kept in
			// the map.
			ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(schemeContent, null);
			List<DynamicObject> mobileBillSummarys = exportScheme.getMobileBillSummaryCfg();
			if (mobileBillSummarys == null || mobileBillSummarys.isEmpty()) continue;
			StringBuilder sameMbSummaryNumbers =  new StringBuilder();
			StringBuilder notSameMbSummaryNumbers = new StringBuilder();
			this.getTargetMobileBillSummarys(mobileBillSummarys, importType, sameMbSummaryNumbers, notSameMbSummaryNumbers);
			// The builders end with a full-width comma after each number, so length above 1 means
			// at least one number; the substring drops the trailing separator, e.g. "S01，S02，"
			// becomes "S01，S02".
			if (sameMbSummaryNumbers.length() > 1){
				String mbSummaryNumbers = sameMbSummaryNumbers.substring(0, sameMbSummaryNumbers.length() - 1);
				sameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】，",
								"WFProcessImpl_11",
								"sys-ricc-business"),
						procNumber, mbSummaryNumbers));
				// Processes whose summary settings already exist under the same bill type are
				// marked to overwrite those settings during import.
				for (ImportSchemeParameter schemeParameter: schemeParameters) {
					if (procNumber.equals(schemeParameter.getNumber())) {
						schemeParameter.setCoverSummaryCfg(Boolean.TRUE);
					}
				}
			}
			if (notSameMbSummaryNumbers.length() > 1) {
				String summaryNumbers = notSameMbSummaryNumbers.substring(0, notSameMbSummaryNumbers.length() - 1);
				notSameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】，",
								"WFProcessImpl_11",
								"sys-ricc-business"),
						procNumber, summaryNumbers));
			}
		}
		// Settings whose number already exists under a different bill type block the whole import;
		// the collected text loses its final comma before being placed in the message.
		if (notSameEntityMbSummaryNumbers.length() > 1) {
			String errorNotification = String.format(
					ResManager.loadKDString("%s已经存在，但对应的单据实体不相同，不允许导入，请修改编码后再尝试导入。",
							"WFProcessImpl_12",
						"sys-ricc-business"),
							notSameEntityMbSummaryNumbers.substring(0, notSameEntityMbSummaryNumbers.length() - 1));
			sdpOutputParams.append(errorNotification);
			return false;
		}
		return true;
	}
	/**
	 * 获取需要覆盖的移动单据摘要配置编码
	 * @param mobileBillSummarys 方案中存含有的移动单据摘要配置
	 * @param importType 导入类型
	 * @param sameMbSummaryNumbers 存储需要覆盖的移动单据摘要设置编码
	 * @param notSameMbSummaryNumbers 存储单据实体不相同的移动单据摘要设置编码
	 */
	private void getTargetMobileBillSummarys(List<DynamicObject> mobileBillSummarys, String importType,
									StringBuilder sameMbSummaryNumbers, StringBuilder notSameMbSummaryNumbers) {
		// Issues two existence queries per setting on wf_mbillsummary_cfg: same number with the
		// same bill type, and same number with any other bill type, appending the number plus a
		// full-width comma to the matching builder. Neither builder is filled when the import type
		// is DONOTHING.
		for (DynamicObject mobileBillSummary: mobileBillSummarys) {
			String summaryNumber = mobileBillSummary.getString("number");
			String billType = mobileBillSummary.getString("billtype_id");
			QFilter filter1 = new QFilter("number", "=", summaryNumber);
			QFilter filter2 = new QFilter("billtype", "=", billType);
			boolean existsSameEntityMbSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[]{filter1, filter2});
			if (existsSameEntityMbSummary && !ImportType.DONOTHING.toString().equals(importType)) {
				sameMbSummaryNumbers.append(summaryNumber).append('，');
			}
			QFilter filter3 = new QFilter("billtype", "!=", billType);
			boolean existsNotSameEntityMbSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[]{filter1, filter3});
			if (existsNotSameEntityMbSummary && !ImportType.DONOTHING.toString().equals(importType)) {
				notSameMbSummaryNumbers.append(summaryNumber).append('，');
			}
		}
	}

	/**
	 * Localized label passed to the permission checks of both export and import.
	 */
	private String getProcessName() {
		return ResManager.loadKDString("流程管理", "WFProcessImpl_13", "sys-ricc-business");
	}
}
