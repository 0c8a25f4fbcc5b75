/*
 * Loads one employee information area configuration (epa_empinfoconf) by id through a shared
 * helper; its entryentity rows carry the areafield and isshow settings.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工信息区配置（epa_empinfoconf：entryentity 的 areafield、isshow）实体服务
 */
public class EmpInfoConfigEntityService {

    private static final EmpInfoConfigEntityService INSTANCE = new EmpInfoConfigEntityService();

    private final HRBaseServiceHelper empInfoConfHelper = new HRBaseServiceHelper("epa_empinfoconf");

    private EmpInfoConfigEntityService() {
    }

    public static EmpInfoConfigEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(long empInfoConfId) {
        // Loads the full configuration, including its entry rows.
        return empInfoConfHelper.loadSingle(empInfoConfId);
    }
}
