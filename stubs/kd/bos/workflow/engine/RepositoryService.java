// Stand-in for the workflow engine's repository service.
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.validation.ValidationError;

public interface RepositoryService {
    DeployFile getExportScheme(Long id);

    List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters);

    ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key);

    ResourceEntity getResourceById(Long id);
}
