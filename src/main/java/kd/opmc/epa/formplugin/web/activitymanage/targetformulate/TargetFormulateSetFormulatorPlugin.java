/*
 * Lets the user pick several handlers or one formulator for the selected roles, then returns the
 * chosen platform user ids and role ids to the parent view. Clicking the visible handlers or
 * formulator field opens an employee picker (mdepempf7 or depempf7) instead of the field's own
 * lookup. The picked employees are mapped to platform user ids and validated by the application
 * service, and the results are written back as bos_user values. The page-cache entry "allHandler"
 * holds the current user ids serialized to Base64. It is written while binding and whenever the
 * handlers or formulator field changes, and is read when a successful "confirm" returns the data.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * Registered as both listeners so one beforeF7Select and one afterF7Select method can branch on
 * the field key for every picker on the form.
 */
public class TargetFormulateSetFormulatorPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Custom-parameter key whose value is copied into the "count" field during binding.
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";
    /**
     * Shared static service instances; terminology lookups adapt each shown message before
     * display.
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The handlers and formulator fields get only a before-listener, because their lookups are
        // cancelled and redirected; the employee pickers also need an after-listener to convert
        // the picked employees into users.
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        BasedataEdit mDepempF7 = this.getView().getControl("mdepempf7");
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        mDepempF7.addAfterF7SelectListener(this);
        mDepempF7.addBeforeF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 操作标识：新增/变更制定人
        Object operateKey = formShowParameter.getCustomParam("operateKey");

        // This reads the parent view's own parent form id, so the branch depends on which form
        // opened the parent, not on the parent itself.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        if ("epa_formulateprocess".equals(parentFormId)) {
            // Under that form only one field stays visible: "addhandler" hides formulator and
            // leaves handlers, and any other operate key hides handlers and leaves formulator.
            this.getView().setVisible(false, HRStringUtils.equals((String)operateKey, "addhandler") ? "formulator" : "handlers");
            if (HRStringUtils.equals((String)operateKey, "addhandler")) {
                Label tips = this.getView().getControl("tips");
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                        .getCusTerminology(ResManager.loadKDString("新增制定人是以角色为维度，新增角色下的制定人。", "TargetFormulateSetFormulatorPlugin_4", "opmc-epa-formplugin"));
                tips.setText(msg);
            }
            String addLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("选择新增的制定人 ", "TargetFormulateSetFormulatorPlugin_2", "opmc-epa-formplugin"));
            String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("请选择修改后的制定人 ", "TargetFormulateSetFormulatorPlugin_3", "opmc-epa-formplugin"));
            Label labelap = this.getView().getControl("labelap");
            labelap.setText(HRStringUtils.equals((String)operateKey, "addhandler") ? addLabel : adjustLabel);
        } else {
            Label tips = this.getView().getControl("tips");
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                    .getCusTerminology(ResManager.loadKDString("设置制定人后，角色将使用新的制定人。", "TargetFormulateSetFormulatorPlugin_9", "opmc-epa-formplugin"));
            tips.setText(msg);
            // Outside that form the formulator field is always hidden, so only handlers can be
            // edited.
            this.getView().setVisible(false, "formulator");
        }
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // ROW_DATA is serialized to JSON and parsed back so that any list-like value becomes a
        // List<Long> of role ids.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);
        // Existing handlers are prefilled only when exactly one role is selected; with two or more
        // roles the field starts empty and "allHandler" is not written until the field changes.
        if (formulateRoleIds.size() == 1) {
            List<DynamicObject> formulateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(formulateRoleIds.get(0));
            if (CollectionUtils.isNotEmpty(formulateList)) {
                // The handlers collection supplies the row type, so the new rows fit the field
                // that is set below.
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    // Both the referenced object and its id column are set, so the multi-basedata
                    // row is complete without a reload.
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                this.getModel().setValue("handlers", handerCols);

                // 缓存所有处理人id集合
                List<Long> allHandler = formulateList.stream().map(handler -> (Long)handler.getPkValue()).collect(Collectors.toList());
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }
        this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection)this.getModel().getValue("handlers");
            // The limit includes 100: 100 handlers pass, while 101 cancel the confirm and show the
            // error. An empty or null value is not blocked here.
            if (mulBasedata != null && mulBasedata.size() > 100) {
                this.getView().showErrorNotification(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                        .getCusTerminology(ResManager.loadKDString("制定人最多只能设置100个（含），请重试选择。", "TargetFormulateSetFormulatorPlugin_5", "opmc-epa-formplugin")));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            // Only the first entry of the change set is read, which is enough for the single field
            // change handled here.
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection)changedArgs.getChangeSet()[0].getNewValue();
            // Each row's referenced user id is read through the "fbasedataid.id" path, so the
            // cache always mirrors the field's current contents.
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        } else if (HRStringUtils.equals("formulator", fieldKey)) {
            DynamicObject handler = (DynamicObject)changedArgs.getChangeSet()[0].getNewValue();
            // Clearing formulator leaves the cache holding no formulator id.
            if (ObjectUtils.isEmpty(handler)) {
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.emptyList()));
                return;
            }
            // A set formulator replaces the cache with a one-element list, so the parent receives
            // the same list shape in both modes.
            long handlerId = handler.getLong("id");
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        // The data goes back only after a successful confirm; a confirm cancelled by the 100 limit
        // never reaches this point.
        if ("confirm".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {

            // 所选的角色id
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
            // The role ids are parsed from the parameter's string form, which expects a JSON array
            // text such as "[11,12]".
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);

            Map<String, Object> returnData = new HashMap<>(16);
            String allHandler = this.getView().getPageCache().get("allHandler");
            // The value returned is the cached id list, not a fresh read of the fields.
            returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
            returnData.put("selectIds", selectIds);
            this.getView().returnDataToParent(returnData);
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        // 当选中是处理人员时,根据员工id集合查询平台对应的用户id集合
        if ("mdepempf7".equals(fieldKey)) {
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("mdepempf7");
            // More than 100 picked employees clear the handlers field, and the picker's own
            // selection stays in place.
            if (depemps.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("处理人最多只能设置100个（含），请重新选择。", "SetInterviewerEditPlugin_0", "opmc-epa-formplugin"));
                this.getModel().setValue("handlers", null);
            } else {
                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Employee ids are turned into platform user ids first, and the validation below
                // runs on the users rather than the employees.
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // A result code of "-1" marks an invalid user; the first one found shows its
                    // message, clears the handlers and stops.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("handlers", null);
                        return;
                    }
                }
                // Every user must have its own result. For example, 3 user ids with 3 results fill
                // the field, but 3 ids with only 2 results go to the error branch, as does an
                // empty user list.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded with its own single-record query, so the number of
                        // loads equals the number of picked users.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });
                    this.getModel().setValue("handlers", handerCols);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "SetInterviewerEditPlugin_1", "opmc-epa-formplugin"));
                    this.getModel().setValue("handlers", null);
                }
            }
        } else if ("depempf7".equals(fieldKey)) {
            // 当选中是处理人员时,根据员工id查询平台对应的用户id
            DynamicObject depemps = this.getModel().getDataEntity().getDynamicObject("depempf7");
            // The single picker holds one employee, and its id is wrapped in a one-element list to
            // reuse the batch lookup.
            long fbasedataid = depemps.getLong("id");
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(Collections.singletonList(fbasedataid));
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("formulator", null);
                    return;
                }
            }
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                // Only the first mapped user becomes the formulator, even if the employee maps to
                // more than one user.
                DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
                this.getModel().setValue("formulator", bosUser);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "InterviewAdjHandlerPlugin_1", "opmc-epa-formplugin"));
                this.getModel().setValue("formulator", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("handlers".equals(fieldKey)) {
            // Cancelling stops the field's own lookup from opening; the employee picker opened
            // below becomes the only way to pick.
            evt.setCancel(true);
            // Clearing the picker first means afterF7Select sees only the new choice and not an
            // earlier one.
            this.getModel().setValue("mdepempf7", null);
            BasedataEdit control = this.getView().getControl("mdepempf7");
            // Clicking the picker control opens it programmatically, and afterF7Select then writes
            // the converted users back into handlers.
            control.click();
        } else if ("formulator".equals(fieldKey)) {
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey) || "mdepempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Both employee pickers receive "showeffect" set to "0" as a custom parameter before
            // they open.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
