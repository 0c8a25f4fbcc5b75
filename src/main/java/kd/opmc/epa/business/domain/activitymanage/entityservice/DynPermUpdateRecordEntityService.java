/*
 * Singleton access to epa_dynpermupdaterecord. The three-argument query loads through
 * BusinessDataServiceHelper with an order-by clause. The two-argument query, the existence check
 * and the single-row lookup go through an HRBaseServiceHelper on the same entity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限升级记录（epa_dynpermupdaterecord）实体服务
 */
public class DynPermUpdateRecordEntityService {

    /**
     * Shared by both access paths, so they always address the same entity.
     */
    private static final String ENTITY = "epa_dynpermupdaterecord";

    private static final DynPermUpdateRecordEntityService INSTANCE = new DynPermUpdateRecordEntityService();

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(ENTITY);

    private DynPermUpdateRecordEntityService() {
    }

    public static DynPermUpdateRecordEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * This is the only overload that takes an ordering. It goes through
     * BusinessDataServiceHelper.load rather than the HR helper used by the two-argument overload.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return recordHelper.query(selectFields, filters);
    }

    public boolean isExists(QFilter filter) {
        return recordHelper.isExists(filter);
    }

    /**
     * Selects by primary key through the HR helper.
     */
    public DynamicObject queryOne(Long id) {
        return recordHelper.queryOne(id);
    }
}
