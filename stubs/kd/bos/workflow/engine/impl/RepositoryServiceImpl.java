// Stand-in for the workflow engine's repository, on the store's rows of wf_processdefinition (key,
// name, entrabill, type, resourceid), wf_scheme (processdefid, isdefault, jsonresourceid), wf_resource
// (data: the design's node ids) and wf_mbillsummary_cfg (number, billtype). A process's scheme text is
// the JSON of its rows (DcxmlSerializer reads it back); an import replaces the process with the same
// key and its schemes, and keeps a mobile bill summary that is there unless told to cover it.
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.world.Store;
import kd.bos.world.World;

public class RepositoryServiceImpl implements RepositoryService {
    private static final String PROC = "wf_processdefinition";
    private static final String SCHEME = "wf_scheme";
    private static final String RESOURCE = "wf_resource";
    private static final String SUMMARY = "wf_mbillsummary_cfg";

    @Override
    public DeployFile getExportScheme(Long id) {
        DynamicObject proc = Store.get().loadRef(PROC, id);
        if (proc == null) {
            throw new KDBizException("流程定义不存在：" + id);
        }
        List<DynamicObject> schemes = Store.get().load(SCHEME, new QFilter("processdefid", "=", id).toArray());
        Set<Long> resourceIds = new LinkedHashSet<>();
        resourceIds.add(proc.getLong("resourceid"));
        schemes.forEach(scheme -> resourceIds.add(scheme.getLong("jsonresourceid")));
        List<DynamicObject> resources = new ArrayList<>();
        for (Long resourceId : resourceIds) {
            DynamicObject resource = Store.get().loadRef(RESOURCE, resourceId);
            if (resource == null) {
                throw new KDBizException("流程资源不存在：" + resourceId);
            }
            resources.add(resource);
        }
        JSONObject text = new JSONObject(true);
        text.put(PROC, json(List.of(proc)));
        text.put(SCHEME, json(schemes));
        text.put(RESOURCE, json(resources));
        text.put(SUMMARY, json(Store.get().load(SUMMARY, new QFilter("billtype", "=", proc.getString("entrabill")).toArray())));
        World.record("workflow export " + proc.getString("key"));
        return new DeployFile(proc.getString("key"), text.toJSONString());
    }

    private static JSONArray json(List<DynamicObject> rows) {
        JSONArray array = new JSONArray();
        rows.forEach(row -> array.add(Store.toJson(row)));
        return array;
    }

    @Override
    public List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters) {
        List<ValidationError> errors = new ArrayList<>();
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        for (ImportSchemeParameter parameter : parameters) {
            if (parameter.getImportType() == ImportType.DONOTHING) {
                continue;
            }
            ExportScheme scheme = (ExportScheme) serializer.deserializeFromString(parameter.getSchemeContent(), null);
            DynamicObject proc = scheme.getProcessDefinitions().get(0);
            if (scheme.getResources().stream().noneMatch(r -> r.getPkValue().equals(proc.get("resourceid")))) {
                errors.add(new ValidationError(parameter.getFilename() + "：方案中没有流程的设计资源。"));
                World.record("workflow import " + parameter.getNumber() + " refused: " + errors.get(errors.size() - 1));
                continue;
            }
            QFilter[] sameKey = new QFilter("key", "=", parameter.getNumber()).toArray();
            Store.get().load(PROC, sameKey).forEach(old -> Store.get().delete(SCHEME, new QFilter("processdefid", "=", old.getPkValue()).toArray()));
            Store.get().delete(PROC, sameKey);
            scheme.getResources().forEach(Store.get()::save);
            scheme.getProcessDefinitions().forEach(Store.get()::save);
            scheme.getSchemes().forEach(Store.get()::save);
            for (DynamicObject summary : scheme.getMobileBillSummaryCfg()) {
                QFilter[] sameNumber = new QFilter("number", "=", summary.getString("number")).toArray();
                if (Boolean.TRUE.equals(parameter.getCoverSummaryCfg())) {
                    Store.get().delete(SUMMARY, sameNumber);
                }
                if (Store.get().load(SUMMARY, sameNumber).isEmpty()) {
                    Store.get().save(summary);
                }
            }
            World.record("workflow import " + parameter.getNumber() + " from " + parameter.getFilename()
                    + (parameter.getDiffResult() == null ? "" : ", " + parameter.getDiffResult()));
        }
        return errors;
    }

    @Override
    public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key) {
        List<DynamicObject> procs = Store.get().load(PROC, new QFilter("key", "=", key).toArray());
        return procs.isEmpty() ? null : new ProcessDefinitionEntity(procs.get(procs.size() - 1).getLong("resourceid"));
    }

    @Override
    public ResourceEntity getResourceById(Long id) {
        DynamicObject resource = Store.get().loadRef(RESOURCE, id);
        return resource == null ? null : new ResourceEntity(resource.getString("data"));
    }
}
