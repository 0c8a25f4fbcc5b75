package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动评估对象（epa_actevalobj）实体服务
 */
public class ActivityEvaluationObjectEntityService {

    private static final ActivityEvaluationObjectEntityService INSTANCE = new ActivityEvaluationObjectEntityService();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ActivityEvaluationObjectEntityService() {
    }

    public static ActivityEvaluationObjectEntityService getInstance() {
        return INSTANCE;
    }

    public boolean isExists(QFilter[] filters) {
        return evalObjHelper.isExists(filters);
    }

    /**
     * 按主键加载评估对象
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return evalObjHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 评估对象的所选字段，不存在时为null
     */
    public DynamicObject queryOne(String selectFields, long id) {
        return evalObjHelper.queryOne(selectFields, id);
    }
}
