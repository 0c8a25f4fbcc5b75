/*
 * Adds the chosen plan assessment objects to an activity as joined evaluation objects and reports
 * how many were added. Two static helpers, also used by ActivityAddActObjTask, do the work:
 * joinedPerfFiles collects the files already in the activity, and addEvalObj saves one evaluation
 * object. Objects are saved one at a time as the loop reaches them.
 */
package kd.opmc.epa.business.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 计划参与本周期但未加入的评估对象（考核计划的评估对象，notJoinIds）加入考核活动：每个一个“已加入”的评估对象，
 * 档案已在活动中的跳过。结果 {"sucess": 加入条数}。
 */
public class ActivityAddNotJoinTask extends AbstractTask {

    /**
     * Status code written to assessstaus for every object this class saves.
     */
    private static final String JOINED = "10";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long activityId = (Long) params.get("activity_id");
        List<Long> assessObjectIds = (List<Long>) params.get("notJoinIds");
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        // Loaded once before the loop and extended as objects are added, so duplicates within this
        // run are skipped as well.
        Set<Long> joinedPerfFiles = joinedPerfFiles(activityId);
        int success = 0;
        for (DynamicObject assessObject : new HRBaseServiceHelper("epa_assessobject").query(new QFilter[]{new QFilter("id", "in", assessObjectIds)})) {
            // For example, with ids 1, 2 and 3, where 2's file is already in the activity and 3
            // shares 1's file, only 1 is added and success ends at 1.
            if (joinedPerfFiles.add(assessObject.getLong("perfile.id"))) {
                addEvalObj(activity, assessObject);
                success++;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("sucess", success);
        feedbackCustomdata(result);
    }

    /**
     * 考核活动中已有评估对象的绩效档案
     */
    static Set<Long> joinedPerfFiles(Long activityId) {
        // A set, so an activity holding several evaluation objects for one file lists that file
        // once.
        Set<Long> perfFiles = new HashSet<>();
        for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("activity", "=", activityId)})) {
            perfFiles.add(evalObj.getLong("perffile.id"));
        }
        return perfFiles;
    }

    /**
     * 考核计划的评估对象以“已加入”状态加入考核活动：档案、人员、考核组同评估对象，属本周期
     */
    static void addEvalObj(DynamicObject activity, DynamicObject assessObject) {
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        DynamicObject evalObj = evalObjHelper.generateEmptyDynamicObject();
        evalObj.set("activity", activity);
        evalObj.set("perffile", assessObject.get("perfile"));
        // The file reference copied from the assessment object is resolved against pmd_perffile
        // before saving; assgroup is resolved the same way against epa_assessgroup below.
        DynamicObjectRefUtils.resolve(evalObj, "perffile", "pmd_perffile");
        evalObj.set("person", assessObject.get("person"));
        evalObj.set("assgroup", assessObject.get("assgroup"));
        DynamicObjectRefUtils.resolve(evalObj, "assgroup", "epa_assessgroup");
        evalObj.set("assessstaus", JOINED);
        // Marks the new object as belonging to the current period.
        evalObj.set("iscurperiod", Boolean.TRUE);
        // Each call saves its one object straight away.
        evalObjHelper.saveOne(evalObj);
    }
}
