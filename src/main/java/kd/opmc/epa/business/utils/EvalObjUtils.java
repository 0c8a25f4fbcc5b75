package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;

/**
 * 评估对象工具
 */
public final class EvalObjUtils {

    private EvalObjUtils() {
    }

    /**
     * 当前用户是否有考核活动的执行过程管理权限；没有时提示并返回false
     */
    public static boolean checkActivityPermission(IFormView view) {
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "EvalObjUtils_0", "opmc-epa-business"));
        }
        return permitted;
    }

    /**
     * 为评估对象预建流程版本 flowVid 的流程实例（尚未启动；workflowType "1" 为指标制定流程，实例在 formulateflowins）：
     * 评估对象id -> 新实例id；对象原有未启动的实例删除；流程没有节点时不建
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid, String workflowType) {
        Map<Long, Long> result = new HashMap<>(16);
        InterviewFlowDomainService flows = InterviewFlowDomainService.getInstance();
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject flow = flows.queryFlow(flowVid);
        long flowDefProc = flow == null || flow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L
                : DynamicObjectRefUtils.toId(flow.getDynamicObjectCollection("entryentity").get(0).get("flowdefproc"));
        for (DynamicObject evalObj : evalObjs) {
            long oldProcId = DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
            if (oldProcId != 0L && flows.queryCurrentNode(oldProcId) == null) {
                flows.deleteInstance(oldProcId);
            }
            Long procId = flows.createInstance(evalObj.getLong("id"), flowVid);
            if (procId != null) {
                DynamicObject proc = procHelper.queryOne(procId);
                proc.set("workflowtype", workflowType);
                proc.set("flowdefproc", flowDefProc);
                procHelper.saveOne(proc);
                result.put(evalObj.getLong("id"), procId);
            }
        }
        return result;
    }
}
