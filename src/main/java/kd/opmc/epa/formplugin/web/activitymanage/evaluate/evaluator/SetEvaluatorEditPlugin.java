/*
 * Backs a popup form for choosing evaluators. Before binding, it fills the evaluaties field from
 * the caller's custom parameters. Opening the evaluaties picker is redirected to the depempf7
 * picker. The depempf7 rows picked there are mapped to user ids, checked, and written back into
 * evaluaties as bos_user rows. On confirm, an activity permission check runs first; afterwards the
 * chosen user ids are returned to the parent form and the popup closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

public class SetEvaluatorEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {
    /**
     * A single shared service instance serves every plugin instance, so it is used here only for
     * stateless lookups.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    @Override
    public void registerListener(EventObject event) {
        // Only depempf7 gets an after-select listener, because evaluaties is filled solely from
        // depempf7 selections. evaluaties gets just the before-select listener so that its own
        // picker can be intercepted.
        BasedataEdit evalF7 = (BasedataEdit) getView().getControl("evaluaties");
        BasedataEdit depempF7 = (BasedataEdit) getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Object count = getView().getFormShowParameter().getCustomParam("count");
        // The caller's count parameter is copied into the model field unchanged.
        getModel().setValue("count",count);
        // 已被设置的评估人带入
        Object customParam = getView().getFormShowParameter().getCustomParam("evaluaties");
        // The custom parameter is round-tripped through JSON to turn whatever list type the caller
        // passed into a List of Long.
        List<Long> evalIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        // Prefilling happens only when exactly one id is passed; with zero or several ids,
        // evaluaties starts empty.
        if (evalIds.size() == 1){
            List<DynamicObject> evalList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(evalIds.get(0));
            if (CollectionUtils.isNotEmpty(evalList)){
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                evalList.forEach(eval -> {
                    // Each row is built from the evaluaties collection's own row type. Both the
                    // base data object and its fbasedataid_id key are set so that the row binds
                    // correctly.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                getModel().setValue("evaluaties",handerCols);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)){
            // If the permission check fails, the confirm operation is cancelled, so no ids are
            // returned and the popup stays open.
            boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
            if (!actPerm){
                args.setCancel(true);return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)){
            DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
            // Returns one user id per evaluaties row, in row order, read from each row's
            // referenced base data.
            List<Long> evals =  cols.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            this.getView().returnDataToParent(evals);
            this.getView().close();
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt){
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)){
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("depempf7");
            // The limit is inclusive: 100 rows pass, while 101 clears evaluaties and shows a tip.
            // The depempf7 selection itself is kept.
            if (depemps.size() > 100){
                this.getView().showTipNotification(ResManager.loadKDString("评估人最多只能设置100个（含），请重新选择。", "SetEvaluatorEditPlugin_0", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("evaluaties",null);
            }else{
                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // 根据任职经历获取用户的id
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
                // 判断这些用户在平台账户是否存在有效，
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                // The first result with code "-1" shows its message, clears evaluaties and stops,
                // so later results are not examined.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())){
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties",null);
                        return;
                    }
                }
                // Each user id must have a matching validation result. For example, 3 ids with
                // only 2 results fall through to the generic error, and evaluaties keeps its
                // previous value.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()){
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded with a separate query, so cost grows with the
                        // selection size (at most 100 here).
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });
                    getModel().setValue("evaluaties",handerCols);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "SetEvaluatorEditPlugin_1", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String fieldKey = evt.getProperty().getName();
        if ("evaluaties".equals(fieldKey)){
            // Cancelling stops the evaluaties picker from opening. Clearing depempf7 and clicking
            // it then opens the depempf7 picker with no prior selection, and its result reaches
            // evaluaties through afterF7Select.
            evt.setCancel(true);
            getModel().setValue("depempf7",null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            control.click();
        }else if ("depempf7".equals(fieldKey)){
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Passes a showeffect custom parameter set to "0" to the depempf7 picker form.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
