// Stand-in for the platform's parameter reading service.
package kd.bos.param.service;

import kd.bos.entity.param.ParamPublishObject;

public interface IParameterReaderService {
    ParamPublishObject getParameterObject(String cloudId, String appId);

    ParamPublishObject getParameterObjByFormId(String formId);
}
