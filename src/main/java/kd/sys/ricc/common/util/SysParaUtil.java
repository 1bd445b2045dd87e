/*
 * Reads a custom system parameter from the cache and allows adding packets only when its value is
 * "true" in any letter case or "1"; an unset value counts as not allowed.
 */
package kd.sys.ricc.common.util;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 实施配置中心的系统参数
 */
public class SysParaUtil {

    /** 是否允许在本环境添加传输包 */
    private static final String CAN_ADD_PACKET = "ricc_canaddpacket";

    /**
     * 本环境是否允许添加传输包，未设置时不允许
     */
    public static boolean canAddPacket() {
        String value = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam()).get(CAN_ADD_PACKET);
        return Boolean.parseBoolean(value) || "1".equals(value);
    }
}
