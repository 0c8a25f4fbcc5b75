/*
 * Editing form for one attach-area indicator opened during indicator assignment, built on
 * AttachAreaIndicatorEdit. On save, beforeDoOperation first blocks the save when the evaluation
 * object is already in target formulation and no workflow task is attached. It then copies the
 * task and node ids from the show parameters into the model and records the node's order index.
 * After a successful save, afterDoOperation saves the grandparent view and returns the saved
 * primary key to the parent. afterBindData loads the attach configuration named by confid to build
 * the form title, and it locks keyactname when the form is opened from the formulation page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activity.AttachAreaIndicatorEdit;

public class AssignIndicatorAttachAreaIndicatorEdit extends AttachAreaIndicatorEdit {

    /**
     * Supplies the attach configuration that afterBindData reads to build the form title.
     */
    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
    /**
     * Used both to look up the evaluation object's node status and to map a node id to its order
     * index.
     */
    private final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        if (HRStringUtils.equals("save", operateKey) ) {
            checkObjStatus(args);
            // 设置流程参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The raw custom parameters are stored as they are, so flowrutask receives whatever
            // object taskId holds, including null when no workflow task was passed.
            this.getModel().setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
            this.getModel().setValue("flowrunode", formShowParameter.getCustomParam("currentNodeId"));

            // With these defaults of 0, a missing currentNodeId makes the index check below skip
            // setting addnodeindex.
            Long nodeId = 0L;
            Integer index = 0 ;
            // currentNodeId is read as a String here. For example, "3" parses to 3L, which the
            // domain service maps to the node's order index.
            String currentNodeIdStr = (String) formShowParameter.getCustomParam("currentNodeId");
            if (!HRStringUtils.isEmpty(currentNodeIdStr)) {
                nodeId = Long.parseLong(currentNodeIdStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }

            // 设置节点顺序
            if (!(index==null || index==0)) {
                // Only a non-null, non-zero index is written, so any other result leaves
                // addnodeindex at its existing value.
                this.getModel().setValue("addnodeindex",index);
            }

        }
    }

    /**
     * 校验评估对象是否已经开启
     */
    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        // The status check runs only when no taskId was passed, so a form opened from a workflow
        // task skips it.
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId == null) {
            Long objId = (Long) getView().getFormShowParameter().getCustomParam("obj_id");
            // The object id is wrapped in a one-element list and only the first returned row is
            // inspected; a null or empty result lets the save proceed.
            DynamicObject[] dynamicObjects = ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                DynamicObject dynamicObject = dynamicObjects[0];
                String nodeStatus = dynamicObject.getString("nodestatus");
                // 指标制定
                if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                    // Cancelling here stops the save. The message wording depends on whether the
                    // form was opened to add (ADDNEW) or to edit.
                    args.setCancel(true);
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                        getView().showErrorNotification(ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可添加指标", "AssignIndicatorAttachAreaIndicatorEdit_0", "opmc-epa-formplugin"));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可编辑指标", "AssignIndicatorAttachAreaIndicatorEdit_1", "opmc-epa-formplugin"));
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            // Runs only after a successful save. It first triggers save on the grandparent view, then hands
            // the saved primary key back to the direct parent, so the form must be opened two
            // levels deep.
            getView().getParentView().getParentView().invokeOperation("save");
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // confid must be a Long in the show parameters, and the configuration loaded with it
        // supplies the area name used in the title.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        setIndicatorTitle(conf);
        // 制定页面打开设置为只读
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // When the form is opened from epa_tobetargetformulate, only the keyactname field is
        // disabled; other fields keep their state.
        if ("epa_tobetargetformulate".equals(from)) {
            this.getView().setEnable(false, "keyactname");
        }
    }

    /**
     * 设置指标标题
     */
    private void setIndicatorTitle(DynamicObject conf) {
        String cusName = conf.getString("areacustname");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The edit title is the default. ADDNEW and VIEW statuses replace it, so any other status
        // also gets the edit wording. Each variant puts the configuration's areacustname into {0}.
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_2", "opmc-epa-formplugin", cusName);
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_3", "opmc-epa-formplugin", cusName);
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_4", "opmc-epa-formplugin", cusName);
        }
        getView().setFormTitle(new LocaleString(title));
    }



}
