package kd.opmc.epa.business.application.service.evaladjustment;

import java.util.List;

import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;

/**
 * 评估对象调整应用服务
 */
public class ActEvalObjAdjApplicationService {

    private static final ActEvalObjAdjApplicationService INSTANCE = new ActEvalObjAdjApplicationService();

    private ActEvalObjAdjApplicationService() {
    }

    public static ActEvalObjAdjApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动中已完成指标制定的评估对象id
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return TargetFormulateDomainService.getInstance().queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 考核活动中已完成结果汇总的评估对象id
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return ActivityObjRecordEntityService.getInstance().queryPerfSummaryedObjIdByActivityId(activityId);
    }
}
