/*
 * Packet types with their stored codes; CONFIG is the only one and maps to "1".
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包类型
 */
public enum DataPacketTypeEnum {
    /** 配置包 */
    CONFIG("1");

    private final String val;

    DataPacketTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
