package kd.opmc.epa.business.application.service.interview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 面谈活动配置应用服务
 */
public class InterviewActivityConfApplication {

    private static final InterviewActivityConfApplication INSTANCE = new InterviewActivityConfApplication();

    private final HRBaseServiceHelper interActHelper = new HRBaseServiceHelper("epa_interactconf");

    private InterviewActivityConfApplication() {
    }

    public static InterviewActivityConfApplication getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈活动的流程信息（考核流程 perfworkflow、关联的考核活动 activityids）
     */
    public DynamicObject queryInterviewProcessInfoById(Long activityId) {
        return interActHelper.queryOne("id,perfworkflow,activityids", activityId);
    }
}
