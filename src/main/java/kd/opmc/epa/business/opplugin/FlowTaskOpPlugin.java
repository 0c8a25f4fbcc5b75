/*
 * Runs task operations inside the operation transaction. It collects ids from the selected rows,
 * reads the extra values passed with the operation, and dispatches on the operation key to one
 * call of the evaluation-manage or flow-handler service. Calls that report failures return a list
 * of messages, which become error entries on the operation result. Keys not listed in the switch
 * change nothing.
 */
package kd.opmc.epa.business.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.domain.evalmanage.service.EvalManageDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;

/**
 * 执行过程管理中任务的操作（评估、制定、面谈流程实例的任务；交叉评分任务的指标分录；设置评估人、制定人、面谈处理人的角色）：
 * 按列表带回的用户选择改任务。操作参数：evaluaties（调整评估人为用户id，设置评估人为用户id的JSON数组）、
 * return_str（弹窗返回 {handlers, selectIds} 的Base64序列化文本）、reason（退回原因）
 */
public class FlowTaskOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * One shared service instance, used by every operation key.
     */
    private static final EvalManageDomainService EVAL_MANAGE_DOMAIN_SERVICE = EvalManageDomainService.getInstance();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] rows = e.getDataEntities();
        // Holds each selected row's own id, one per row in row order, for the calls that act on
        // the rows themselves.
        List<Long> ids = new ArrayList<>(rows.length);
        // Holds the owning task ids without duplicates, in first-seen order, for the calls that
        // act on whole tasks.
        List<Long> taskIds = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
            // 交叉评分的指标分录按其所属任务
            long taskId = "pbs_flowrutaskindentry".equals(row.getDataEntityType().getName())
                    ? DynamicObjectRefUtils.toId(row.get("rutask")) : row.getLong("id");
            // Two indicator entries of the same cross-scoring task map to that task, so the task
            // is added only once; for example, entries 11 and 12 under task 7 give taskIds [7]
            // while ids is [11, 12].
            if (!taskIds.contains(taskId)) {
                taskIds.add(taskId);
            }
        }
        // Defaults to an empty string; modifyevalperson and modifyevalcross pass it to
        // Long.valueOf, which throws NumberFormatException on an empty string, so those keys need
        // it set.
        String evaluaties = getOption().getVariableValue("evaluaties", "");
        // Starts empty so that keys whose service call returns no failure list leave addErrors
        // with nothing to do.
        List<String> failed = Collections.emptyList();
        switch (e.getOperationKey()) {
            case "seteval":
                EVAL_MANAGE_DOMAIN_SERVICE.setRoleHandlers(ids, JSON.parseArray(evaluaties, Long.class));
                break;
            case "sethandler":
                EVAL_MANAGE_DOMAIN_SERVICE.setRoleHandlers(ids, handlers());
                break;
            case "modifyevalperson":
                // Adjusting the evaluator takes exactly one user, wrapped in a one-element list so
                // that it goes through the same adjustHandler call as adjusthandler.
                EVAL_MANAGE_DOMAIN_SERVICE.adjustHandler(taskIds, Collections.singletonList(Long.valueOf(evaluaties)));
                break;
            case "modifyevalcross":
                // A cross evaluator change acts on the selected entry ids rather than on their
                // tasks.
                EVAL_MANAGE_DOMAIN_SERVICE.changeCrossEvaluator(ids, Long.valueOf(evaluaties));
                break;
            case "adjusthandler":
                EVAL_MANAGE_DOMAIN_SERVICE.adjustHandler(taskIds, handlers());
                break;
            case "addhandler":
                failed = EVAL_MANAGE_DOMAIN_SERVICE.addRoleHandlers(taskIds, handlers());
                break;
            case "delhandler":
                EVAL_MANAGE_DOMAIN_SERVICE.expireTasks(taskIds);
                break;
            case "setcooperator":
            case "adjcooperator":
                // Both keys share one call; the last argument is true only for adjcooperator.
                failed = EVAL_MANAGE_DOMAIN_SERVICE.assignCooperators(taskIds, handlers(), "adjcooperator".equals(e.getOperationKey()));
                break;
            case "delcooperator":
                EVAL_MANAGE_DOMAIN_SERVICE.deleteCooperators(taskIds);
                break;
            case "returneval":
            case "returnformulate":
                // The return reason is an empty string when the caller passes none.
                failed = EVAL_MANAGE_DOMAIN_SERVICE.returnTasks(taskIds, getOption().getVariableValue("reason", ""));
                break;
            case "urging":
                failed = EVAL_MANAGE_DOMAIN_SERVICE.urgeTasks(taskIds);
                break;
            case "sendprocessingtask":
                FlowHandlerDomainService.getInstance().startProcessAfterWaiting(taskIds);
                break;
            default:
                break;
        }
        // Runs after every key, including the keys that leave failed empty.
        addErrors(getOperationResult(), failed);
    }

    /**
     * 弹窗选的处理人（用户id）
     */
    @SuppressWarnings("unchecked")
    private List<Long> handlers() {
        // Reads return_str again on each call. The Base64 text must decode to a map, and its
        // handlers entry holds the user ids; a map without that entry gives null.
        Map<String, List<Long>> returnData = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(
                getOption().getVariableValue("return_str"));
        return returnData.get("handlers");
    }

    /**
     * 操作结果中记下失败原因
     */
    static void addErrors(OperationResult result, List<String> failed) {
        // An empty list leaves the result's message and errors untouched.
        if (failed.isEmpty()) {
            return;
        }
        // Package-private and static so the other operation plugins in this package report
        // failures the same way. One summary message is set, then one error entry is appended per
        // failure, so three messages add three entries.
        result.setMessage(ResManager.loadKDString("部分数据执行失败。", "FlowTaskOpPlugin_0", "opmc-epa-business"));
        for (String message : failed) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage(message);
            result.getAllErrorInfo().add(error);
        }
    }
}
