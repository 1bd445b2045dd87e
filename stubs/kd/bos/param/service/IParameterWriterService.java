// Stand-in for the platform's parameter writing service.
package kd.bos.param.service;

import kd.bos.entity.param.AppParam;

public interface IParameterWriterService {
    void saveSystemParameter(AppParam appParam, String json);
}
