/*
 * Upgrades permissions, either for all activities through the upgrade service or, when activity_id
 * is given, for that one activity: it sets the activity's permissions from the flow and then saves
 * the activity.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermupgrade.DynPermUpgradeApplicationService;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;

/**
 * 升级考核活动的权限：活动按执行计划的动态权限得到自己的权限（执行计划没有动态权限时不变）；
 * 没有指定考核活动（activity_id）时升级全部还没有动态权限的考核活动
 */
public class AtivityPermUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // A missing id means upgrade all activities and stop; a present id skips the bulk upgrade.
        if (params.get("activity_id") == null) {
            DynPermUpgradeApplicationService.getInstance().upgradeActivities();
            return;
        }
        AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
        DynamicObject activity = service.queryOne(params.get("activity_id"));
        ActivityPermissionUtils.setActivityAndCopyFlow(new DynamicObject[]{activity});
        // Persists the activity after its permission fields have been set on the loaded object.
        service.updateActivityDynObj(activity);
    }
}
