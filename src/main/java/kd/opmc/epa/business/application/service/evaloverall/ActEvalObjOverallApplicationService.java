package kd.opmc.epa.business.application.service.evaloverall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 评估总览应用服务
 */
public class ActEvalObjOverallApplicationService {

    private static final ActEvalObjOverallApplicationService INSTANCE = new ActEvalObjOverallApplicationService();

    private ActEvalObjOverallApplicationService() {
    }

    public static ActEvalObjOverallApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 流程任务所属评估对象的考核活动使用的评估表单，找不到时为null
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        DynamicObject task = new HRBaseServiceHelper("pbs_flowrutask").loadSingle(taskId);
        if (task == null) {
            return null;
        }
        DynamicObject[] evalObjs = new HRBaseServiceHelper("epa_actevalobj").query("id,activity",
                new QFilter[]{new QFilter("evalflowins", "=", DynamicObjectRefUtils.toId(task.get("flowruproc")))});
        if (evalObjs.length == 0) {
            return null;
        }
        DynamicObject activity = new HRBaseServiceHelper("epa_activity")
                .loadSingle(DynamicObjectRefUtils.toId(evalObjs[0].get("activity")));
        if (activity == null) {
            return null;
        }
        return new HRBaseServiceHelper("epa_assessform").loadSingle(DynamicObjectRefUtils.toId(activity.get("assessform")));
    }

    /**
     * 绩效等级规则的等级下拉项：值为等级序号（seq），标题为等级名称，按序号排列
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject rule = new HRBaseServiceHelper("hbss_perflevel").loadSingle(ruleId);
        if (rule == null) {
            return items;
        }
        DynamicObject[] levels = DynamicObjectRefUtils.sort(
                rule.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]), "seq");
        for (DynamicObject level : levels) {
            items.add(new ComboItem(new LocaleString(level.getString("name")), level.getString("seq")));
        }
        return items;
    }

    /**
     * 流程任务的当前状态：任务 -> 任务状态
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(taskIds);
    }

    /**
     * 评估表单汇总区字段（ose、ole）在任务节点上的显示权限：字段 -> {"fielddisplayitem": 是否显示}
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        return ActEvalObjDetailApplicationService.getInstance().querySumFieldPermMap(taskId);
    }
}
