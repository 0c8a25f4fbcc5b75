/*
 * Adds evaluation objects to an assessment activity when it starts. First it collects the
 * performance files already in the activity. Then it reads the plan's assessment objects whose
 * group belongs to the activity's assessment scope. Each assessment object whose performance file
 * is not yet present becomes a new evaluation object that references the activity, file, person
 * and group, with joined status. Saves happen one at a time, and only the number saved is
 * reported.
 */
package kd.opmc.epa.business.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

/**
 * 启动考核活动时添加评估对象：考核计划中已加入、所属考核组属于活动考核范围的评估对象，
 * 尚未在活动中的，都以“已加入”状态加入活动。结果 {"sucess": 添加条数}。
 */
public class StartUpActivityAddActObjectTask extends AbstractTask {

    /**
     * The status code written to each newly added evaluation object.
     */
    private static final String JOINED = "10";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long activityId = (Long) params.get("activity_id");
        DynamicObject activity = AssessActivityApplicationService.getInstance().queryOne(activityId);
        long scopeId = activity.getLong("executescheme.assessscope.id");
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        // Performance file ids already in the activity; it also grows during the loop to block
        // duplicates.
        Set<Long> joinedPerfFiles = new HashSet<>();
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)})) {
            joinedPerfFiles.add(evalObj.getLong("perffile.id"));
        }
        int success = 0;
        for (DynamicObject assessObject : new HRBaseServiceHelper("epa_assessobject").query(new QFilter[]{
                new QFilter("scheme", "=", activity.getLong("scheme.id")), new QFilter("assgroup.objectscope", "=", scopeId)})) {
            // Set.add returns false for a file already present. This also stops two assessment
            // objects with the same file from both being added in one run.
            if (!joinedPerfFiles.add(assessObject.getLong("perfile.id"))) {
                continue;
            }
            DynamicObject evalObj = evalObjHelper.generateEmptyDynamicObject();
            evalObj.set("activity", ref("epa_activity", activity));
            evalObj.set("perffile", ref("pmd_perffile", assessObject.getDynamicObject("perfile")));
            evalObj.set("person", ref("hrpi_person", assessObject.getDynamicObject("person")));
            evalObj.set("assgroup", ref("epa_assessgroup", assessObject.getDynamicObject("assgroup")));
            evalObj.set("assessstaus", JOINED);
            // Each object is saved on its own, and success counts only objects that reached this
            // save.
            evalObjHelper.saveOne(evalObj);
            success++;
        }
        Map<String, Object> result = new HashMap<>(2);
        // Callers read the count under the key spelled "sucess".
        result.put("sucess", success);
        feedbackCustomdata(result);
    }

    /**
     * 基础资料字段存的引用（只带主键），没有数据时为空
     */
    private static DynamicObject ref(String entity, DynamicObject data) {
        // A missing source value leaves the base-data field empty instead of creating a reference
        // with no key.
        if (data == null) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", data.getPkValue());
        return ref;
    }
}
