// Stand-in for a workflow resource: its data (the design's node ids, comma-separated).
package kd.bos.workflow.engine.impl.persistence.entity.design;

public class ResourceEntity {
    private final String data;

    public ResourceEntity(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
