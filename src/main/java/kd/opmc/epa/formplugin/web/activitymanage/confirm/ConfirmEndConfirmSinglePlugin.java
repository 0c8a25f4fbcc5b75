/*
 * Handles the form that manually ends confirmation of one evaluation object's performance result.
 * On new data it sets the window title. Before an operation it requires the performance level
 * through the inherited input check, and the overridden validate accepts only objects whose node
 * status is terminated. After a successful confirm operation it reads score, level and reason from
 * the form, re-reads the evaluation object named by the actevalobj custom parameter, marks it
 * end-confirmed, builds a score record and passes both to ListUtils.doEndConfirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 业务场景：确认单结束确认-手工单条
 */
public class ConfirmEndConfirmSinglePlugin extends ConfirmUpdateTplBasePlugin {


    private static final Log log = LogFactory.getLog(ConfirmEndConfirmSinglePlugin.class);

    /**
     * Builds the score record that is written alongside the evaluation object when confirmation
     * ends.
     */
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    protected static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //标题显示
        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("结束确认绩效结果", "ConfirmEndConfirmSinglePlugin_0", "opmc-epa-formplugin"), "ConfirmEndConfirmSinglePlugin_0", "opmc-epa-formplugin");
        this.getView().setFormTitle(forTitle);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The localized, quoted level label is passed with the operation arguments to the
        // inherited mustInputValidate.
        String levelKey = ResManager.loadKDString("“绩效等级”", "ConfirmEndConfirmSinglePlugin_1", "opmc-epa-formplugin");
        this.mustInputValidate(args, levelKey);
    }

    /**
     * 校验,校验通过返回null
     *
     * @return 页面提示语
     */
    @Override
    protected String validate() {
        // The object is read again from the service rather than taken from the form, so the status
        // checks below see the stored node status.
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        // Outcomes by status: CONFIRMED returns the refresh message first, TERMINATE falls through
        // to null and passes, and any other status returns the terminated-only message.
        DynamicObject evalObj = evalObjs[0];
        //判断评估对象是否已结束确认
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmEndConfirmSinglePlugin_2", "opmc-epa-formplugin");
        }
        //仅支持修改状态为“已终止”的结束确认结果
        if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("仅支持修改状态为“已终止”绩效结果。", "ConfirmEndConfirmSinglePlugin_3", "opmc-epa-formplugin");
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // getOperationResult 返回操作结果,
        boolean success = args.getOperationResult().isSuccess();
        // 如果操作成功, 更新单据
        if (success) {
            // Only the confirm operation writes the end-confirmation, while any successful
            // operation clears the form's changed flag.
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                this.endConfirmHandle();
            }
            //设置单据界面数据未修改
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Runs only after a successful confirm. It reads scorefield, levelfield and reason from the
     * form, and the casts require a BigDecimal score and a String level.
     */
    private void endConfirmHandle() {
        BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
        Object reason = this.getModel().getValue("reason");
        String level = (String) this.getModel().getValue("levelfield");
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // Fetched again here instead of reusing the copy from validate, so the update applies to
        // the current stored state.
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        // updateEvalObj stamps END_CONFIRM on the object, while the score record below is tagged
        // with the CONFIRMING node id.
        DynamicObject evalObj = evaluationObjects[0];
        //更新评估对象
        ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.END_CONFIRM);
        //生成分值记录
        DynamicObject objsetScoreRecord = OBJSET_SCORERECORD_ENTITY_SERVICE.generateObjsetScoreRecord(evalObj, score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        //评估对象校验与更新
        DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
        DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
        // Single-element collections let this one-object path use the collection-based
        // ListUtils.doEndConfirm, with the object and its record both at index 0.
        evalObjCollection.add(evalObj);
        setScoreRecordCollection.add(objsetScoreRecord);
        ListUtils.doEndConfirm(this.getView(), evalObjCollection, setScoreRecordCollection);
    }

}
