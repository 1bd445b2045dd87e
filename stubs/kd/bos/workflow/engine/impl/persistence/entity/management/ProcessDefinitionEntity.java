// Stand-in for a deployed process definition: the id of its design resource.
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ProcessDefinitionEntity {
    private final Long resourceId;

    public ProcessDefinitionEntity(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
