/*
 * Marks an import task as terminated by the user through the app cache named "epa", whose keys
 * come from MethodUtil.getTaskCachePath built from the task id, the key type and an item name.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 引入任务的控制
 */
public final class TaskService {

    private TaskService() {
    }

    /**
     * 终止任务：任务已有结果或已标记不可终止时不能终止（返回false），否则标记为用户终止
     */
    public static boolean terminatorTask(String taskId, String keyType) {
        if (StringUtils.isBlank(taskId)) {
            return false;
        }
        IHRAppCache cache = HRAppCache.get("epa");
        String statusPath = MethodUtil.getTaskCachePath(taskId, keyType, "status");
        // Any stored result, whatever its type, means the task already finished, so the status is
        // left unchanged; for task "7" with key type "import" the keys read are
        // "epa/import/7/result" and "epa/import/7/status".
        if (cache.get(MethodUtil.getTaskCachePath(taskId, keyType, "result"), Object.class) != null
                || "canotstop".equals(cache.get(statusPath, String.class))) {
            return false;
        }
        cache.put(statusPath, "terminator");
        return true;
    }
}
