package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 结果确认中设置得分的记录（epa_objsetscorerecord）领域服务
 */
public class ObjsetScoreRecordDomainService {

    private static final ObjsetScoreRecordDomainService INSTANCE = new ObjsetScoreRecordDomainService();

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_objsetscorerecord");

    private ObjsetScoreRecordDomainService() {
    }

    public static ObjsetScoreRecordDomainService getInstance() {
        return INSTANCE;
    }

    public void save(DynamicObjectCollection rows) {
        recordHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public boolean isExists(QFilter[] filters) {
        return recordHelper.isExists(filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return recordHelper.query(selectFields, filters);
    }
}
