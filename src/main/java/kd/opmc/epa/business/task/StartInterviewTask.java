/*
 * Decodes the selected interview-object keys and turns them into Long ids. It then hands them to
 * startInterview, whose returned map is sent back unchanged as the task feedback.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 启动面谈：所选面谈对象（inteObjs，主键数组的Base64序列化文本）按面谈流程启动。
 * 结果 total、success、fail 和失败原因 msgList。
 */
public class StartInterviewTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object[] pks = (Object[]) SerializationUtils.deSerializeFromBase64((String) params.get("inteObjs"));
        List<Long> interObjIds = new ArrayList<>();
        for (Object pk : pks) {
            // Each key is parsed from its text form, so both numeric and string keys such as "123"
            // become 123L. A non-numeric key throws and ends the whole task.
            interObjIds.add(Long.valueOf(pk.toString()));
        }
        feedbackCustomdata(InterviewObjDomainService.getInstance().startInterview(interObjIds));
    }
}
