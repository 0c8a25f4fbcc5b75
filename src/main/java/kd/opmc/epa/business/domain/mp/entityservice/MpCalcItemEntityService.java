/*
 * Singleton wrapper over an HRBaseServiceHelper bound to epa_mpcalcitem; it passes loads, queries,
 * existence checks and saves of calculation items straight to the helper and adds a lookup of the
 * items an evaluation object uses.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 结果汇总的计算项（epa_mpcalcitem：参与评估对象汇总的一个已有结果）实体服务
 */
public class MpCalcItemEntityService {

    private static final MpCalcItemEntityService INSTANCE = new MpCalcItemEntityService();

    private final HRBaseServiceHelper calcItemHelper = new HRBaseServiceHelper("epa_mpcalcitem");

    private MpCalcItemEntityService() {
    }

    public static MpCalcItemEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return calcItemHelper.loadDynamicObjectArray(filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        // Loads every matching row and keeps the first one, or returns null when nothing matches.
        DynamicObject[] rows = calcItemHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return calcItemHelper.queryOne(selectFields, filter);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return calcItemHelper.query(selectFields, filters);
    }

    /**
     * Writes the whole array through the helper's save in a single call.
     */
    public void update(DynamicObject[] rows) {
        calcItemHelper.save(rows);
    }

    public boolean isExists(QFilter filter) {
        return calcItemHelper.isExists(filter);
    }

    /**
     * 评估对象汇总在用的计算项
     */
    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        // Only items flagged isused are returned, the same filter
        // PerfSumCalDomainService.calByRule applies when matching rule periods.
        return calcItemHelper.query(new QFilter[]{new QFilter("evaobj", "=", evalObjId), new QFilter("isused", "=", Boolean.TRUE)});
    }
}
