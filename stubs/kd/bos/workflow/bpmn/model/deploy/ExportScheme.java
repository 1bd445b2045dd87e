// Stand-in for the workflow engine's export scheme: the rows of one process read back from its scheme
// text (wf_processdefinition, wf_scheme, wf_resource, wf_mbillsummary_cfg).
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class ExportScheme {
    private final Map<String, List<DynamicObject>> rows;

    private ExportScheme(Map<String, List<DynamicObject>> rows) {
        this.rows = rows;
    }

    public static DcBinder getDCBinder() {
        return new DcBinder(ExportScheme::new);
    }

    public List<DynamicObject> getProcessDefinitions() {
        return rows.getOrDefault("wf_processdefinition", new ArrayList<>());
    }

    public List<DynamicObject> getSchemes() {
        return rows.getOrDefault("wf_scheme", new ArrayList<>());
    }

    public List<DynamicObject> getResources() {
        return rows.getOrDefault("wf_resource", new ArrayList<>());
    }

    public List<DynamicObject> getMobileBillSummaryCfg() {
        return rows.getOrDefault("wf_mbillsummary_cfg", new ArrayList<>());
    }
}
