/*
 * Domain-level entry for interview activities; the singleton holds the entity-service singleton
 * and passes queryOne straight through to it for a lookup by id.
 */
package kd.opmc.epa.business.domain.interview.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;

/**
 * 面谈活动（epa_interactconf）领域服务
 */
public class InterviewActivityConfDomainService {

    private static final InterviewActivityConfDomainService INSTANCE = new InterviewActivityConfDomainService();

    /**
     * Fetched once, when INSTANCE is built during class initialization.
     */
    private final InterviewActivityConfEntityService entityService = InterviewActivityConfEntityService.getInstance();

    private InterviewActivityConfDomainService() {
    }

    public static InterviewActivityConfDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈活动，不存在时为null
     */
    public DynamicObject queryOne(Long interActId) {
        return entityService.queryOne(interActId);
    }
}
