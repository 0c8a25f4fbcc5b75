/*
 * Starts the target-formulation flow for each selected evaluation object that is still waiting to
 * be formulated. Checks run in order: status, then flow, then instance, then first-node handlers.
 * The first check that fails records the object through FormulateTaskResult.fail and skips it.
 * Only a fully started flow links the instance, moves the object to the formulating node and adds
 * a formulation record. The result object gathers counts and messages and is turned into feedback
 * data at the end.
 */
package kd.opmc.epa.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 启动制定流程：所选待制定的评估对象启动其制定流程实例（没有实例的先按制定流程建一个，实例记入对象的考核环节），进入“制定中”。
 * 参数 evalObjectIds、nodeindex。结果见 {@link FormulateTaskResult}。
 */
public class StartFormulateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        TargetFormulateDomainService formulate = TargetFormulateDomainService.getInstance();
        InterviewFlowDomainService flows = InterviewFlowDomainService.getInstance();
        List<Long> ids = FormulateTaskResult.ids(params.get("evalObjectIds"));
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        FormulateTaskResult result = new FormulateTaskResult(ids.size(), "startprocess",
                ResManager.loadKDString("启动制定流程", "StartFormulateTask_0", "opmc-epa-business"));
        // Only objects returned by queryEvalObjById are processed. An id that is not found is
        // neither a success nor a failure.
        for (DynamicObject evalObj : formulate.queryEvalObjById(ids).values()) {
            long flowVid = DynamicObjectRefUtils.toId(evalObj.get("formulateflow"));
            if (!TargetFormulateDomainService.JOINED.equals(evalObj.getString("assessstaus"))) {
                result.fail(evalObj, ResManager.loadKDString("制定对象当前活动状态已不在“待制定”，不能启动制定流程。", "StartFormulateTask_1", "opmc-epa-business"));
                continue;
            }
            if (flowVid == 0L) {
                result.fail(evalObj, ResManager.loadKDString("该制定对象没有指标制定流程，不能启动制定流程。", "StartFormulateTask_2", "opmc-epa-business"));
                continue;
            }
            long procId = DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
            // An existing instance is reused; a new one is created only when the object has none.
            if (procId == 0L) {
                Long created = flows.createInstance(evalObj.getLong("id"), flowVid);
                procId = created == null ? 0L : created;
            }
            if (procId == 0L) {
                result.fail(evalObj, ResManager.loadKDString("该制定对象的指标制定流程没有节点，不能启动制定流程。", "StartFormulateTask_4", "opmc-epa-business"));
                continue;
            }
            // Unlike the evaluation start, a role without a handler makes this a failure. The
            // object's instance field, node and status are left unchanged.
            List<String> rolesWithoutHandler = flows.startInstance(procId);
            if (!rolesWithoutHandler.isEmpty()) {
                result.fail(evalObj, ResManager.loadKDString("制定流程首个节点的角色“{0}”没有制定人，不能启动制定流程。", "StartFormulateTask_3",
                        "opmc-epa-business", String.join("、", rolesWithoutHandler)));
                continue;
            }
            // The instance reference is stored only after a successful start, and linkFlowIns then
            // saves it.
            evalObj.set("formulateflowins", TargetFormulateDomainService.ref("pbs_flowruproc", procId));
            ActivityEvaluationObjectEntityService.getInstance().linkFlowIns(evalObj);
            formulate.moveToFormulateNode(evalObj, nodeIndex, TargetFormulateDomainService.FORMULATING);
            // The end time is null because formulation is still in progress; unified distribution
            // passes the current time for both times.
            formulate.addFormulateRecord(evalObj, nodeIndex, TargetFormulateDomainService.FORMULATING, new Date(), null);
            result.succeed();
        }
        feedbackCustomdata(result.toData());
    }
}
