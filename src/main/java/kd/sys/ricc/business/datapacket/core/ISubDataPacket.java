package kd.sys.ricc.business.datapacket.core;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 配置项数据包：一种配置的导出与导入
 */
public interface ISubDataPacket {

    /**
     * 导出数据包
     */
    SdpOutputParams exportPacket(SdpInputParams sdpInputParams);

    /**
     * 导入数据包
     */
    SdpOutputParams importPacket(SdpInputParams sdpInputParams);
}
