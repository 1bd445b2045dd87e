// Stand-in for the platform's parameter reader: asks the parameter reading service.
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

public class ParameterReader {
    public static ParamPublishObject getParameterObject(String cloudId, String appId) {
        return ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class)).getParameterObject(cloudId, appId);
    }
}
