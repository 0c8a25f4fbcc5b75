/*
 * Intercepts the list's "setresperson" operation. Unless the operation carries systeminvoke=true,
 * it cancels the operation and instead opens the parent view's "respersonf7" selector. The
 * selector is cleared first and has ProcessExecuteEditPlugin registered as its before-select
 * listener.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.process.ProcessExecuteEditPlugin;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

/**
 * @desc: 批量增加责任人
 */
public class AddRespersonList extends HRDataBaseList {
    private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY =ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final String ADDEVALOBJ = "addevalobj";
    private static final String CHANGE_GROUP = "changegroup";
    private static final String CHANGE_GROUP_CONFIRM = "CHANGE_GROUP_CONFIRM";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only "setresperson" is intercepted; every other operation key passes through after the
        // base class handling.
        switch (operateKey) {
            case "setresperson":
                // The option defaults to "false", so a run without it is always intercepted; only
                // a run flagged systeminvoke="true" goes on to execute.
                String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                IFormView parentView = getView().getParentView();
                if (!HRStringUtils.equals(systemInvoke, "true")) {
                    // Cancelling stops the operation in this request; the person choice is made in
                    // the parent's F7 instead.
                    args.setCancel(true);
                    BasedataEdit resPersonF7 = parentView.getControl("respersonf7");
                    // Clearing the field first makes the selector open without the previous
                    // selection.
                    parentView.getModel().setValue("respersonf7",null);
                    // ProcessExecuteEditPlugin receives the F7's before-select event.
                    resPersonF7.addBeforeF7SelectListener(new ProcessExecuteEditPlugin());
                    resPersonF7.click();
                    // The value change and click happen on the parent view, so its queued actions
                    // are sent to the client with this list's response.
                    getView().sendFormAction(parentView);
                }
                break;
        }
    }

    /**
     * 获取选中行
     */
    private DynamicObject[] getEvaluationObjects(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 给人员对象添加责任人
     */
    private void setResponsePerson(){
        IFormView parentView = getView().getParentView();
        //需返回的元数据
        IListView view = (IListView)this.getView();
        //选中行数据信息获取
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        //选中数据id集合
        List<Long> idList = new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            idList.add((Long) primaryKeyValue);
        }
        DynamicObjectCollection personF7 = (DynamicObjectCollection)parentView.getModel().getValue("respersonf7");
        DynamicObject[] assessObjects = ASSESS_OBJECT.queryListByIds(idList);
        for (DynamicObject assessObject : assessObjects) {
            DynamicObjectCollection personColl = getResPersonColl(personF7, assessObject);
            assessObject.set("resperson",personColl);
        }
        ASSESS_OBJECT.save(assessObjects);
        view.invokeOperation("refresh");
        parentView.sendFormAction(view);
    }


    /**
     * 人员对象构建责任人信息
     */
    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject assessObject) {
        DynamicObjectCollection  personColl = assessObject.getDynamicObjectCollection("resperson");
        //先清空所有数据
        personColl.clear();
        for (DynamicObject person : personF7) {
            DynamicObject newCurrency = new DynamicObject(personColl.getDynamicObjectType());
            newCurrency.set("fbasedataid",person.get("fbasedataid"));
            personColl.add(newCurrency);
        }
        return personColl;
    }

    private void refreshPageList() {
        getView().invokeOperation("refresh");
        getView().sendFormAction(getView());
    }

    private Map<String,Object> getReturnMap(Object returnData){
        if(returnData == null){
            return null;
        }else if(returnData instanceof Map){
            return (Map<String,Object>)returnData;
        }else{
            return null;
        }
    }
}
