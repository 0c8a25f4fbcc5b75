/*
 * Lets the user pick work flows and their versions when an assessment activity is added. When the
 * form's data is created, getFlowIdMap loads the flows of the activity's work flow, or of its
 * execution scheme's work flow if the activity has none. queryRuleFlow then writes those flows as
 * rows of flowentry. The confirm operation is cancelled with a tip when no row is selected;
 * otherwise it returns a map from each selected flow id to its version id to the parent page.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;

/**
 * @Description 新增考核活动时候选择工作流和工作流版本
 */
public class AddActivityGroupFlowPlugin extends HRDynamicFormBasePlugin {

    private static final AssessRuleApplicationService ASSESS_RULE_APPLICATION_SERVICE = AssessRuleApplicationService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();
    /**
     * Key of the entry grid that both the row building and the confirm handling read.
     */
    protected static final String FLOW_ENTRY = "flowentry";
    private static final String STR_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        queryRuleFlow();
    }

    /**
     * 查询考核活动的流程信息，并设置到流程分组分录中
     * 优先使用活动上的工作流，没有则使用执行方案上的工作流
     */
    private void queryRuleFlow() {
        Map<Long, Tuple<Long, Boolean>> flowIdMap = getFlowIdMap();

        // 设置供选择的流程分组
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The setter's field order flowid, flowvid, isdefault must match the order of values in
        // each addRow call.
        TableValueSetter setter = new TableValueSetter();
        // Rows are created in one batch between beginInit and endInit, and updateView afterwards
        // makes the grid show them.
        model.beginInit();
        setter.addField("flowid");
        setter.addField("flowvid");
        setter.addField("isdefault");
        // HashMap iteration order is unspecified, so row order need not follow the order in which
        // the flows were queried.
        for (Map.Entry<Long, Tuple<Long, Boolean>> entry : flowIdMap.entrySet()) {
            setter.addRow(entry.getKey(), entry.getValue().item1, entry.getValue().item2);
        }
        model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
        model.endInit();
        getView().updateView(FLOW_ENTRY);
    }

    private Map<Long, Tuple<Long, Boolean>> getFlowIdMap() {
        // 构建供选择的流程
        Map<Long, Tuple<Long, Boolean>> flowIdMap;
        // 查询考核活动
        Long activityId = (Long) getView().getFormShowParameter().getCustomParams().get("activityId");
        // 活动下的工作流
        DynamicObject activityDy = (DynamicObject) ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // 执行方案下的工作流
        if (perfWorkFlowId == 0) {
            perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
        }
        DynamicObjectCollection perfWorkFlowEntry = PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, "2");
        // An empty result gives an empty map, so flowentry gets no rows.
        if (CollectionUtils.isEmpty(perfWorkFlowEntry)) {
            // 如果没有则返回空
            flowIdMap = new HashMap(16);
        } else {
            // 如果存在，则按流程id构建映射
            flowIdMap = perfWorkFlowEntry.stream().collect(
                    Collectors.toMap(perfWorkFlow -> perfWorkFlow.getLong("flowid"),
                            perfWorkFlow -> new Tuple(perfWorkFlow.getLong("flowvid"), perfWorkFlow.getBoolean("isdefaultflow"))
                    )
            );
        }
        return flowIdMap;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            // 获取选中行信息
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            // Cancelling here stops the confirm operation when no row is selected.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AddActivityGroupFlowPlugin_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            // 获取选中行信息
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            // The selected indices point into the flowentry rows; for example, selecting rows 0
            // and 2 returns two pairs, each flowid mapped to that row's flowvid.id.
            int[] selectRows = flowEntry.getSelectRows();

            Map<Long, Long> returnData = new HashMap<>(16);
            for (int selectRow : selectRows) {
                DynamicObject entry = getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
                // The version is read as flowvid.id, the id of the version referenced in that row.
                returnData.put(entry.getLong("flowid"), entry.getLong("flowvid.id"));
            }
            // 返回选中的流程及版本
            this.getView().returnDataToParent(returnData);
        }
    }

}
