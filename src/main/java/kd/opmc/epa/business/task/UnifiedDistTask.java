/*
 * Distributes targets directly: each selected evaluation object that is still waiting to be
 * formulated skips the formulation flow and goes straight to formulated. Which ids have indicators
 * in their assessment form is checked once, before the loop. Each object is then checked for
 * status and then for indicators. A passing object has its flow fields cleared, is moved to the
 * node, and gets a formulation record. FormulateTaskResult gathers the outcome for the feedback.
 */
package kd.opmc.epa.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.targetformulate.service.FormulateIndicatorDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;

/**
 * 统一派发：所选待制定的评估对象不走制定流程，考核表中已有的指标即为其指标，直接进入“已制定”。
 * 参数 evalObjectIds（评估对象id）、nodeindex（指标制定节点在活动中的序号）。结果见 {@link FormulateTaskResult}。
 */
public class UnifiedDistTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        TargetFormulateDomainService formulate = TargetFormulateDomainService.getInstance();
        List<Long> ids = FormulateTaskResult.ids(params.get("evalObjectIds"));
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        // Indicator presence is looked up once for all ids, not once per object.
        Set<Long> haveIndicator = FormulateIndicatorDomainService.getInstance().checkHaveIndicatorArea(ids);
        FormulateTaskResult result = new FormulateTaskResult(ids.size(), "unifieddist",
                ResManager.loadKDString("统一派发", "UnifiedDistTask_0", "opmc-epa-business"));
        for (DynamicObject evalObj : formulate.queryEvalObjById(ids).values()) {
            // The status is checked before indicator presence, so an object in the wrong state is
            // reported for that even if it has no indicators.
            if (!TargetFormulateDomainService.JOINED.equals(evalObj.getString("assessstaus"))) {
                result.fail(evalObj, ResManager.loadKDString("制定对象当前活动状态已不在“待制定”，不能统一派发。", "UnifiedDistTask_1", "opmc-epa-business"));
            } else if (!haveIndicator.contains(evalObj.getLong("id"))) {
                result.fail(evalObj, ResManager.loadKDString("该制定对象的考核表没有指标，不能统一派发。", "UnifiedDistTask_2", "opmc-epa-business"));
            } else {
                // The flow and flow instance are cleared because no formulation flow is used on
                // this path.
                evalObj.set("formulateflow", null);
                evalObj.set("formulateflowins", null);
                formulate.moveToFormulateNode(evalObj, nodeIndex, TargetFormulateDomainService.FORMULATED);
                Date now = new Date();
                // Start and end time are the same moment because formulation finishes as soon as
                // it begins.
                formulate.addFormulateRecord(evalObj, nodeIndex, TargetFormulateDomainService.FORMULATED, now, now);
                result.succeed();
            }
        }
        feedbackCustomdata(result.toData());
    }
}
