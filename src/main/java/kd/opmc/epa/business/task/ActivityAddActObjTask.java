/*
 * Builds unsaved assessment object rows from the chosen performance files and saves them into the
 * activity's plan through the application service. It then queries the plan's assessment objects
 * for those files and adds each one whose file is not yet in the activity. It reuses
 * joinedPerfFiles and addEvalObj from ActivityAddNotJoinTask and reports the number added as
 * custom data.
 */
package kd.opmc.epa.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

/**
 * 从绩效档案（success_list）添加评估对象到考核活动：不在考核计划中的档案先加入考核计划（没有考核组时取活动的考核组），
 * 再以考核计划中的评估对象“已加入”考核活动；档案已在活动中的跳过。结果 {"sucess": 添加条数}。
 */
public class ActivityAddActObjTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long activityId = (Long) params.get("activity_id");
        List<Long> perfFileIds = (List<Long>) params.get("success_list");
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        long schemeId = activity.getLong("scheme.id");
        // Each row carries only the file and its person; the activity is passed to the save call
        // alongside the rows.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject perfFile : new HRBaseServiceHelper("pmd_perffile").query(new QFilter[]{new QFilter("id", "in", perfFileIds)})) {
            DynamicObject row = new DynamicObject("epa_assessobject");
            row.set("perffile", perfFile);
            row.set("person", perfFile.get("person"));
            rows.add(row);
        }
        AssessObjectApplicationService.getInstance().saveAssessObject(schemeId, rows, activity);
        Set<Long> joinedPerfFiles = ActivityAddNotJoinTask.joinedPerfFiles(activityId);
        int success = 0;
        for (DynamicObject assessObject : new HRBaseServiceHelper("epa_assessobject").query(new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("perfile", "in", perfFileIds)})) {
            // add returns false for a file already in the set, which skips files already in the
            // activity and also a second assessment object of the same file; for example, files 5
            // and 6, with 5 already joined, add one object and count 1.
            if (joinedPerfFiles.add(assessObject.getLong("perfile.id"))) {
                ActivityAddNotJoinTask.addEvalObj(activity, assessObject);
                success++;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // The count covers only objects actually added, not the number of files passed in.
        result.put("sucess", success);
        feedbackCustomdata(result);
    }
}
