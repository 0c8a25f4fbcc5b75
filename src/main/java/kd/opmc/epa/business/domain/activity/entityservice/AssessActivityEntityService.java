package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动实体服务
 */
public class AssessActivityEntityService {

    private static final AssessActivityEntityService INSTANCE = new AssessActivityEntityService();

    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");

    private AssessActivityEntityService() {
    }

    public static AssessActivityEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否有符合条件的考核活动
     */
    public boolean isExists(QFilter filter) {
        return activityHelper.isExists(filter);
    }
}
