package kd.opmc.epa.business.domain.activity.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动领域服务
 */
public class AssessActivityDomainService {

    private static final AssessActivityDomainService INSTANCE = new AssessActivityDomainService();

    private AssessActivityDomainService() {
    }

    public static AssessActivityDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询绩效档案
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return new HRBaseServiceHelper("pmd_perffile").query(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
