/*
 * Backs a dialog for adding or adjusting handlers on interview objects, either as a multi-value
 * "handlers" field or a single "formulator" user. Which field is shown and which labels appear
 * depend on whether the parent view was opened from "epa_interprocess" and on the "operateKey"
 * custom parameter. Label texts pass through the custom terminology service. Opening the
 * formulator picker is redirected to the "simdepempf7" person picker; the picked person is mapped
 * to a user, validated, and set as formulator. Confirm is checked against a 100-handler limit
 * first, and only after success are the handler ids and the "ROW_DATA" ids returned to the parent.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * 面谈设置处理人插件类
 */
public class InterviewAdjHandlerPlugin extends HRDynamicFormBasePlugin implements
        AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Key of the custom parameter whose value is copied into the "count" field.
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";
    /**
     * 自定义术语 参数服务
     */
    private final static CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    /**
     * 测评对象调整处理人服务
     */
    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // "simdepempf7" needs both listeners so it can be prepared and its result converted;
        // "handlers" and "formulator" need only the before listener for the permission check and
        // the redirect.
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        BasedataEdit depempF7 = this.getView().getControl("simdepempf7");
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // Reads which form opened the parent view, not the parent view's own form id.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        if ("epa_interprocess".equals(parentFormId)) {
            // Inside "epa_interprocess", "addhandler" hides "formulator" and leaves "handlers"
            // visible, while any other key, including none, hides "handlers" instead.
            this.getView().setVisible(false, HRStringUtils.equals((String) operateKey, "addhandler") ? "formulator" : "handlers");
            if (HRStringUtils.equals((String) operateKey, "addhandler")) {
                Label tips = this.getView().getControl("tips");
                // 新增处理人以角色为维度，新增角色下的处理人。
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("新增处理人是以角色为维度，新增角色下的处理人。", "InterviewAdjHandlerPlugin_0", "opmc-epa-formplugin"));
                tips.setText(msg);
            }
            // Both labels are built up front and the operation key picks one below.
            String addLabel = ResManager.loadKDString(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("选择新增的处理人："), "InterviewAdjHandlerPlugin_1", "opmc-epa-formplugin");
            String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("请选择修改后的处理人：", "InterviewAdjHandlerPlugin_2", "opmc-epa-formplugin"));
            Label labelap = this.getView().getControl("labelap");
            labelap.setText(HRStringUtils.equals((String) operateKey, "addhandler") ? addLabel : adjustLabel);
        } else {
            // Outside "epa_interprocess", "formulator" is always hidden and a tip explaining the
            // handler change is shown.
            Label tips = this.getView().getControl("tips");
            // 设置处理人后，角色将使用新的处理人。
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置处理人后，角色将使用新的处理人。", "InterviewAdjHandlerPlugin_3", "opmc-epa-formplugin"));
            tips.setText(msg);
            this.getView().setVisible(false, "formulator");
        }
        this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }


    /**
     * 点确定按钮时校验
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check cancels every operation on this dialog, not only "confirm".
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
            // Exactly 100 handlers are accepted; 101 cancel the operation with an error.
            if (mulBasedata != null && mulBasedata.size() > 100) {
                // 处理人最多只能设置100个（含），请重试选择。
                this.getView().showErrorNotification(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("处理人最多只能设置100个（含），请重试选择。", "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin")));
                args.setCancel(true);
            }
        }
    }

    /**
     * 点确定后返回数据到父页面
     *
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            // Data is returned only when the operation succeeded, so a confirm cancelled in
            // beforeDoOperation returns nothing.
            if (args.getOperationResult().isSuccess()) {
                DynamicObject formulator = this.getModel().getDataEntity().getDynamicObject("formulator");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                // "ROW_DATA" must render as a JSON array of numbers, since its string form is
                // parsed into Long ids.
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
                Map<String, Object> returnData = new HashMap<>(16);
                // The parent receives the formulator id under "handlers", or the chosen handlers
                // when no formulator is set.
                List<Long> handlerIds = new ArrayList<>(16);
                if (formulator != null) {
                    handlerIds.add(formulator.getLong("id"));
                } else {
                    MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
                    if (handlers != null) {
                        for (DynamicObject handler : handlers) {
                            // Rows without a basedata object are skipped rather than adding a null
                            // id.
                            DynamicObject basedata = handler.getDynamicObject("fbasedataid");
                            if (basedata != null) {
                                handlerIds.add(basedata.getLong("id"));
                            }
                        }
                    }
                }
                returnData.put("handlers", handlerIds);
                returnData.put("selectIds", selectIds);
                // The returned map always holds both keys, even when the handler list is empty.
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    /**
     * 选中处理人后触发
     *
     * @param evt AfterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        // The limit is measured on the rows chosen in the picker, while the value read below is
        // the single person now in the field.
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("simdepempf7".equals(fieldKey)) {
            DynamicObject depemp = this.getModel().getDataEntity().getDynamicObject("simdepempf7");
            //处理人最多只能选择100个（含）
            if (size > 100) {
                this.getView().showErrorNotification(ResManager.loadKDString(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("处理人最多只能设置100个（含），请重试选择。"), "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin"));
                this.getModel().setValue("formulator", null);
            } else {
                // Only this one person's id is converted to user ids.
                long fbasedataid = depemp.getLong("id");
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(Collections.singletonList(fbasedataid));
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);

                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" shows its message, clears "formulator", and
                    // ends the method.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("formulator", null);
                        return;
                    }
                }


                // One person normally gives one user id and one result, and that user becomes the
                // formulator; if no user id is found, the list is empty and the error branch
                // clears the field.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    // Only the first user id is loaded, even if the person maps to more than one.
                    DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
                    this.getModel().setValue("formulator", bosUser);
                } else {
                    // 所选处理人在平台账号存在异常，请联系系统管理员。
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "InterviewAdjHandlerPlugin_5", "opmc-epa-formplugin"));
                    this.getModel().setValue("formulator", null);
                }
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            evt.setCancel(true);
            return;
        }
        String fieldKey = evt.getProperty().getName();

        if ("formulator".equals(fieldKey)) {
            // The formulator's own picker is cancelled, the person picker is cleared and then
            // clicked, so the choice returns through afterF7Select.
            evt.setCancel(true);
            this.getModel().setValue("simdepempf7", null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("simdepempf7");
            control.click();
        } else if ("simdepempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // This also runs for the programmatic click above, so every opening of the person
            // picker carries this parameter.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }

}
