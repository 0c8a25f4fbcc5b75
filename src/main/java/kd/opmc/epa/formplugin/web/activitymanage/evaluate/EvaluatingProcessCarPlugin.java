/*
 * Fills one flow role's task table on the in-progress evaluation card. Before binding, it takes
 * the flow instance ID from the parent view's params and the role ID from its own, and toggles the
 * weight panel. It then loads all tasks of the flow, drops expired ones and groups the rest by
 * role. The role and its weight are set on the model; a pending role gets one blank task row.
 * Otherwise that role's tasks are batch-loaded into "taskentryentity" between beginInit and
 * endInit.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评价中插件
 */
public class EvaluatingProcessCarPlugin extends HRDynamicFormBasePlugin {
    /**
     * Panel holding the role weight; it is hidden when the "isNoShowWeight" parameter is true.
     */
    private static final String FLEXPANELAP = "flexpanelap5";
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
            FlowRuProcApplicationService.getInstance();
    @Override
    public void beforeBindData(EventObject evt) {
        //获取父页面参数
        Long flowRuId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("FLOW_RU_ID");
        //获取当前角色
        Long flowRuRoleId = (Long) getView().getFormShowParameter().getCustomParam("RU_ROLE_ID");
        //是否隐藏权重
        boolean isNoShowWeight = (boolean)getView().getFormShowParameter().getCustomParam("isNoShowWeight");
        // "isNoShowWeight" is unboxed directly by the cast above, so the caller must always supply
        // it.
        getView().setVisible(!isNoShowWeight, FLEXPANELAP);
        //获取任务
        DynamicObject[] allTask = FLOW_RU_PROC_APPLICATION_SERVICE
                .queryAllTaskByProcId(flowRuId);
        //过滤已过期任务
        Map<Long, List<DynamicObject>> taskMap = Arrays.stream(allTask)
                .filter(task -> !HRStringUtils.equals(task.getString("taskstatus"),FlowRuTaskStatusEnum
                        .EXPIRED.getCode()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("flowrurole")));
        // Setting flowrurole loads the referenced role object, whose roleweight is then copied to
        // the roleweight field.
        getModel().setValue("flowrurole", flowRuRoleId);
        getModel().setValue("roleweight", getModel().getDataEntity().getDynamicObject("flowrurole")
                .getInt("roleweight"));

        DynamicObject flowRuRole = getModel().getDataEntity().getDynamicObject("flowrurole");
        if (FlowRuRoleStatusEnum.PENDING.getCode().equals(flowRuRole.getString("rolestatus"))) {
            // A pending role lists no tasks and gets a single blank entry row instead.
            getModel().createNewEntryRow("taskentryentity");
        } else {
            List<DynamicObject> taskList = taskMap.get(flowRuRoleId);
            // A role whose tasks are all expired, or that has none, leaves the entry empty.
            if (CollectionUtils.isEmpty(taskList)) {
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();

            // The batch creation is bracketed by beginInit and endInit so the rows are loaded as
            // initial data of the model.
            model.beginInit();

            // The order of the addField calls sets the column order of every row array:
            // flowrutask, handler, taskstatus, updatetime.
            TableValueSetter setter = new TableValueSetter(new String[0]);

            setter.addField("flowrutask", new Object[0]);
            setter.addField("handler", new Object[0]);
            setter.addField("taskstatus", new Object[0]);
            setter.addField("updatetime", new Object[0]);
            for (DynamicObject task : taskList) {// 构造内嵌表格里的每一行
                if (task.get("id") != null) {
                    FlowRuTaskStatusEnum ruTaskStatus = FlowRuTaskStatusEnum
                            .getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    EvaluatingProcessTaskEnum evalTaskEnum =  EvaluatingProcessTaskEnum
                            .getEvaluatingProcessTaskEnum(task.getString("taskstatus"));
                    // Only processed tasks supply updatestatustime as the update time; other rows
                    // pass three values and leave updatetime empty.
                    if (FlowRuTaskStatusEnum.PROCESSED == ruTaskStatus) {
                        // The taskstatus column receives the display text of the evaluating enum,
                        // not the raw status code.
                        setter.addRow(new Object[]{task.get("id"), task.getLong("handler"), evalTaskEnum.getText(), task.getDate("updatestatustime")});
                    } else {
                        setter.addRow(new Object[]{task.get("id"), task.getLong("handler"), evalTaskEnum.getText()});
                    }
                }
            }
            model.batchCreateNewEntryRow("taskentryentity", setter);
            model.endInit();
        }
    }

}
