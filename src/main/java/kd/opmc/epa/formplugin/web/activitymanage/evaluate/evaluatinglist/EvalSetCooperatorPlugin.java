/*
 * Drives a dialog for choosing the cooperators (the handlers field) of selected tasks and returns
 * them to the opening page. Before binding, it sets the hint labels and, when exactly one row id
 * arrives in ROW_DATA, preloads that row's evaluators into the multi-select handlers field. The
 * page cache key allHandler holds the Base64-serialized list of chosen handler ids. It is written
 * on preload and whenever the handlers field changes, and it is read on a successful confirm,
 * which returns the ids with the selected row ids. More than 100 handlers are refused both in the
 * picker and before confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
 * 新增协办人
 */
public class EvalSetCooperatorPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener {

    /**
     * Name of the custom parameter that carries the number of selected tasks.
     */
    private final static String SELECTED_ROW = "SELECTED_ROW";

    /**
     * 自定义术语领域服务
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * 评估对象管理应用服务
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 实时监听F7负责人的变化
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        // Registering this plugin as an after-F7 listener on handlers lets afterF7Select check the
        // size of each picker selection.
        handlerEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller's operation key decides whether the tips label receives the cooperator hint
        // below.
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        this.getView().getParentView().getFormShowParameter().getParentFormId();

        // The formulator control is hidden for every operation key.
        this.getView().setVisible(false, "formulator");

        // Only the setcooperator operation sets the tips text; for other keys the label keeps its
        // form-defined text.
        if (HRStringUtils.equals((String) operateKey, "setcooperator")) {
            Label tips = this.getView().getControl("tips");
            String msgTxt = ResManager.loadKDString("新增协办人：新增协办人是以任务为维度，新增任务下的协办人。", "EvalSetCooperatorPlugin_0", "opmc-epa-formplugin");
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(msgTxt);
            tips.setText(msg);
        }

        String adjustLabelTxt = ResManager.loadKDString(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("请选择调整后的协办人："), "EvalSetCooperatorPlugin_1", "opmc-epa-formplugin");
        String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(adjustLabelTxt);
        Label labelap = this.getView().getControl("labelap");
        labelap.setText(adjustLabel);

        // 获取前端传递的选中行id
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // Serializing and reparsing through JSON turns whatever collection the parent passed into
        // a List of Long, for example [101, 102] becomes two ids.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData),
                Long.class);

        // Preloading happens only for a single selected row; with zero or several rows the
        // handlers field starts empty and nothing is cached here.
        if (formulateRoleIds.size() == 1) {
            List<DynamicObject> formulateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(formulateRoleIds.get(0));
            // 赋值制定人
            if (CollectionUtils.isNotEmpty(formulateList)) {
                // The existing collection is read only for its row type, so each new row matches
                // the multi-basedata field's structure.
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    // Each row references the evaluator object through fbasedataid and stores its
                    // key in fbasedataid_id.
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                this.getModel().setValue("handlers", handerCols);

                // The same ids are cached because afterDoOperation reads the handlers from the
                // page cache, not from the model; the cast expects Long primary keys.
                List<Long> allHandler = formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());
                getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }
        // 选中的任务数目
        this.getModel().setValue("count", formShowParameter.getCustomParam("SELECTED_ROW"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
            // A limit of 100 is inclusive: 100 handlers pass, 101 show the error and cancel the
            // confirm.
            if (mulBasedata != null && mulBasedata.size() > 100) {
                String errorNotificationTxt = ResManager.loadKDString("协办人最多只能设置100个（含），请重试选择。", "EvalSetCooperatorPlugin_2", "opmc-epa-formplugin");
                String errorNotification = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
                this.getView().showErrorNotification(errorNotification);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);

        String fieldKey = changedArgs.getProperty().getName();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            // 获取值
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            // Each row's referenced id comes from fbasedataid.id, so the cache always mirrors the
            // field's latest contents.
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        // Data is returned only after confirm succeeds; a failed or cancelled confirm leaves the
        // dialog open.
        if ("confirm".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
            // The selected row ids are parsed again from the same ROW_DATA parameter used in
            // beforeBindData.
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
            Map<String, Object> returnData = new HashMap<>(16);

            // 获取协办人Id
            String allHandler = this.getView().getPageCache().get("allHandler");
            // The parent receives a map whose handlers entry is the deserialized id list and whose
            // selectIds entry is the task ids.
            returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
            returnData.put("selectIds", selectIds);
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int size = evt.getListSelectedRowCollection().size();
        // A picker selection above 100 rows shows the error and clicks the handlers control,
        // reopening the picker so the user can choose again.
        if (size > 100) {
            String errorNotificationTxt = ResManager.loadKDString("协办人最多只能设置100个（含），请重试选择。", "EvalSetCooperatorPlugin_2", "opmc-epa-formplugin");
            String errorNotification = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
            this.getView().showErrorNotification(errorNotification);
            BasedataEdit basedataEdit = this.getControl("handlers");
            basedataEdit.click();
        }
    }
}
