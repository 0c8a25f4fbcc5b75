/*
 * Formats an elapsed time as localized hour, minute and second parts loaded from the
 * opmc-epa-business resources.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 引入任务信息帮助类
 */
public final class TaskInfoHelper {

    private TaskInfoHelper() {
    }

    /**
     * 耗时（毫秒之差）的文字，不计毫秒，如 3725000 毫秒为 "1小时2分5秒"，不足一秒为 "0秒"
     */
    public static String costTimeIgnoreMs(long endTime, long startTime) {
        // A negative difference counts as zero, and integer division drops the leftover
        // milliseconds.
        long seconds = Math.max(0L, endTime - startTime) / 1000L;
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600L) {
            text.append(ResManager.loadKDString("{0}小时", "TaskInfoHelper_0", "opmc-epa-business", seconds / 3600L));
        }
        // Modulo 3600 removes whole hours before the minutes are counted, so 3725 seconds give 2
        // minutes; the seconds part is always appended, even when it is zero.
        if (seconds >= 60L) {
            text.append(ResManager.loadKDString("{0}分", "TaskInfoHelper_1", "opmc-epa-business", seconds % 3600L / 60L));
        }
        text.append(ResManager.loadKDString("{0}秒", "TaskInfoHelper_2", "opmc-epa-business", seconds % 60L));
        return text.toString();
    }
}
