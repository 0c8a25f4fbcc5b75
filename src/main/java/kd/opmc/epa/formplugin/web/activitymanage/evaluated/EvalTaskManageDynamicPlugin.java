/*
 * Lets the user pick a flow for an activity and shows that flow's tasks in a list embedded in this
 * form, inside a parent list view. In beforeBindData, the parent's bill form id decides the mode:
 * "epa_targetformulating" means the formulating flows and task list, and any other id means the
 * evaluating ones. The flows fill the "flowcomb" combo with the default flow first, then
 * showRightList opens the matching task list with the activity, node index and selected flow.
 * Changing the combo reopens the list. The embedded list's page id and the current flow id are
 * kept in the page cache. If the parent view is gone when a property changes, the user is asked to
 * close the page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 * 执行过程管理/制定过程管理
 *
 */
public class EvalTaskManageDynamicPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * One shared service instance serves both the flow lookups and the loading of flow objects.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The form expects to be opened from a list view. With no parent, neither the combo nor
        // the task list is built.
        ListView parentView = (ListView) this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        String billFormId = parentView.getBillFormId();
        // Only the formulating mode changes the caption; in the evaluating mode the label keeps
        // its designed text.
        if (billFormId.equals("epa_targetformulating")) {
            Label name = this.getView().getControl("labelap");
            name.setText(ResManager.loadKDString("制定流程", "EvalTaskManageDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Only the map's keys are used here, as the ids of the flows to load. The map's values are
        // not read in this method.
        Map<Object, Long> flowMap = billFormId.equals("epa_targetformulating") ? ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFormulatingFlowsMap(activityId) : ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatingFlowsMap(activityId);
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        // The combo must be filled and given a value before showRightList runs, because that
        // method reads "flowcomb" as the flow id to pass on.
        buildComboItem(flowMap, flows);

        showRightList();

    }

    /**
     * The default flow is listed first, so it becomes the preselected value. The other flows
     * follow in query order. If several flows are flagged as default, only the first one is
     * moved to the front.
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> dy.getBoolean("isdefault")).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList<>(10);
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(name));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }
        // The flows are compared by reference, so only the exact object chosen as the default is
        // skipped. When there is no default, the filter keeps every flow.
        Arrays.stream(flows).filter(dy -> dy != defaultFlow).forEach(
                dy -> {
                    String name = dy.getString("name");
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(dy.getPkValue()));
                    item.setCaption(new LocaleString(name));
                    item.setValue(String.valueOf(dy.getPkValue()));
                    combos.add(item);
                }
        );
        ComboEdit comboEdit = (ComboEdit) getControl("flowcomb");
        comboEdit.setComboItems(combos);
        // With no flows, the combo gets no items and no selected value.
        if (!CollectionUtils.isEmpty(combos)) {
            getModel().setValue("flowcomb", combos.get(0).getId());
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        // A missing parent means the host page can no longer drive this form, so the user is asked
        // to close it. The "closeView" callback id routes the answer to confirmCallBack.
        if (this.getView().getParentView() == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "EvalTaskManageDynamicPlugin_1", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        final String name = args.getProperty().getName();
        // Only a change to the flow selection reloads the task list; changes to any other property
        // are ignored here.
        if ("flowcomb".equals(name)) {
            this.getModel().getValue("flowcomb");
            showRightList();
        }
    }

    private void showRightList() {
        ListView parentView = (ListView) this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The opener must supply "nodeindex"; the cast unboxes it, so the value has to be present
        // and must be an Integer.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Object flowId = this.getModel().getValue("flowcomb");
        //打开列表
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        // This uses the same bill form id test as beforeBindData, so the task list always matches
        // the mode of the label and flows.
        String rightBillFormId = parentView.getBillFormId().equals("epa_targetformulating") ? "epa_formultaskquerylist" : "epa_evaltaskquerylist";
        parameter.setBillFormId(rightBillFormId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The list is drawn inside the "flexpanelap1" container of this form rather than in a new
        // window.
        parameter.getOpenStyle().setTargetKey("flexpanelap1");
        //传入参数
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("nodeindex", nodeIndex);
        parameter.setCustomParam("flowDefId", flowId);
        //缓存列表页面ID及流程ID
        this.getView().getPageCache().put("task_page_id", parameter.getPageId());
        // The flow id is cached as a string, which requires a flow to be selected at this point.
        this.getView().getPageCache().put("flowDefId", flowId.toString());
        this.getView().showForm(parameter);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Confirmations with other callback ids are left to the superclass handling above.
        if (!HRStringUtils.equals(callBackId, "closeView")) {
            return;
        }
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result closes the view; any other result leaves the page open.
        if (MessageBoxResult.Yes == result) {
            this.getView().close();
        }
    }
}
