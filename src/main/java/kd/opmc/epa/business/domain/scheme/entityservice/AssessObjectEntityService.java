/*
 * Singleton access to assessment object rows. One shared helper bound to epa_assessobject reads
 * the objects whose scheme field equals a given scheme id, and saves rows passed to it.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象（epa_assessobject）实体服务
 */
public class AssessObjectEntityService {

    private static final AssessObjectEntityService INSTANCE = new AssessObjectEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessobject");

    private AssessObjectEntityService() {
    }

    public static AssessObjectEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核方案的考核对象
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, long schemeId) {
        return helper.query(selectFields, new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public void save(DynamicObject[] rows) {
        helper.save(rows);
    }
}
