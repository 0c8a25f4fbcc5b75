/*
 * When a workflow node notifies this plugin, it reads the current task's "auditMessage" variable
 * as a JSON map of locale strings and writes it into the business record's "description" field. It
 * then runs the "confirm_disagree" operation on that record. The record is loaded by the
 * execution's business key from the entity that the execution names. A failed operation result is
 * logged and rethrown as a business exception.
 */
package kd.opmc.epa.formplugin.web.workflow;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * @description:考评结果确认-不同意 单据状态提交走流程成功后对 单据 执行驳回操作
 */
public class ConfirmDisagreeWorkflowPlugin implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(ConfirmDisagreeWorkflowPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        String auditMessage = (String) execution.getCurrentTask().getVariable("auditMessage");
        // A null or empty auditMessage skips parsing and leaves this map empty, so the description
        // gets no locale entries instead of failing in the JSON parser.
        Map<String, String> descriptionMap = new HashMap<>(16);
        if (!HRStringUtils.isEmpty(auditMessage)) {
            descriptionMap = JSONObject.parseObject(auditMessage, HashMap.class);
        }
        ILocaleString description = new LocaleString();
        description.putAll(descriptionMap);
        String businessKey = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject evalObjDyn = serviceHelper.queryOne(businessKey);
        // The new description is carried only on this in-memory object, so it must be set before
        // the operation runs for the operation to receive it.
        evalObjDyn.set("description",description);

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult operationResult = operationService.localInvokeOperation("confirm_disagree",
                new DynamicObject[]{evalObjDyn}, OperateOption.create());

        // Throwing here makes the workflow step fail, so a rejected operation is not silently
        // treated as done.
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            log.error(operationResultErrorMes);
            throw new KDBizException(operationResultErrorMes);
        }
    }
}
