/*
 * Manages the assessment flows attached to the assessment group card currently selected on an
 * assessment activity. Adding a flow opens a modal picker that receives the rule id, the activity
 * id and the flow version ids already attached; its close callback appends only new flow versions
 * and then saves. Deletion is blocked according to the activity status, the row's default flag and
 * whether the flow is referenced; a delete that goes through is saved afterwards. Ticking a row's
 * default flag clears the flag on every other row and saves.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * assessment activity assess group ass flow edit.
 */
public class AssAcGroupAssFlowEdit extends HRDataBaseEdit {

    /**
     * Shared service; it is used only in validateFlowIsRefer, where a true result blocks deletion.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Operation keys routed by beforeDoOperation; the delete key is also checked in
     * afterDoOperation.
     */
    private static final String ADD_ASS_FLOW_ENTRY = "addassflowentry";
    private static final String DELETE_ASS_FLOW_ENTRY = "deleteassflowentry";
    protected static final String RULE_ID = "ruleId";
    protected static final String FLOW_IDS = "flow_ids";
    /**
     * Form id of the picker, reused as the close-callback action id so that closedCallBack
     * recognises the picker's return.
     */
    private static final String EPA_ACTIVITY_GROUP_FLOW = "epa_addassgroupflow";
    protected static final String GROUP_ASS_FLOW = "groupassflow";
    protected static final String AF_IS_DEFAULT = "afisdefault";

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // 确保默认生效的只有一个
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName();
        if (AF_IS_DEFAULT.equals(fieldKey)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The resets below run in init mode, so setting other rows to false does not re-enter
            // this handler; updateView then repaints the grid.
            model.beginInit();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(GROUP_ASS_FLOW);
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(GROUP_ASS_FLOW);
            // Example: rows 0 to 2 with row 0 default; the user ticks row 2, so row 0 is set to
            // false and row 2 stays true.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (entryEntity.get(i).getBoolean(AF_IS_DEFAULT)
                        && i != entryCurrentRowIndex) {
                    getModel().setValue(AF_IS_DEFAULT, false, i);
                }
            }
            model.endInit();
            getView().updateView(GROUP_ASS_FLOW);
            // Saves at once so the new default is persisted without a manual save.
            invokeSaveOp();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case ADD_ASS_FLOW_ENTRY:
                // Checks run before the operation executes; cancelling here stops the operation
                // itself.
                this.showAssFlowPage(args);
                break;
            case DELETE_ASS_FLOW_ENTRY:
                this.deleteAssFlow(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Once the row is removed, the bill is saved so the deletion is stored.
        if (DELETE_ASS_FLOW_ENTRY.equals(source.getOperateKey())) {
            invokeSaveOp();
        }
    }

    private void invokeSaveOp() {
        // A page-cache marker set before this save; closedCallBack invokes save without setting
        // it.
        this.getView().getPageCache().put("isInvokeOperation", "true");
        this.getView().invokeOperation("save");
    }

    private void deleteAssFlow(BeforeDoOperationEventArgs args) {
        // 删除已添加评估流程
        int currentRowIndex = getModel().getEntryCurrentRowIndex(GROUP_ASS_FLOW);
        // The row the user is deleting, taken from the current row of the flow subentry.
        DynamicObject row = getModel().getEntryEntity(GROUP_ASS_FLOW).get(currentRowIndex);
        String activityStatus = getModel().getDataEntity().getString("activitystatus");
        // A completed activity blocks every delete.
        if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("考核活动已结束，该功能不可用", "AssAcGroupAssFlowEdit_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)
                || ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
            // The default check runs first and returns early, so only one tip is shown; the remote
            // reference query runs only for non-default rows.
            if (this.validateIsDefault(row)) {
                args.setCancel(true);
                return;
            }
            if(this.validateFlowIsRefer(row)){
                args.setCancel(true);
            }
        } else {
            // Other statuses skip the reference query and only protect the default row.
            if(this.validateIsDefault(row)){
                args.setCancel(true);
            }
        }
    }

    private boolean  validateFlowIsRefer(DynamicObject row) {
        // 查询评估流程是否被引用
        Object activityId = getModel().getDataEntity().getPkValue();
        DynamicObject currAssGroupDy = getCurrAssGroupDy();
        // The activity primary key must be a Long for this cast; the flow version id is read again
        // from the selected group's subentry at the same current row index as the row being
        // deleted.
        boolean isRefer = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryAssFlowExistsByActivityId((Long) activityId,
                currAssGroupDy.getLong("assgroup.id"),
                currAssGroupDy.getDynamicObjectCollection(GROUP_ASS_FLOW).get(getModel().getEntryCurrentRowIndex(GROUP_ASS_FLOW))
                        .getDynamicObject("flowvid").getLong("id"));
        if (isRefer) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}已被引用，不可删除", "AssAcGroupAssFlowEdit_1", "opmc-epa-formplugin", new Object[]{
                    row.getDynamicObject("flowvid").getString("name")
            }));
            return true;
        }
        return false;
    }

    private DynamicObject getCurrAssGroupDy() {
        // Uses the bill's assgroupentry rows, indexed by the card row selected in the view.
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection assGroupEntry = billObj.getDynamicObjectCollection("assgroupentry");
        return assGroupEntry.get(getAssGroupSelectRow());
    }

    private boolean validateIsDefault(DynamicObject row){
        boolean isDefault = row.getBoolean(AF_IS_DEFAULT);
        if (isDefault) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}为默认评估流程，不可删除", "AssAcGroupAssFlowEdit_2", "opmc-epa-formplugin", new Object[]{
                    row.getDynamicObject("flowvid").getString("name")
            }));
            return true;
        }
        return false;
    }

    private int getAssGroupSelectRow() {
        CardEntry assGroupEntry = this.getView().getControl("assgroupentry");
        int[] selectRows = assGroupEntry.getSelectRows();
        // Returns the first selected card row, or -1 when nothing is selected.
        if(selectRows.length > 0){
            return assGroupEntry.getSelectRows()[0];
        }
        return -1;
    }

    private void showAssFlowPage(BeforeDoOperationEventArgs args) {
        DynamicObject activity = this.getModel().getDataEntity();
        String activityStatus = activity.getString("activitystatus");
        // Same completed-status guard as deletion; an empty status lets the picker open.
        if (HRStringUtils.isNotEmpty(activityStatus)
                && ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("考核活动已结束，该功能不可用", "AssAcGroupAssFlowEdit_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EPA_ACTIVITY_GROUP_FLOW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Long ruleId = this.getModel().getDataEntity().getLong("rule.id");
        parameter.getCustomParams().put(RULE_ID, ruleId);
        parameter.getCustomParams().put("activityId", activity.getPkValue());
        DynamicObject currAssGroupDy = this.getCurrAssGroupDy();
        DynamicObjectCollection groupAssFlows = currAssGroupDy.getDynamicObjectCollection(GROUP_ASS_FLOW);
        // Ids of the flow versions already on the group, passed so the picker knows what is
        // attached.
        List<Long> flowId = groupAssFlows.stream().map(x -> x.getLong("flowvid.id")).collect(Collectors.toList());
        parameter.getCustomParams().put(FLOW_IDS, flowId);
        // When the modal closes, its return value reaches closedCallBack tagged with this action
        // id.
        parameter.setCloseCallBack(new CloseCallBack(this, EPA_ACTIVITY_GROUP_FLOW));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Any other action id or a non-Map return, such as closing the picker without a selection,
        // is ignored.
        if (HRStringUtils.equals(actionId, EPA_ACTIVITY_GROUP_FLOW) && returnData instanceof Map) {
            // 选中活动已存在的，则不新增行
            Map<Long, Long> flowIdMap = (Map<Long, Long>) returnData;
            DynamicObject currAssGroupDy = getCurrAssGroupDy();
            DynamicObjectCollection dynamicObjectCollection = currAssGroupDy.getDynamicObjectCollection(GROUP_ASS_FLOW);
            Set<Long> entryFlowIds = dynamicObjectCollection.stream().map(x -> x.getLong("flowvid.id"))
                    .collect(Collectors.toSet());
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("flowid");
            vs.addField("flowvid");
            for (Map.Entry<Long, Long> entry : flowIdMap.entrySet()) {
                // Example: existing flow versions {11} and returned {1→11, 2→22} create one row,
                // (2, 22).
                if (!entryFlowIds.contains(entry.getValue())) {
                    vs.addRow(new Object[] {
                            entry.getKey(), entry.getValue()
                    });
                }
            }
            // All new rows are added in one batch to the flow subentry under the init mode opened
            // above.
            model.batchCreateNewEntryRow(GROUP_ASS_FLOW, vs);
            this.getView().updateView(GROUP_ASS_FLOW);
            model.endInit();
            // Saves right away so the added flows are persisted.
            getView().invokeOperation("save");
        }
    }
}
