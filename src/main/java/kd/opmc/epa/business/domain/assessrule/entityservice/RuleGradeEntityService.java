/*
 * Loads one grade rule (epa_rulegrade) by id through a single helper shared by all callers of the
 * singleton.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 等级规则（epa_rulegrade）实体服务
 */
public class RuleGradeEntityService {

    private static final RuleGradeEntityService INSTANCE = new RuleGradeEntityService();

    private final HRBaseServiceHelper ruleGradeHelper = new HRBaseServiceHelper("epa_rulegrade");

    private RuleGradeEntityService() {
    }

    public static RuleGradeEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(long ruleGradeId) {
        // The whole record is loaded; no fields are limited.
        return ruleGradeHelper.loadSingle(ruleGradeId);
    }
}
