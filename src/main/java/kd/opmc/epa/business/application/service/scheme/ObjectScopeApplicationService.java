/*
 * Reads and deletes evaluation object scopes of entity epa_objectscope through one shared helper,
 * either by key or by owning scheme. The count method reuses the scheme query, so it loads every
 * matching row just to take their number.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估对象范围应用服务
 */
public class ObjectScopeApplicationService {

    private static final ObjectScopeApplicationService INSTANCE = new ObjectScopeApplicationService();

    private final HRBaseServiceHelper scopeHelper = new HRBaseServiceHelper("epa_objectscope");

    private ObjectScopeApplicationService() {
    }

    public static ObjectScopeApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Long scopeId) {
        return scopeHelper.loadSingle(scopeId);
    }

    /**
     * 考核计划下的评估对象范围
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return scopeHelper.query(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public int queryCountBySchemeId(Long schemeId) {
        // The count is the length of the loaded array, so a scheme with no scopes gives 0.
        return queryListBySchemeId(schemeId).length;
    }

    public void deleteById(Long scopeId) {
        scopeHelper.deleteOne(scopeId);
    }
}
