package kd.opmc.epa.business.domain.assessform.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估表单领域服务
 */
public class AssessFormDomainService {

    private static final AssessFormDomainService INSTANCE = new AssessFormDomainService();

    private final HRBaseServiceHelper formHelper = new HRBaseServiceHelper("epa_assessform");

    private AssessFormDomainService() {
    }

    public static AssessFormDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估表单的分数体系与区域配置分录（areaconfentry）
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        return formHelper.queryOne("id,scoresystem,areaconfentry,areaconfentry.areareg,areaconfentry.areaconf", assessFormId);
    }

    /**
     * 评估表单的员工信息配置与合计配置
     */
    public DynamicObject queryAssessForm(Long assessFormId) {
        return formHelper.queryOne("id,empinfoconf,sumconf", assessFormId);
    }
}
