/*
 * Builds a dialog grid of evaluators to add across indicators, and submits them in one batch.
 * Before binding, the grid is filled with one row per indicator task of the records selected in
 * the parent list. The addbatch operation, or clicking an evaluaties cell, clears and opens the
 * depempf7 personnel picker. afterF7Select turns the picked personnel into user ids, validates
 * them and writes them into evaluaties on the selected rows. The confirm operation first checks
 * activity permission; a successful confirm then runs checkAndAddHanders, which filters rows by
 * node and role status and calls the batch service. It shows a summary if anything failed, returns
 * the result to the parent and closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.AddEvalCrossVo;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * Listens to F7 events of its own form fields as well as the standard edit lifecycle, so the same
 * instance handles both the grid data and the evaluator picking.
 */
public class AddEvalCrossDialogPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Shared stateless service instance used for loading indicator tasks, mapping personnel to
     * users, validating users and adding evaluators in batch.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
            = ActEvalObjManageApplicationService.getInstance();

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // evaluaties only needs a before-select listener because its own F7 is always cancelled
        // and redirected; depempf7 needs both, one to pass a parameter to the picker and one to
        // copy the selection back.
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are created before binding so the grid binds already-filled data on first display.
        this.addEntryList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = new HashMap<>(16);
        //控制单元格大小自适配
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("entryentity", map);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Cancelling here stops the operation, so afterDoOperation never receives a successful
        // confirm when permission is denied.
        if ("confirm".equals(operateKey)) {
            // 根据用户身份，活动范围校验操作权限
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
        }
        // Batch assignment needs at least one selected grid row; depempf7 is cleared before
        // opening so the picker starts empty and afterF7Select sees only the new choice.
        if ("addbatch".equals(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(rows)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择要执行的数据。", "AddEvalCrossDialogPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            } else {
                this.getModel().setValue("depempf7", null);
                BasedataEdit control = this.getView().getControl("depempf7");
                control.click();
            }
        }
        if ("confirm".equals(operateKey)) {
            // 根据用户身份，活动范围校验操作权限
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
        // Evaluators are submitted only after the confirm operation itself succeeded.
        if ("confirm".equals(operateKey) && args.getOperationResult().isSuccess()) {
            String returnData = checkAndAddHanders();
            // The parent receives "true" when at least one row was added and null otherwise.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 添加处理人信息
     *
     * @return
     */
    private String checkAndAddHanders() {
        DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        List<AssignHandlerParamDTO> addList = new ArrayList<>(10);
        // 添加处理人日志的数据拼接
        StringBuilder message = new StringBuilder();
        // 失败的条数（用已有的数据减去添加成功的数据即可）
        int fail = 0;
        // A row is sent only when its evaluation object is on the evaluation-process node with
        // status EVALUATING and its flow role is pending, running or not active; every other row
        // adds one line to the message instead.
        for (DynamicObject dy : cols) {
            DynamicObject objDy = dy.getDynamicObject("actobj");
            DynamicObject ruRole = dy.getDynamicObject("flowrurole");
            DynamicObject indicatorDy = dy.getDynamicObject("indicator");
            // The flow role of each row is read without a null check, so every entry row must
            // carry one.
            String roleStatus = ruRole.getString("rolestatus");
            boolean checkStatus = FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus)
                    || FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
                    || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
            // 是否可添加评估人" = 节点on-评估阶段 and 当前状态为 未激活/待办/办理中 and 节点状态 = on
            if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"))) {
                if (!checkStatus) {
                    // A newline is added only before the second and later messages, so the text
                    // never starts with a blank line.
                    if (StringUtils.isNotBlank(message)) {
                        message.append("\n");
                    }
                    String roleStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("pbs_flowrurole",
                            "rolestatus", roleStatus);
                    message.append(ResManager.loadKDString(
                            "评估对象-{0}（{1}）：指标-“{2}”所在当前节点下的角色-{3}处于{4}，不可添加评估人",
                            "AddEvalCrossDialogPlugin_2", "opmc-epa-formplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"),
                            indicatorDy.getString("indctrname"), ruRole.getString("flowdefrole.name"), roleStatusStr));
                    continue;
                }
                // 这里走到这里逻辑已经成功
                AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
                // Evaluator ids come from each multi-select entry's fbasedataid; a row with no
                // evaluators still yields a DTO with an empty list.
                List<Long> handerIds = dy.getDynamicObjectCollection("evaluaties").stream()
                        .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                dto.setActevaObj(objDy.getLong("id"));
                dto.setRoleId(ruRole.getLong("id"));
                dto.setHandlerIds(handerIds);
                dto.setHandType((short) 0);
                // 设置指标iD
                dto.setIndicatorId(indicatorDy.getLong("indicator"));
                dto.setWorkFlowType("2");
                addList.add(dto);
            } else {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager
                        .loadKDString("评估对象-{0}（{1}）：已不在评估中，不可添加评估人",
                                "AddEvalCrossDialogPlugin_1", "opmc-epa-formplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
            }
        }
        // fail first counts rows rejected locally, e.g. 5 rows with 3 DTOs gives 2; each
        // unsuccessful result below adds one more, so one service failure makes it 3.
        fail = cols.size() - addList.size();
        // 批量添加评估人
        List<AssignHandlerVO> resultList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.addEvalPersonCross(addList);
        for (AssignHandlerVO vo : resultList) {
            if (!vo.isSucess()) {
                String str = StringUtils.isNotBlank(message) ? "\n" + vo.getErrorMessage() : vo.getErrorMessage();
                message.append(str);
                fail++;
            }
        }
        // The summary is shown only when something failed; with 5 rows and fail 3 the title
        // reports 5 total, 2 succeeded, 3 failed. A full success closes silently.
        if (fail > 0) {
            String title = ResManager.loadKDString("共{0}条单据：添加评估人成功{1}条，失败{2}条",
                    "AddEvalCrossDialogPlugin_3", "opmc-epa-formplugin", cols.size(), cols.size() - fail, fail);
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
        }
        // A non-null result requires at least one success, so a run where every row failed returns
        // null.
        return cols.size() - fail > 0 ? "true" : null;
    }

    /**
     * 加载分录数据
     */
    private void addEntryList() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The entry is cleared and refilled between beginInit and endInit, and the grid is then
        // refreshed explicitly with updateView so the rebuilt rows appear.
        model.beginInit();
        // 先删除原始数据，再添加
        TableValueSetter setter = new TableValueSetter();
        // The setter is filled before the old rows are deleted; its addField order fixes the
        // column order expected by addRow.
        dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 回填添加评估人分录数据
     *
     * @param setter
     */
    private void dealWithSetter(TableValueSetter setter) {
        setter.addField("flowrurole");
        setter.addField("actobj");
        setter.addField("indicator");
        // The dialog must be opened from a list view, since the parent is cast to IListView to
        // read its selected primary keys.
        IListView parentView = (IListView) this.getView().getParentView();
        Object[] primaryIds = parentView.getSelectedRows().getPrimaryKeyValues();
        Collection<DynamicObject> indicatorTaskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getIndicatorTask(primaryIds);
        // Indicator ids are collected into a set so each indicator is queried once; every task
        // must then find its indicator in the returned map.
        Set<Long> indicatorId = indicatorTaskDys.stream().map(indicatorTask ->
                indicatorTask.getLong("indicator")).collect(Collectors.toSet());
        Map<Long, DynamicObject> indicatorInfoMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .queryActObjByIndicatorId(indicatorId);
        List<AddEvalCrossVo> addEvalCrossVos = new ArrayList<>(indicatorTaskDys.size());
        for (DynamicObject indicatorTaskDy : indicatorTaskDys) {
            DynamicObject indicatorInfo = indicatorInfoMap.get(indicatorTaskDy.getLong("indicator"));
            // Each row links the task's flow role, the evaluation object of the indicator, and the
            // indicator record's own id as the cross indicator.
            AddEvalCrossVo addEvalCrossVo =
                    new AddEvalCrossVo(indicatorTaskDy.getLong("rutask.flowrurole.id"),
                            indicatorInfo.getLong("actevalobj.id"), indicatorInfo.getLong("id"));
            addEvalCrossVos.add(addEvalCrossVo);
        }
        // Sorting by evaluation object puts all rows of one object next to each other; List.sort
        // is stable, so tasks of the same object keep their query order.
        addEvalCrossVos.sort(Comparator.comparing(AddEvalCrossVo::getActEvalObj));
        for (AddEvalCrossVo vo : addEvalCrossVos) {
            setter.addRow(vo.getFlowRuRole(), vo.getActEvalObj(), vo.getCrossIndicator());
        }
    }

    /**
     * f7选择后
     *
     * @param evt
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // 获得F7选择field
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // With no selection the current row is used, so the picked evaluators always land on
            // at least one row.
            if (ObjectUtils.isEmpty(rows)) {
                rows = new int[]{this.getModel().getEntryCurrentRowIndex("entryentity")};
            }
            DynamicObjectCollection depemps = (DynamicObjectCollection) this.getModel().getValue("depempf7");
            // More than 100 picked persons is rejected; only the first target row's evaluators are
            // cleared before returning.
            if (depemps.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "评估人最多只能设置100个（含），请重新选择。", "AddEvalCrossDialogPlugin_4",
                        "opmc-epa-formplugin"));
                this.getModel().setValue("evaluaties", null, rows[0]);
                return;
            }
            List<Long> depempIds = depemps.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            // 根据人员id获取用户id集合
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
            // Any result with code "-1" aborts with that result's message and clears evaluaties on
            // the current row.
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("evaluaties", null);
                    return;
                }
            }
            // Also aborts when no user ids were found or the number of validation results differs
            // from the number of users, e.g. 3 users but 2 results.
            if (!CollectionUtils.isNotEmpty(userIds) || userIds.size() != flowCommonResultBos.size()) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。",
                                "AddEvalCrossDialogPlugin_5", "opmc-epa-formplugin"));
                return;
            }
            // The existing collection is only used for its item type, so new entries match the
            // evaluaties field structure.
            DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue("evaluaties", rows[0]);
            DynamicObjectCollection handerCols = new DynamicObjectCollection();
            userIds.forEach(eval -> {
                DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                // Each user is loaded one by one from bos_user so the entry carries both the
                // object and its id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                hander.set("fbasedataid", dynamicObject);
                hander.set("fbasedataid_id", eval);
                handerCols.add(hander);
            });
            // The same collection replaces the previous evaluators on every selected row.
            for (int index : rows) {
                this.getModel().setValue("evaluaties", handerCols, index);
            }
        }
    }

    /**
     * f7选择前
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("evaluaties".equals(fieldKey)) {
            // 取消评估人F7，改为打开人员选择
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // The custom parameter showeffect is set to "0" on the picker form each time it opens.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }


}
