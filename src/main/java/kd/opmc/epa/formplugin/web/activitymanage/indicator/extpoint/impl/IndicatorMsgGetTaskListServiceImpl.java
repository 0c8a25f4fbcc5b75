/*
 * Loads to-do task rows for the signed-in user when a form is opened with a batch task id.
 * getTaskList reads the id from the custom parameters. getCurrentsUserTaskList then builds a
 * status and handler filter and asks the shared workflow domain service for that batch's matching
 * task details.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * @description: 指标级打开单据加载待办数据
 */
public class IndicatorMsgGetTaskListServiceImpl implements IndicatorMsgGetTaskListService {

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE =
            FlowRuSecondDomainService.getInstance();

    /**
     * 获取当前登录人的任务列表
     */
    private List<Map<String, Object>> getCurrentsUserTaskList(Long batchTaskId) {
        // Keeps tasks that are waiting, processing, processed or returned; tasks in any other
        // status are left out.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(
                FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()));
        // Narrows the rows to tasks handled by the current request's user.
        taskStatusFilter.and("handler", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    @Override
    public List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        //只从自定义参数中获取
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            // The parameter must be a String of digits, e.g. "1001" becomes 1001L; any other type
            // fails the cast.
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            return getCurrentsUserTaskList(batchTaskId);
        }
        // Returns null, not an empty list, when no batch task id was passed, so callers must check
        // for null.
        return null;
    }
}
