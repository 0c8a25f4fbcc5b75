/*
 * Singleton facade for importing indicator scores: each method passes its arguments unchanged to
 * the IndScoreImportDomainService instance taken once when the service is created, and returns
 * that service's result.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaluating.service.IndScoreImportDomainService;

/**
 * 考核指标成绩导入应用服务
 */
public class IndicatorScoreImportApplicationService {

    private static final IndicatorScoreImportApplicationService INSTANCE = new IndicatorScoreImportApplicationService();

    /**
     * Taken while the static INSTANCE is built, so IndScoreImportDomainService.getInstance runs
     * once, during class initialisation.
     */
    private final IndScoreImportDomainService domainService = IndScoreImportDomainService.getInstance();

    private IndicatorScoreImportApplicationService() {
    }

    public static IndicatorScoreImportApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryIndicator(Long activityId, List<Long> evalObjIds) {
        return domainService.queryIndicator(activityId, evalObjIds);
    }

    public DynamicObject queryFormByActivity(Long activityId) {
        return domainService.queryFormByActivity(activityId);
    }

    public Long queryLastActNode(Long activityId, Long nodeId) {
        return domainService.queryLastActNode(activityId, nodeId);
    }

    public DynamicObject[] queryNormalConfById(Set<Long> confIds) {
        return domainService.queryNormalConfById(confIds);
    }
}
