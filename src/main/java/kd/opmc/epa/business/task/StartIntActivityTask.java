/*
 * Adds interview objects when an interview activity starts. It reads the assessment activity ids
 * linked to the interview activity's configuration and queries the evaluation objects in those
 * activities, excluding status "40". It then passes them to addInterObj, which decides which
 * objects are new and returns the ids it added. Only the count of those ids is reported.
 */
package kd.opmc.epa.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 启动面谈活动时添加面谈对象：关联考核活动中的评估对象（除状态 40 的，与添加面谈对象的选择范围相同），
 * 尚未在面谈活动中的，都以“待面谈”加入。结果 {"success": 添加条数}。
 */
public class StartIntActivityTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long interActId = (Long) params.get("int_activity_id");
        DynamicObject interAct = InterviewActivityConfDomainService.getInstance().queryOne(interActId);
        // Each row of the multi-select activityids collection holds the linked activity's id under
        // fbasedataid_id.
        List<Long> activityIds = interAct.getDynamicObjectCollection("activityids").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject[] evalObjs = new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{
                new QFilter("activity", "in", activityIds), new QFilter("assessstaus", "!=", "40")});
        // Objects already in the interview activity are filtered by addInterObj, so the reported
        // count can be smaller than evalObjs.
        Set<Long> added = InterviewObjDomainService.getInstance().addInterObj(interAct, evalObjs);
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", added.size());
        feedbackCustomdata(result);
    }
}
