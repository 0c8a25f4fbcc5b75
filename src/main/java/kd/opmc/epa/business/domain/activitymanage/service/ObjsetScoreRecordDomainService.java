/*
 * Creates and saves records of the scores and levels an administrator set on evaluation objects
 * during result confirmation. generateObjsetScoreRecord builds one unsaved record from an object.
 * The two saveEntityByEval overloads build one record per object and save the batch through save.
 * isExists and query pass filters straight to the shared helper.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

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

    /**
     * 管理员为评估对象设置得分、等级的记录（未保存）
     */
    public DynamicObject generateObjsetScoreRecord(DynamicObject evalObj, BigDecimal score, String level, Object reason, Long nodeId) {
        // The empty entity comes from the helper, so it carries the epa_objsetscorerecord fields.
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // Ids are set first and then resolved through DynamicObjectRefUtils with the entity each
        // points to; the activity id is taken from the object's activity reference.
        record.set("actevalobj", evalObj.getLong("id"));
        DynamicObjectRefUtils.resolve(record, "actevalobj", "epa_actevalobj");
        record.set("activity", DynamicObjectRefUtils.toId(evalObj.get("activity")));
        DynamicObjectRefUtils.resolve(record, "activity", "epa_activity");
        record.set("assessnode", nodeId);
        record.set("score", score);
        record.set("level", level);
        record.set("reason", reason);
        // Creator and create time come from the calling request and the current clock, not from
        // the object.
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return record;
    }

    /**
     * 管理员设置了评估结果的评估对象，每个记一条设置记录
     */
    public void saveEntityByEval(DynamicObjectCollection evalObjs, BigDecimal score, String level, Object reason, Long nodeId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Every object gets the same score, level and reason; an empty collection still calls save
        // with no rows.
        evalObjs.forEach(evalObj -> rows.add(generateObjsetScoreRecord(evalObj, score, level, reason, nodeId)));
        save(rows);
    }

    /**
     * 每个评估对象一条设置记录：得分、等级取对象上手动修改的 msoac、mloac，原因按对象id取
     */
    public void saveEntityByEval(DynamicObjectCollection evalObjs, Map<Long, Object> reasonMap, Long nodeId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Score and level are read from each object's msoac and mloac; an object whose id is not
        // in reasonMap gets a null reason.
        evalObjs.forEach(evalObj -> rows.add(generateObjsetScoreRecord(evalObj, evalObj.getBigDecimal("msoac"),
                evalObj.getString("mloac"), reasonMap.get(evalObj.getLong("id")), nodeId)));
        save(rows);
    }
}
