/*
 * Loads the interview activity and the selected evaluation objects, hands both to the interview
 * service, and compares the ids it reports as added with the ids requested. Each loaded object
 * that was not added gets a message by person name, and ids that no longer load get a single count
 * message. The custom data carries either a success flag or a summary together with the messages.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 添加面谈对象：所选评估对象（evalobjlist）以“待面谈”加入面谈活动（activity）。
 * 结果 issuccess "0" 全部成功；"1" 有失败，title 为汇总、errinfo 为失败原因（每行一条）。
 */
public class AddInterObjTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The parameter must be a Long array; the cast throws ClassCastException for any other
        // type.
        Long[] evalObjIds = (Long[]) params.get("evalobjlist");
        DynamicObject interAct = InterviewActivityConfDomainService.getInstance().queryOne((Long) params.get("activity"));
        DynamicObject[] evalObjs = new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        Set<Long> added = InterviewObjDomainService.getInstance().addInterObj(interAct, evalObjs);
        List<String> errors = new ArrayList<>();
        for (DynamicObject evalObj : evalObjs) {
            // Any loaded object the service did not add is reported as already being an interview
            // object of the activity.
            if (!added.contains(evalObj.getLong("id"))) {
                errors.add(ResManager.loadKDString("{0}：已是该面谈活动的面谈对象。", "AddInterObjTask_0", "opmc-epa-business",
                        evalObj.getString("person.name")));
            }
        }
        // Rows that no longer exist make the loaded array shorter than the request; for example, 5
        // ids with 4 loaded rows puts 1 in this message.
        if (evalObjs.length < evalObjIds.length) {
            errors.add(ResManager.loadKDString("{0}条评估对象已不存在。", "AddInterObjTask_1", "opmc-epa-business",
                    evalObjIds.length - evalObjs.length));
        }
        Map<String, Object> result = new HashMap<>(4);
        if (errors.isEmpty()) {
            result.put("issuccess", "0");
        } else {
            result.put("issuccess", "1");
            // Counts are taken against the request, so 5 ids with 3 added report 5 in total, 3
            // succeeded and 2 failed, covering both missing and duplicate objects.
            result.put("title", ResManager.loadKDString("共{0}条数据，添加成功{1}条，失败{2}条", "AddInterObjTask_2", "opmc-epa-business",
                    evalObjIds.length, added.size(), evalObjIds.length - added.size()));
            result.put("errinfo", String.join("\n", errors));
        }
        feedbackCustomdata(result);
    }
}
