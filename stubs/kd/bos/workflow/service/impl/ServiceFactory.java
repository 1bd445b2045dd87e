// Stand-in for the workflow service factory: only the workflow service, whose repository is the
// stand-in engine on the store.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type != WorkflowService.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return (WorkflowService) RepositoryServiceImpl::new;
    }
}
