/*
 * Hook that builds a list of task rows, each a field map, from a form's show parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/**
 * @description: 获取待办任务
 */
public interface IndicatorMsgGetTaskListService {
    List<Map<String, Object>> getTaskList(FormShowParameter showParameter);
}
