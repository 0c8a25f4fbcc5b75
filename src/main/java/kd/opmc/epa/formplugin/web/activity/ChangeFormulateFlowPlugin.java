/*
 * Dialog plugin that lists the review flows of a performance workflow and returns the chosen ones
 * to its opener. When new data is created, it loads the flows for the perfWorkFlowId custom
 * parameter into the flowentry entry. The confirm operation needs at least one selected row, and
 * after it runs the selected rows go back to the parent as a map from flow id to flow version id.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 制订审核流程Plugin
 */
public class ChangeFormulateFlowPlugin
    extends HRDynamicFormBasePlugin {

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE =
        PerfWorkFlowDomainService.getInstance();
    /**
     * Key of the flow entry entity, also used as the key of its grid control.
     */
    protected static final String FLOW_ENTRY = "flowentry";
    private static final String STR_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        queryRuleFlow();
    }

    /**
     * 查询流程并填充流程分录
     */
    private void queryRuleFlow() {
        Map<Long, Tuple<Long, Boolean>> flowIdMap = getFlowIdMapById();
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Columns are added one field at a time, and each row lists its values in the same order:
        // flowid, flowvid, isdefault. The source is a HashMap, so row order is not fixed.
        TableValueSetter setter = new TableValueSetter(new String[] {});
        // Row creation is bracketed by beginInit and endInit, and the grid is then redrawn
        // explicitly with updateView.
        model.beginInit();
        setter.addField("flowid", new Object[] {});
        setter.addField("flowvid", new Object[] {});
        setter.addField("isdefault", new Object[] {});
        for (Map.Entry<Long, Tuple<Long, Boolean>> entry : flowIdMap.entrySet()) {
            setter.addRow(new Object[] {entry.getKey(), entry.getValue().item1, entry.getValue().item2});
        }
        model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
        model.endInit();
        getView().updateView(FLOW_ENTRY);
    }

    /**
     * 获取流程id与流程版本、是否默认流程的映射
     */
    private Map<Long, Tuple<Long, Boolean>> getFlowIdMapById() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // perfWorkFlowId must be passed as a Long custom parameter.
        Long perfWorkFlowId = (Long)customParams.get("perfWorkFlowId");
        String formId = this.getView().getFormShowParameter().getFormId();
        // The workflow type follows the form id: epa_changeinterview queries type "3", and any
        // other form queries type "1".
        String workFlowType = HRStringUtils.equals(formId, "epa_changeinterview") ? "3" : "1";
        DynamicObjectCollection flowEntry =
            PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, workFlowType);
        // No flows yields an empty map, so the entry gets no rows.
        if (CollectionUtils.isEmpty(flowEntry)) {
            return new HashMap<>(16);
        }
        // Each value pairs the flow version with the isdefaultflow flag; Collectors.toMap throws
        // IllegalStateException if two rows share a flowid.
        return flowEntry.stream()
            .collect(Collectors.toMap(flowItem -> flowItem.getLong("flowid"),
                flowItem -> new Tuple<>(flowItem.getLong("flowvid"), flowItem.getBoolean("isdefaultflow"))));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            // Confirming with nothing selected shows a tip and cancels the operation.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ChangeFormulateFlowPlugin_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
            int[] selectRows = flowEntry.getSelectRows();
            Map<Long, Long> returnData = new HashMap<>(16);
            // Each selected grid index reads the same position in the entry collection, and
            // flowvid.id takes the id of the referenced version. Rows with the same flowid keep
            // only the last version.
            for (int selectRow : selectRows) {
                DynamicObject entry = getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
                returnData.put(entry.getLong("flowid"), entry.getLong("flowvid.id"));
            }
            this.getView().returnDataToParent(returnData);
        }
    }
}
