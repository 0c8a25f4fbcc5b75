/*
 * Reads and changes evaluation objects of an assessment activity through one eagerly created
 * singleton that holds no other state. Some methods query the HR base entities directly with
 * HRBaseServiceHelper and QFilter conditions, mostly on the epa_actevalobj entity filtered by
 * activity or id, and shape the results in memory. The others pass their arguments unchanged to
 * the singleton instances of the assign-indicator, target-formulate, formulate-indicator and
 * evaluation-object domain services, or to AssessActivityApplicationService, and return what those
 * return. No method depends on another method of this class having been called first.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.FormulateIndicatorDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核活动评估对象应用服务
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * Created when the class is initialised; with the private constructor, getInstance is the only
     * way to obtain the service.
     */
    private static final ActivityEvaluationObjectApplicationService INSTANCE = new ActivityEvaluationObjectApplicationService();

    private ActivityEvaluationObjectApplicationService() {
    }

    public static ActivityEvaluationObjectApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动的评估对象
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        // Selects only id, perffile and person, so callers must not read other fields from the
        // returned objects; an activity with no evaluation objects yields an empty array from the
        // query.
        return new HRBaseServiceHelper("epa_actevalobj")
                .query("id,perffile,person", new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 行政组织的负责人（name、headsculpture），没有时为空
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(long adminOrgId) {
        // Capacity 1 because at most one charge person is added; the method returns an empty list,
        // not null, when the org is not found or has no chargeperson.
        List<Map<String, Object>> result = new ArrayList<>(1);
        DynamicObject org = new HRBaseServiceHelper("haos_adminorghr").loadSingle(adminOrgId);
        // The null check covers an id that loadSingle cannot find, so an unknown org gives an
        // empty result instead of failing.
        DynamicObject charge = org == null ? null : org.getDynamicObject("chargeperson");
        if (charge != null) {
            Map<String, Object> chargeInfo = new HashMap<>(4);
            chargeInfo.put("name", charge.getString("name"));
            chargeInfo.put("headsculpture", charge.getString("headsculpture"));
            result.add(chargeInfo);
        }
        return result;
    }

    /**
     * 评估对象常规指标区（生效入口）实例
     */
    public DynamicObject getObjGenAreaIns(Long areaInsId) {
        return new HRBaseServiceHelper("epa_genareainstance").loadSingle(areaInsId);
    }

    /**
     * 考核活动的评估对象已到达的最大节点序号（只看nodeIndexes中的序号），没有时为null
     */
    public Integer queryMaxProgressNodeStatusByActId(long activityId, List<Integer> nodeIndexes) {
        // Starting from null, rather than 0, tells the caller that no evaluation object stands on
        // any listed node. Example: objects at nodeindex 1, 3 and 5 with nodeIndexes [1, 3] give
        // 3; with nodeIndexes [2] they give null.
        Integer max = null;
        for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj")
                .query("id,nodeindex", new QFilter[]{new QFilter("activity", "=", activityId)})) {
            int nodeIndex = evalObj.getInt("nodeindex");
            // The int is boxed for List.contains, so matching is by Integer value; indexes not in
            // nodeIndexes are skipped even when they are larger.
            if (nodeIndexes.contains(nodeIndex) && (max == null || nodeIndex > max)) {
                max = nodeIndex;
            }
        }
        return max;
    }

    /**
     * 考核活动是否有参与考核的评估对象（考核状态不是40已退出）
     */
    public boolean isExistsEvalObj(Long activityId) {
        // Both filters must hold, so an activity whose objects all have assessstaus "40" returns
        // false, as does an activity with no objects.
        return new HRBaseServiceHelper("epa_actevalobj").isExists(new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("assessstaus", "!=", "40")});
    }

    /**
     * 评估对象附件区实例（含分录entryentity）
     */
    public DynamicObject getObjAttachareaIns(long areaInsId) {
        return new HRBaseServiceHelper("epa_attachareains").loadSingle(areaInsId);
    }

    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjIds) {
        return FormulateIndicatorDomainService.getInstance().checkHaveIndicatorArea(evalObjIds);
    }

    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> evalObjIds, Long nodeId) {
        return TargetFormulateDomainService.getInstance().queryEvaluatingCurNodeByObjIds(evalObjIds, nodeId);
    }

    /**
     * 当前用户作为指标制定人的评估对象（指标制定待办）
     */
    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        return AssignIndicatorDomainService.getInstance().queryEvaluationObjectOfAssigner(activityId);
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> ids) {
        return ActivityEvaluationObjectDomainService.getInstance().queryEvaluationObjectById(ids);
    }

    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        return AssignIndicatorDomainService.getInstance().queryActivityAbstractInfo(activityId);
    }

    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        AssignIndicatorDomainService.getInstance().initEvalObjAssessTableInfo(evalObjIds);
    }

    public void copyAssessTableInfoOfCommon(long evalObjId, List<Long> toEvalObjIds) {
        AssignIndicatorDomainService.getInstance().copyAssessTableInfoOfCommon(evalObjId, toEvalObjIds);
    }

    /**
     * 考核活动的评估表单（活动的 rule 为 epa_assessform）
     */
    public DynamicObject queryAssessRule(long assessFormId) {
        // queryAssessRule, queryAssessForm and loadAssessForm all call the same domain method with
        // the same id, so they return the same form.
        return AssignIndicatorDomainService.getInstance().queryAssessForm(assessFormId);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return AssignIndicatorDomainService.getInstance().queryAssessForm(assessFormId);
    }

    public DynamicObject loadAssessForm(long assessFormId) {
        return AssignIndicatorDomainService.getInstance().queryAssessForm(assessFormId);
    }

    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        return AssessActivityApplicationService.getInstance().validateAssessTableIndicatorReq(instanceId, indicatorType);
    }

    /**
     * getObjGenareaIns and loadObjGenAreaIns go through the domain service, whereas
     * getObjGenAreaIns above loads epa_genareainstance directly.
     */
    public DynamicObject getObjGenareaIns(long areaInsId) {
        return AssignIndicatorDomainService.getInstance().loadObjGenAreaIns(areaInsId);
    }

    public DynamicObject loadObjGenAreaIns(long areaInsId) {
        return AssignIndicatorDomainService.getInstance().loadObjGenAreaIns(areaInsId);
    }

    public DynamicObject getObjAddSubareaIns(long areaInsId) {
        return AssignIndicatorDomainService.getInstance().loadObjAddSubAreaIns(areaInsId);
    }

    public void updateWeightAndIndctrScore(Long evalObjId) {
        AssignIndicatorDomainService.getInstance().updateWeightAndIndctrScore(evalObjId);
    }

    public List<String> checkAreaEqual(List<Long> evalObjIds) {
        return AssignIndicatorDomainService.getInstance().checkAreaEqual(evalObjIds);
    }

    public List<String> checkSurpassSubmitIndicator(List<Long> evalObjIds) {
        return AssignIndicatorDomainService.getInstance().checkSurpassSubmitIndicator(evalObjIds);
    }

    public List<String> checkSubmitIndicator(List<Long> evalObjIds) {
        return AssignIndicatorDomainService.getInstance().checkSubmitIndicator(evalObjIds);
    }

    public DynamicObject[] queryById(String selectFields, List<Long> evalObjIds) {
        // The caller's selectFields string is passed through as given, and only objects whose id
        // is in evalObjIds come back, so ids that match no object are simply missing from the
        // array.
        return new HRBaseServiceHelper("epa_actevalobj").query(selectFields, new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    public DynamicObject queryActevalObj(Object evalObjId) {
        // The id is passed through as an Object to loadSingle, so the caller may hand over
        // whatever id form loadSingle accepts.
        return new HRBaseServiceHelper("epa_actevalobj").loadSingle(evalObjId);
    }

    /**
     * 评估对象的活动记录（epa_actobjrecord），按评估对象
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> evalObjIds) {
        // LinkedHashMap keeps the evaluation objects in the order their first record comes back
        // from the query; objects with no record get no key.
        Map<Long, List<DynamicObject>> records = new LinkedHashMap<>(16);
        for (DynamicObject record : new HRBaseServiceHelper("epa_actobjrecord").query(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)})) {
            // DynamicObjectRefUtils.toId turns the actevalobj reference into the Long key.
            // Example: records r1 (object 5), r2 (object 7), r3 (object 5) give {5: [r1, r3], 7:
            // [r2]}.
            records.computeIfAbsent(DynamicObjectRefUtils.toId(record.get("actevalobj")), k -> new ArrayList<>()).add(record);
        }
        return records;
    }
}
