/*
 * Singleton lookup of one execution plan row by id. Each call builds a new helper for
 * epa_executescheme and loads the row through it.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核执行计划实体服务
 */
public class ExecuteSchemeEntityService {

    private static final ExecuteSchemeEntityService INSTANCE = new ExecuteSchemeEntityService();

    private ExecuteSchemeEntityService() {
    }

    public static ExecuteSchemeEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 执行计划
     */
    public DynamicObject queryOne(Object id) {
        return new HRBaseServiceHelper("epa_executescheme").loadSingle(id);
    }
}
