/*
 * A dialog form plugin that assigns evaluators to evaluation objects. Before binding, it fills the
 * entry grid with one row per pair of flow role and evaluation object, built from the "roleIds"
 * custom parameter. A click on the evaluator field, or the batch-add operation, opens the person
 * picker "depempf7" instead. After a selection, the chosen department-employee ids are turned into
 * user ids, validated, and written as the evaluator collection of the selected rows, or of the
 * current row. On a successful confirm, checkAndAddHanders filters the rows, submits the rest to
 * the service, reports failures, returns the result to the parent view and closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @description: 添加评估人动态表单插件
 **/
public class AddEvalDialogPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Single shared service instance used here to load the grid rows, resolve and validate users,
     * and add evaluators.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // The evaluator field gets only a before-select listener so its own picker can be
        // intercepted. The picker "depempf7" gets both listeners: before-select sets its show
        // parameter, and after-select copies the selection into the grid.
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The rows are built before binding so the grid shows them on its first render.
        this.addEntryList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnResizeMode", "preset");
        // Applies the "preset" column resize mode to the entry grid by updating the control's
        // metadata at runtime.
        this.getView().updateControlMetadata("entryentity", map);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // If the permission check fails, the operation is cancelled, so afterDoOperation never
            // reaches checkAndAddHanders.
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
        }
        if ("addbatch".equals(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Batch add needs at least one selected row, because afterF7Select writes the picked
            // evaluators into the selected rows.
            if (ObjectUtils.isEmpty(rows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AddEvalDialogPlugin_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // The picker value is cleared before the click opens it, so afterF7Select sees
                // only the new selection.
                this.getModel().setValue("depempf7", null);
                BasedataEdit control = this.getView().getControl("depempf7");
                control.click();
            }
        }
        if ("confirm".equals(operateKey)) {
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Evaluators are submitted only after the confirm operation itself has succeeded.
        if ("confirm".equals(operateKey) && args.getOperationResult().isSuccess()) {
            String returnData = this.checkAndAddHanders();
            // The parent receives "true" when at least one row succeeded, or null otherwise.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


    /**
     * 功能描述: 检验并执行添加操作
     *
     * @Param: []
     * @Return: java.lang.String
     */
    private String checkAndAddHanders() {
        // Each grid row holds an evaluation object ("actobj"), its flow role ("flowrurole") and
        // the chosen evaluators ("evaluaties"); the checks below decide which rows reach the
        // service.
        DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        List<AssignHandlerParamDTO> addList = new ArrayList<>(10);
        StringBuilder message = new StringBuilder();
        int fail = 0;
        for (DynamicObject dy : cols) {
            DynamicObject objDy = dy.getDynamicObject("actobj");
            DynamicObject ruRole = dy.getDynamicObject("flowrurole");
            String roleStatus = ruRole.getString("rolestatus");
            // A role accepts new evaluators only while its status is pending, running or not
            // active.
            boolean checkStatus = FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus) || FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus) || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
            // The object must sit on the evaluation-process node and have the evaluating status;
            // any other row gets the "no longer being evaluated" message and is not submitted.
            if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"))) {
                if (!checkStatus) {
                    // A newline is added only when text is already present, so the first message
                    // has no leading line break.
                    if (StringUtils.isNotBlank(message)){
                        message.append("\n");
                    }
                    String roleStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("pbs_flowrurole", "rolestatus", roleStatus);
                    message.append(ResManager.loadKDString("评估对象-{0}（{1}）：当前节点下的角色-{2}处于{3}，不可添加评估人", "AddEvalDialogPlugin_2", "opmc-epa-formplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), ruRole.getString("flowdefrole.rolename"), roleStatusStr}));
                    continue;
                }
                AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
                // Evaluator ids come from the "fbasedataid" reference of each entry in the
                // multi-select field.
                List<Long> handerIds = dy.getDynamicObjectCollection("evaluaties").stream().map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                dto.setActevaObj(objDy.getLong("id"));
                dto.setRoleId(ruRole.getLong("id"));
                dto.setHandlerIds(handerIds);
                dto.setWorkFlowType("2"); //工作流类型
                dto.setHandType((short) 0);
                addList.add(dto);
            } else {
                if (StringUtils.isNotBlank(message)){
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可添加评估人", "AddEvalDialogPlugin_1", "opmc-epa-formplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            }
        }
        // 执行添加
        fail = cols.size() - addList.size();
        List<AssignHandlerVO> resultList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.addEvalPerson(addList);
        // Each unsuccessful service result appends its error text and adds one failure. In the
        // example above, one rejected result gives fail 3, and the title reads 5 total, 2
        // succeeded, 3 failed.
        for (AssignHandlerVO vo : resultList){
            // 跳过添加成功的结果
            if(vo.isSucess()){
                continue;
            }
            String str = StringUtils.isNotBlank(message) ? "\n" + vo.getErrorMessage() : vo.getErrorMessage();
            message.append(str);
            fail++;
        }
        // 提示信息
        if (fail > 0) {
            String title = ResManager.loadKDString("共{0}条单据：添加评估人成功{1}条，失败{2}条", "AddEvalDialogPlugin_3", "opmc-epa-formplugin", new Object[]{cols.size(), cols.size() - fail, fail});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
        }
        // A non-null value is returned when at least one row succeeded.
        return cols.size() - fail > 0 ? "true" : null;
    }

    /**
     * 功能描述: 赋值
     *
     * @Param: []
     * @Return: void
     */
    private void addEntryList() {
        // Rows are created between beginInit and endInit, in the model's initialization mode.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithSetter(setter);
        // Existing rows are deleted before the batch insert, so a repeated bind does not duplicate
        // rows.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // The grid is refreshed after endInit so the new rows become visible.
        this.getView().updateView("entryentity");
    }

    /**
     * 功能描述:设置单据数据
     *
     * @Param: [setter]
     * @Return: void
     */
    private void dealWithSetter(TableValueSetter setter) {
        // The fields are added in the same order as the values in addRow: the flow role first,
        // then the evaluation object.
        setter.addField("flowrurole");
        setter.addField("actobj");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("roleIds");
        // Converting the custom parameter to JSON and back yields a List<Long> whatever list type
        // the caller passed.
        List<Long> roleIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        Map<Object, Long> evalObjMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalObjMap(roleIds);
        for (Map.Entry<Object, Long> map : evalObjMap.entrySet()) {
            // Each map key becomes the row's flow role and each value becomes its evaluation
            // object.
            setter.addRow(new Object[]{map.getKey(), map.getValue()});
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // When no row is selected, the current row is used, so a click on a single row's
            // evaluator cell still has a target.
            int[] rows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(rows)) {
                rows = new int[]{this.getModel().getEntryCurrentRowIndex("entryentity")};
            }
            DynamicObjectCollection depemps = (DynamicObjectCollection) this.getModel().getValue("depempf7");
            // The limit is inclusive: 100 evaluators pass and 101 are rejected. On rejection, only
            // the evaluators of the first target row are cleared.
            if (depemps.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("评估人最多只能设置100个（含），请重新选择。", "AddEvalDialogPlugin_4", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("evaluaties", null, rows[0]);
                return;
            }
            List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
            // 校验所选用户是否有效
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos){
                // 校验不通过时提示并清空评估人
                if(!"-1".equals(flowCommonResultBo.getCode())){
                    continue;
                }
                this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                this.getModel().setValue("evaluaties", null);
                return;
            }
            // Evaluators are written only when there is at least one user id and the service
            // returned one result per user id. For example, 3 user ids with 2 results fall through
            // to the account error below.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()){
                DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue("evaluaties", rows[0]);
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                userIds.forEach(eval -> {
                    // Each element is created with the element type of the current evaluator
                    // collection, and both the loaded user object and its id are set on it.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                    hander.set("fbasedataid", dynamicObject);
                    hander.set("fbasedataid_id", eval);
                    handerCols.add(hander);
                });
                // The same collection is assigned to every target row.
                for (int index : rows) {
                    this.getModel().setValue("evaluaties", handerCols, index);
                }
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "AddEvalDialogPlugin_5", "opmc-epa-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 选择评估人时改为弹出人员选择
        if ("evaluaties".equals(fieldKey)) {
            // The field's own picker is cancelled. The person picker is cleared and opened in its
            // place, and afterF7Select then fills the evaluators.
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Passes the custom parameter "showeffect" with value "0" to the person picker's show
            // parameter.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
