/*
 * Dialog for changing the evaluator of evaluation data. The evaluaties field is never picked
 * directly: its F7 is cancelled and redirected to the depempf7 employee picker. That picker's
 * selection is mapped to platform user ids, which are checked for validity, and the first user is
 * written into evaluaties. On confirm the activity permission check may cancel the operation;
 * afterwards the chosen evaluator's primary key goes to the parent and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * 修改评估人
 *
 */
public class ModifyEvalDialogPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * 评估对象管理应用服务
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The caller passes the number of selected records in the count parameter.
        Object count = getView().getFormShowParameter().getCustomParam("count");
        getModel().setValue("count", count);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("confirm".equals(operateKey)) {
            // 校验模块开启与活动的状态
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
        if ("confirm".equals(operateKey)) {
            DynamicObject evaluator = this.getModel().getDataEntity().getDynamicObject("evaluaties");
            // Only the evaluator's primary key is returned, not the whole object.
            this.getView().returnDataToParent(evaluator.getPkValue());
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        // depempf7 gets both listeners, while evaluaties needs only the before-F7 listener because
        // its own picker is always cancelled.
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        // 注册F7控件
        depempF7.addBeforeF7SelectListener(this);
        // 注册F7控件
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            // The employee just chosen in the depempf7 picker.
            DynamicObject depemp = (DynamicObject) this.getModel().getValue("depempf7");
            // 获取雇员关联的用户id
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(Collections.singletonList(depemp.getLong("id")));
            // 批量校验用户是否有效
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            // The first result with code -1 shows its message, clears evaluaties and stops, so no
            // invalid user is kept.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("evaluaties", null);
                    return;
                }
            }
            // The first user id is accepted only when every user id got a result; for example, two
            // ids with two results sets the first, while no ids shows the account error.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                this.getModel().setValue("evaluaties", userIds.get(0));
            } else {
                // 提示用户id或雇员id错误！
                getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "ModifyEvalDialogPlugin_0", "opmc-epa-formplugin"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("evaluaties".equals(fieldKey)) {
            // Cancelling stops the evaluaties picker. Clearing depempf7 before clicking it opens
            // the employee picker with no earlier choice.
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);

            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            // 打开F7选择框
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Passes showeffect "0" to the employee picker's show parameter.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
