/*
 * Single entry point for reading and saving evaluation objects (epa_actevalobj) and for forwarding
 * assessment-table work to other domain services. Reads and saves go through one shared helper
 * field. Indicator-group initialisation and preset deletion are passed to
 * FormulateIndicatorDomainService; name checks and task and node lookups go to
 * AssignIndicatorDomainService; array loading goes to ActivityEvaluationObjectEntityService. The
 * class holds no state beyond that helper.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.FormulateIndicatorDomainService;

/**
 * 评估对象（epa_actevalobj）领域服务
 */
public class ActivityEvaluationObjectDomainService {

    private static final ActivityEvaluationObjectDomainService INSTANCE = new ActivityEvaluationObjectDomainService();

    /**
     * Shared by every read and save method here; because of the singleton, all callers use this
     * one helper.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ActivityEvaluationObjectDomainService() {
    }

    public static ActivityEvaluationObjectDomainService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> ids) {
        return evalObjHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryEvalObjWithScoreById(List<Long> ids) {
        // Runs the same query as queryEvaluationObjectById and returns the same objects; no score
        // fields are added here.
        return queryEvaluationObjectById(ids);
    }

    public void saveEvaluationObjectColl(DynamicObjectCollection rows) {
        // The collection is copied into an array so the whole batch goes through one save call.
        evalObjHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public void saveEvaluationObject(DynamicObject[] rows) {
        evalObjHelper.save(rows);
    }

    /**
     * 评估对象id -> 评估对象
     */
    public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> ids) {
        // LinkedHashMap keeps the query's result order. Keys are each object's own id, so an id
        // listed twice in ids still gives one entry.
        Map<Long, DynamicObject> evalObjs = new LinkedHashMap<>(16);
        for (DynamicObject evalObj : queryEvaluationObjectById(ids)) {
            evalObjs.put(evalObj.getLong("id"), evalObj);
        }
        return evalObjs;
    }

    /**
     * 评估对象id -> 评估对象（所选字段）
     */
    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectFields, List<Long> ids) {
        Map<Long, DynamicObject> evalObjs = new LinkedHashMap<>(16);
        // Only selectFields are loaded, yet each row is keyed by the id value read from the
        // result.
        for (DynamicObject evalObj : evalObjHelper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)})) {
            evalObjs.put(evalObj.getLong("id"), evalObj);
        }
        return evalObjs;
    }

    public DynamicObject[] queryActevalObjs(Object[] ids) {
        return evalObjHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indicatorGroup, DynamicObject[] evalObjs) {
        // Delegated unchanged to FormulateIndicatorDomainService.
        FormulateIndicatorDomainService.getInstance().initEvalObjAssessTableFromIndicatorGroup(indicatorGroup, evalObjs);
    }

    public void deletePreinstallIndicator(List<Long> evalObjIds) {
        FormulateIndicatorDomainService.getInstance().deletePreinstallIndicator(evalObjIds);
    }

    public String checkIndicatorNameInArea(List<Long> evalObjIds, long attachAreaConfId, int nodeIndex) {
        // Returns the area name of the first duplicate indicator name, or an empty string, as
        // computed by AssignIndicatorDomainService.
        return AssignIndicatorDomainService.getInstance().checkIndicatorNameInArea(evalObjIds, attachAreaConfId, nodeIndex);
    }

    public DynamicObject getTask(Long taskId) {
        return AssignIndicatorDomainService.getInstance().getTask(taskId);
    }

    public int getCurrentNodeIndex(Long evalObjId) {
        // Returns 0 when the object or its formulation flow position cannot be found.
        return AssignIndicatorDomainService.getInstance().getCurrentNodeIndex(evalObjId);
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        return ActivityEvaluationObjectEntityService.getInstance().loadDynamicObjectArray(ids);
    }
}
