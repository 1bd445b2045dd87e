// Stand-in for the platform's service factory: the services of the stand-in by interface.
package kd.bos.service;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.param.service.IParameterWriterService;
import kd.bos.param.service.ParameterService;

public class ServiceSvcFactory {
    private static final ParameterService PARAMETERS = new ParameterService();
    private static final Map<Class<?>, Object> SERVICES = Map.of(
            IParameterReaderService.class, PARAMETERS, IParameterWriterService.class, PARAMETERS);

    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return service;
    }
}
