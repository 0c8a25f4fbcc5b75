/*
 * Backs a dialog that picks cooperators ("handlers") for one or more target-formulation role
 * records whose ids arrive in the ROW_DATA custom parameter. Before binding, it sets the tip and
 * label texts from the parent view's parent form id and the operateKey, hides the formulator
 * field, and, when exactly one role id is given, loads that role's current evaluators into the
 * handlers field. The chosen ids are kept as a Base64-serialized list in the page cache under
 * "allHandler". That list is written on load and on each field change, then read back after a
 * successful confirm and returned to the parent with the role ids. More than 100 handlers is
 * rejected both in the F7 lookup and on confirm.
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

/**
 * The page cache entry "allHandler" is the only state shared between beforeBindData,
 * propertyChanged and afterDoOperation, so each path that changes the selection must rewrite it.
 */
public class TargetFormulateSetCooperatorPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener {
    /**
     * 获取选中的数据
     */
    private final static String SELECTED_ROW = "SELECTED_ROW";
    /**
     * 自定义术语服务类
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    /**
     * Used only to read the existing evaluators of a single role so they can be shown as the
     * starting selection.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        // Both lookups report to afterF7Select, which reopens the handlers lookup whichever field
        // triggered it.
        handlerEdit.addAfterF7SelectListener(this);
        formulatorEdit.addAfterF7SelectListener(this);
    }

    /**
     * 获取设置的协办人！！
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // The branch depends on the parent view's own parent form id, not on this view's direct
        // parent.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        if ("epa_formulateprocess".equals(parentFormId)) {
            this.getView().setVisible(false, "formulator");
            // Only the "setcooperator" operation gets a tip text here; for other keys the tips
            // label keeps its designed text.
            if (HRStringUtils.equals((String) operateKey, "setcooperator")) {
                Label tips = this.getView().getControl("tips");
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置协办人后，角色将使用新的协办人。", "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin", new Object[0]));
                tips.setText(msg);
            }

            String addLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("选择设置的协办人 ", "TargetFormulateSetCooperatorPlugin_1", "opmc-epa-formplugin", new Object[0]));
            String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("请选择修改后的协办人 ", "TargetFormulateSetCooperatorPlugin_2", "opmc-epa-formplugin", new Object[0]));
            Label labelap = this.getView().getControl("labelap");
            // Any operateKey other than "setcooperator" gets the wording for changing existing
            // cooperators.
            labelap.setText(HRStringUtils.equals((String) operateKey, "setcooperator") ? addLabel : adjustLabel);
        } else {
            // Outside the formulate-process flow the tip is always set, whatever the operateKey.
            Label tips = this.getView().getControl("tips");
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置协办人后，角色将使用新的协办人。", "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin", new Object[0]));
            tips.setText(msg);
            this.getView().setVisible(false, "formulator");
        }

        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // ROW_DATA is serialized to JSON and parsed back so it becomes a List of Long whatever its
        // runtime form. For example, [101, 102] yields two ids, so the preload below is skipped.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);
        // With several roles the handlers field starts empty and the cache is not seeded here.
        if (formulateRoleIds.size() == 1){
            //获取现有协办人并回显
            List<DynamicObject> formulateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(formulateRoleIds.get(0));
            if (CollectionUtils.isNotEmpty(formulateList)) {
                DynamicObjectCollection cols = getModel().getDataEntity().getDynamicObjectCollection("handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    // Each row is built from the field's own row type, with fbasedataid holding
                    // the evaluator object and fbasedataid_id its primary key, as a multi-basedata
                    // row expects.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                getModel().setValue("handlers", handerCols);
                // The cache is seeded here so that a confirm without any edit still returns the
                // preloaded ids.
                List<Long> allHandler = formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }

        // The "count" field shows the SELECTED_ROW parameter passed by the opener.
        getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) getModel().getValue("handlers");
            // The limit is inclusive: 100 handlers pass, and 101 cancels the confirm, so
            // afterDoOperation sees no success and returns nothing.
            if (mulBasedata != null && mulBasedata.size() > 100) {
                this.getView().showErrorNotification(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("协办人最多只能设置100个（含），请重试选择。", "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin", new Object[0])));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        final String fieldKey = changedArgs.getProperty().getName();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            // The new value is the whole collection, so the cached list is replaced in full and
            // removed handlers drop out of it.
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        } else if (HRStringUtils.equals("formulator", fieldKey)) {
            // The formulator is a single basedata value, and choosing it overwrites any handler
            // list already in the cache.
            DynamicObject handler = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            // Clearing the formulator leaves the cache holding no id.
            if (ObjectUtils.isEmpty(handler)) {
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.emptyList()));
                return;
            }
            long handlerId = handler.getLong("id");
            // The cache then holds a one-element list, which keeps the same List of Long shape
            // that afterDoOperation returns.
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
            // ROW_DATA is parsed from its toString form here, while beforeBindData uses a JSON
            // round trip.
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
            Map<String, Object> returnData = new HashMap<>(16);
            String allHandler = this.getView().getPageCache().get("allHandler");
            // "handlers" goes back to the parent as the deserialized list of ids, not as basedata
            // objects, and "selectIds" holds the role ids it applies to.
            returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
            returnData.put("selectIds", selectIds);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * F7选值后事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // The size is the number of rows picked in the lookup list. For example, 101 rows shows
        // the error and reopens the picker, while 100 passes.
        int size = listSelectedRowCollection.size();
        if (size > 100) {
            this.getView().showErrorNotification(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("协办人最多只能设置100个（含），请重试选择。", "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin", new Object[0])));
            //重新打开基础资料界面
            BasedataEdit basedataEdit = this.getControl("handlers");
            // Clicking the control programmatically opens the handlers lookup again so the user
            // can pick a smaller set.
            basedataEdit.click();
        }
    }


}
