/*
 * Thin lookups of evaluation forms (epa_assessform) through one shared helper: full loads by id
 * and field-limited queries by id or by filters.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估表单（epa_assessform）实体服务
 */
public class AssessFormEntityService {

    private static final AssessFormEntityService INSTANCE = new AssessFormEntityService();

    private final HRBaseServiceHelper assessFormHelper = new HRBaseServiceHelper("epa_assessform");

    private AssessFormEntityService() {
    }

    public static AssessFormEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(long assessFormId) {
        // Loads the whole form; this is the same call as queryAssessFormByPk.
        return assessFormHelper.loadSingle(assessFormId);
    }

    public DynamicObject queryOne(String selectFields, long assessFormId) {
        // Only selectFields are filled, which keeps this load lighter than queryOne(long).
        return assessFormHelper.queryOne(selectFields, assessFormId);
    }

    /**
     * 第一个符合条件的评估表单，没有时为null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return assessFormHelper.queryOne(selectFields, filters);
    }

    /**
     * 评估表单，不存在时为null
     */
    public DynamicObject queryAssessFormByPk(Long assessFormId) {
        return assessFormHelper.loadSingle(assessFormId);
    }
}
