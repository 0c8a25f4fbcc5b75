/*
 * Scheduled task that upgrades scheme permissions through the application service; it uses neither
 * the request context nor the params it receives.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.dynpermupgrade.DynPermUpgradeApplicationService;

/**
 * 权限迁移：把考核计划的权限数据升级为执行计划的动态权限（结果写入升级记录）
 */
public class DynPermMigrateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Exceptions are not caught here, so they propagate out of execute.
        DynPermUpgradeApplicationService.getInstance().upgradeSchemes();
    }
}
