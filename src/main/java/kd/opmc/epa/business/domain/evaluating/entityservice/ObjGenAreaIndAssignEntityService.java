/*
 * Loads one row of epa_genareaindicator by primary key through a single shared helper. The class
 * is an eager singleton reached through getInstance, and queryOne passes the id unchanged to
 * loadSingle.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估对象常规指标区的指标（epa_genareaindicator）实体服务
 */
public class ObjGenAreaIndAssignEntityService {

    private static final ObjGenAreaIndAssignEntityService INSTANCE = new ObjGenAreaIndAssignEntityService();

    private final HRBaseServiceHelper assignHelper = new HRBaseServiceHelper("epa_genareaindicator");

    private ObjGenAreaIndAssignEntityService() {
    }

    public static ObjGenAreaIndAssignEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object indicatorId) {
        return assignHelper.loadSingle(indicatorId);
    }
}
