/*
 * Checks evaluation objects chosen for an assessment activity and saves the ones that pass.
 * checkEvalObjectWithInput loads the activity and the perffile ids already attached to it, then
 * walks the input rows. A row with no group stops the whole call before anything is saved. A row
 * whose archive period lies wholly outside the activity period, or whose perffile is already
 * attached, is counted as a failure and adds a message line. All other rows are saved through two
 * services, and if any row failed the form closes and its parent view shows a summary and
 * refreshes.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class EvalObjectVaildatorUtil {

    /**
     * Service instances are fetched once and shared by every static call.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();


    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private EvalObjectVaildatorUtil() {
    }


    /**
     * Adds a newline only when the message already has text, so entries come one per line with no
     * leading blank line. The row must have a non-null "person" reference for the name and number.
     */
    private static void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(
                ResManager.loadKDString("{0}-{1}：数据不存在或已加入考核活动", "EvalObjectVaildatorUtil_0", "opmc-epa-formplugin",
                        object.getDynamicObject("person").getString("name"),
                        object.getDynamicObject("person").getString("number")));
    }

    /**
     * Same layout as the not-exist message, but reports that the archive period misses the
     * activity period.
     */
    private static void recordPerfTimeValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(
                ResManager.loadKDString("{0}-{1}：档案有效期间不在考核周期起止日期内",
                        "EvalObjectVaildatorUtil_1", "opmc-epa-formplugin",
                        object.getDynamicObject("person").getString("name"),
                        object.getDynamicObject("person").getString("number")));
    }

    /**
     * Turns the activity's current evaluation objects into a set of their perffile ids, so the
     * loop can test membership. Duplicate ids collapse into one.
     */
    private static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId(activity.getLong("id"));
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    private static DynamicObject getCurActivity(Long activityId) {
        // 得到考核活动
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    }

    /**
     * Returns true only when no row fails, which includes an empty collection. It returns false
     * either with nothing saved (a row lacks a group) or after saving the passing rows (some rows
     * failed).
     */
    public static boolean checkEvalObjectWithInput(IFormView view, DynamicObjectCollection col, Long activityId) {
        // perffiles
        List<Long> perffileIds = col.stream().map(obj -> obj.getLong("perffile.id"))
                .collect(Collectors.toList());
        // current activity
        DynamicObject curActivity = getCurActivity(activityId);
        // getPerffileIds under activity
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        // 考核周期
        Date actStart = curActivity.getDate("periodstartdate");
        // Together with the start date, gives the inclusive period that an archive must overlap.
        Date actEnd = curActivity.getDate("periodenddate");
        // 校验失败数量
        int fail = 0;
        StringBuilder message = new StringBuilder();
        DynamicObjectCollection successList = new DynamicObjectCollection();
        boolean joinedObj;
        for (DynamicObject object : col) {
            if (object.getDynamicObject("group") == null) {
                view.showErrorNotification(ResManager.loadKDString("检测到有未分配考核组的评估对象，请检查设置考核组。",
                        "EvalObjectVaildatorUtil_2", "opmc-epa-formplugin"));
                return false;
            }
            long perffileId = object.getLong("perffile.id");
            Date perfStartDate = object.getDate("perffile.startdate");
            Date perfEndDate = object.getDate("perffile.enddate");
            // The period check runs only when both archive dates are set, so a row missing either
            // date goes straight to the joined check. Bounds are inclusive: with an activity
            // spanning days 10–20, an archive ending on day 10 passes, and one starting on day 21
            // fails.
            if (perfStartDate != null && perfEndDate != null) {
                if (perfEndDate.compareTo(actStart) < 0 || perfStartDate.compareTo(actEnd) > 0) {
                    recordPerfTimeValidateMessage(object, message);
                    ++fail;
                    // Skips the joined check so each failing row is counted and reported once.
                    continue;
                }
            }
            joinedObj = joinedObjIds.contains(perffileId);
            if (joinedObj) {
                recordNotExistValidateMessage(object, message);
                ++fail;
            } else {
                // 添加成功暂时存储
                successList.add(object);
            }
        }
        // save
        if (successList.size() != 0) {
            // 关联表单
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.saveAssessObjectWithInput(view, curActivity, successList);

            // 关联评估对象
            Long schemeId = curActivity.getLong("scheme.id");
            // Both saves get the same successList. The second links the rows to the activity's
            // scheme.
            ASSESS_OBJECT_APPLICATION_SERVICE.saveAssessObjectWithInput(schemeId, successList, curActivity);
        }
        // 校验失败
        if (fail > 0) {
            // 关闭当前界面
            view.close();
            // 得到父窗口
            IFormView parentView = view.getParentView();
            // Because a missing group returns earlier, col.size() equals successes plus failures
            // here. For example, 5 rows with 2 failures gives 5, 3, 2.
            String title = ResManager.loadKDString("共{0}条单据，添加成功{1}条，失败{2}条。",
                    "EvalObjectVaildatorUtil_3", "opmc-epa-formplugin",
                    col.size(), successList.size(), fail);
            // 展示校验结果
            parentView.showMessage(title, message.toString(), MessageTypes.Default);
            // refresh
            parentView.invokeOperation("refresh");
            // dyn-close
            view.sendFormAction(parentView);
            // Returns false even though the passing rows were already saved.
            return false;
        }
        return true;
    }

}
