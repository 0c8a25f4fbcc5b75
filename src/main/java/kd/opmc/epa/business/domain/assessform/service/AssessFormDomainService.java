/*
 * Reads the score-related settings of an evaluation form. It passes the form's score system and
 * summary level ids to PerfSumResultDomainService, which decides whether levels follow from scores
 * and which level a score falls in. The two read methods use field-limited queries; the level
 * methods load the whole form.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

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

    /**
     * 评估表单的汇总等级能否按分数得出（评分体系与汇总等级已设置，等级有分数段）
     */
    public boolean isScoreMappingLeval(Long assessFormId) {
        // A null id skips the load and yields false, as does a form that does not exist.
        DynamicObject form = assessFormId == null ? null : formHelper.loadSingle(assessFormId);
        return form != null && PerfSumResultDomainService.getInstance().isScoreMappingLeval(
                DynamicObjectRefUtils.toId(form.get("scoresystem")), DynamicObjectRefUtils.toId(form.get("sumperflevel")));
    }

    /**
     * 分数在评估表单汇总等级中所在分数段的等级分录id，没有时为空
     */
    public String requireLevelPk(long assessFormId, BigDecimal score) {
        DynamicObject form = formHelper.loadSingle(assessFormId);
        // Note the argument order: summary level id first, then score system id, unlike
        // isScoreMappingLeval. A missing form returns null without calling the service.
        return form == null ? null : PerfSumResultDomainService.getInstance().calcLevelByScore(
                DynamicObjectRefUtils.toId(form.get("sumperflevel")), DynamicObjectRefUtils.toId(form.get("scoresystem")), score);
    }
}
