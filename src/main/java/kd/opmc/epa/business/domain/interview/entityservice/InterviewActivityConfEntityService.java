/*
 * Singleton data access for interview activities (epa_interactconf), created eagerly with one
 * shared service helper; queryPerfWorkFlow loads the activity through queryOne and returns its
 * "perfworkflow" reference.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 面谈活动（epa_interactconf）实体服务
 */
public class InterviewActivityConfEntityService {

    private static final InterviewActivityConfEntityService INSTANCE = new InterviewActivityConfEntityService();

    private final HRBaseServiceHelper interActHelper = new HRBaseServiceHelper("epa_interactconf");

    private InterviewActivityConfEntityService() {
    }

    public static InterviewActivityConfEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈活动，不存在时为null
     */
    public DynamicObject queryOne(Long interActId) {
        return interActHelper.queryOne(interActId);
    }

    /**
     * 面谈活动的考核流程，活动不存在时为null
     */
    public DynamicObject queryPerfWorkFlow(Long interActId) {
        DynamicObject interAct = queryOne(interActId);
        // The flow is read from the loaded activity row, so no second query is made.
        return interAct == null ? null : interAct.getDynamicObject("perfworkflow");
    }
}
