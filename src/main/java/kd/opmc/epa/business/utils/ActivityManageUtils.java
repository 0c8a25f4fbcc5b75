/*
 * Builds list filters and validates selections for assessment objects of a scheme that have not
 * yet joined an assessment activity. Both generatorFilter and valid rely on joinedPerfFiles, which
 * collects the performance files that already have an evaluation object (epa_actevalobj) in the
 * activity. generatorFilter excludes those files inside the query. valid checks each chosen object
 * one by one, splits the ids into a success list and a failure list, and appends one message per
 * failure.
 */
package kd.opmc.epa.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动管理工具：计划参与本周期但未加入考核活动的考核对象
 */
public final class ActivityManageUtils {

    /**
     * 绩效档案状态：停止考核
     */
    private static final String STOP_ASSESS = "2";

    private ActivityManageUtils() {
    }

    /**
     * 未加入列表（epa_assessobject）的条件：考核方案的、在考核活动考核范围内的考核对象，其绩效档案在活动中还没有评估对象
     */
    public static void generatorFilter(DynamicObject activity, long schemeId, List<QFilter> qFilters) {
        // The filters are appended to the caller's list, so any filters already in it are kept and
        // combined with these.
        qFilters.add(new QFilter("scheme", "=", schemeId));
        qFilters.add(new QFilter("assgroup.objectscope", "=", activity.getLong("executescheme.assessscope.id")));
        // The joined set is read from epa_actevalobj each time this is called, so it reflects the
        // activity as it is at that moment.
        qFilters.add(new QFilter("perfile", "not in", joinedPerfFiles(activity.getLong("id"))));
    }

    /**
     * 校验选中的考核对象：对象不存在或其绩效档案已在活动中有评估对象、绩效档案停止考核的失败（原因逐行记入 errorMessage），其余成功
     */
    public static void valid(List<Long> successIds, List<Long> failedIds, StringBuilder errorMessage, Object[] assessObjectIds,
            Long activityId) {
        // The joined set is loaded once before the loop, so every selected object is tested
        // against the same set instead of querying again for each id.
        Set<Long> joined = joinedPerfFiles(activityId);
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper("epa_assessobject");
        HRBaseServiceHelper perfFileHelper = new HRBaseServiceHelper("pmd_perffile");
        for (Object id : assessObjectIds) {
            // Ids may arrive as rows, numbers or numeric strings, and toId normalises each of them
            // to a long.
            long objectId = DynamicObjectRefUtils.toId(id);
            DynamicObject object = objectHelper.loadSingle(objectId);
            DynamicObject perfFile = object == null ? null : perfFileHelper.loadSingle(DynamicObjectRefUtils.toId(object.get("perfile")));
            String message = null;
            // A missing object, a missing file and an already joined file all give the same
            // message. When no file was loaded, the message uses the object id as the name and an
            // empty job number.
            if (object == null || perfFile == null || joined.contains(perfFile.getLong("id"))) {
                DynamicObject person = perfFile == null ? null : perfFile.getDynamicObject("person");
                message = ResManager.loadKDString("{0}（工号：{1}）：评估对象不存在或已加入考核活动。", "ActivityManageUtils_0", "opmc-epa-business",
                        person == null ? String.valueOf(objectId) : person.getString("name"), person == null ? "" : person.getString("number"));
            } else if (STOP_ASSESS.equals(perfFile.getString("archivesstatus"))) {
                DynamicObject person = perfFile.getDynamicObject("person");
                message = ResManager.loadKDString("{0}-{1}：档案状态为“停止考核”", "ActivityManageUtils_1", "opmc-epa-business",
                        person == null ? "" : person.getString("name"), person == null ? "" : person.getString("number"));
            }
            if (message == null) {
                successIds.add(objectId);
            } else {
                failedIds.add(objectId);
                // A newline goes in only when the builder already holds text, so messages end up
                // one per line with no leading blank line.
                errorMessage.append(errorMessage.length() > 0 ? "\n" : "").append(message);
            }
        }
    }

    /**
     * 考核活动中已有评估对象的绩效档案
     */
    private static Set<Long> joinedPerfFiles(long activityId) {
        Set<Long> perfFiles = new HashSet<>();
        for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("activity", "=", activityId)})) {
            perfFiles.add(DynamicObjectRefUtils.toId(evalObj.get("perffile")));
        }
        return perfFiles;
    }
}
