/*
 * Writes and reads packing progress on an AddPacketProgress so callers need no null check: with a
 * null holder, writes are ignored and both reads return 0.
 */
package kd.sys.ricc.business.schedule;

import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 打包进度反馈
 */
public class ScheduleUtil {

    public static void addPacketFeedbackProgress(AddPacketProgress progress, int total, int complete) {
        if (progress != null) {
            progress.setTotalCount(total);
            progress.setCompleteCount(complete);
        }
    }

    public static int getFeedbackProgressTotalCount(AddPacketProgress progress) {
        return progress == null ? 0 : progress.getTotalCount();
    }

    public static int getFeedbackProgressCompleteCount(AddPacketProgress progress) {
        return progress == null ? 0 : progress.getCompleteCount();
    }
}
