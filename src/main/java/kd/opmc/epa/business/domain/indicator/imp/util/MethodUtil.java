/*
 * Shared helpers for import tasks: builds the app-cache keys that TaskService reads and writes,
 * picks the app to route to, and computes a simulated progress to display for tasks that can no
 * longer be stopped.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 引入任务的公共方法
 */
public final class MethodUtil {

    private static final String APP_ID = "epa";

    private MethodUtil() {
    }

    /**
     * 任务在应用缓存中的键，如 "epa/import/100012/result"
     */
    public static String getTaskCachePath(String taskId, String keyType, String item) {
        // Task "55" with key type "import" and item "status" gives "epa/import/55/status".
        return APP_ID + "/" + keyType + "/" + taskId + "/" + item;
    }

    /**
     * 路由的应用：页面的服务应用，未设置时为本应用
     */
    public static String getRouteAppId(String serviceAppId) {
        return StringUtils.isEmpty(serviceAppId) ? APP_ID : serviceAppId;
    }

    /**
     * 任务不可终止时页面显示的虚拟进度：进度前进剩余部分的十分之一（至少1，不超过99），完成数按进度折算
     * （不超过总数减一），剩余时间按剩余进度等比缩短。
     * 例：进度 60、剩余 40 秒、完成 60 / 100 条，得进度 64、剩余 36 秒、完成 64 条。
     */
    public static Map<String, Integer> getVirtualProcess(int progress, Integer timeRemaining, float finishedBillCount, int totalBillCount) {
        // Near the end the tenth rounds down to zero, so the step is at least 1 and 99 is the
        // ceiling: progress 95 gives 96, while 99 stays at 99.
        int virtual = Math.min(99, progress + Math.max(1, (100 - progress) / 10));
        Map<String, Integer> result = new HashMap<>(4);
        result.put("progress", virtual);
        if (timeRemaining != null && progress < 100) {
            // The remaining time is scaled by remaining virtual progress over remaining real
            // progress, so progress 95 with 20 seconds left gives 20 * 4 / 5 = 16; the key is
            // added only below 100, which keeps the divisor positive.
            result.put("timeRemaining", timeRemaining * (100 - virtual) / (100 - progress));
        }
        if (totalBillCount > 0) {
            // The real finished count, truncated to int, acts as a floor; 10 bills at virtual
            // progress 96 give min(9, 9) = 9.
            int finished = Math.max((int) finishedBillCount, Math.min(totalBillCount - 1, totalBillCount * virtual / 100));
            result.put("finishedBillCount", finished);
        }
        return result;
    }
}
