/*
 * Mutable pair of a total count and a completed count, both starting at 0, written and read
 * through ScheduleUtil and held by SdpInputParams.
 */
package kd.sys.ricc.business.datapacket.schedule;

/**
 * 打包进度：总数与完成数
 */
public class AddPacketProgress {
    private int totalCount;
    private int completeCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }
}
