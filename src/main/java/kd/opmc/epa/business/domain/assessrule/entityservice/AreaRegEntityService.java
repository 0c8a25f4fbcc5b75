/*
 * Loads one area registration (epa_areareg) by id through a single helper held by the singleton.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 区域注册（epa_areareg）实体服务
 */
public class AreaRegEntityService {

    private static final AreaRegEntityService INSTANCE = new AreaRegEntityService();

    private final HRBaseServiceHelper areaRegHelper = new HRBaseServiceHelper("epa_areareg");

    private AreaRegEntityService() {
    }

    public static AreaRegEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object areaRegId) {
        // Takes an Object id so callers can pass whatever id value they hold.
        return areaRegHelper.loadSingle(areaRegId);
    }
}
