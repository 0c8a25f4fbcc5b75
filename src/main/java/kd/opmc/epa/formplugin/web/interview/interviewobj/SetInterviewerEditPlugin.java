/*
 * Backs a dialog that sets handlers for one or more evaluated objects and returns them to the form
 * that opened it. When exactly one object id arrives in the "evaluaties" custom parameter, its
 * current handlers are prefilled. Opening the "evaluaties" picker is cancelled and redirected to
 * the "depempf7" person picker. After people are picked there, afterF7Select maps them to user
 * ids, validates them, and writes the matching "bos_user" rows back into "evaluaties". On
 * "confirm" the handler ids and the original object ids go back to the parent view, which is then
 * closed.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * 设置处理人插件类
 */
public class SetInterviewerEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {


    /**
     * 测评对象调整处理人服务
     */
    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // "depempf7" gets both listeners, so its picker can be prepared and its result converted;
        // "evaluaties" only needs the before listener because its own picker is never allowed to
        // open.
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the "count" custom parameter into the model unchanged, so the form can display
        // it.
        Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("evaluaties");
        // Serialising and re-parsing turns whatever the parent passed into a List<Long>; for
        // example a parameter holding [101, 102] yields two Long ids.
        List<Long> evalIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        // Prefill happens only for a single object; with two or more ids the handler field starts
        // empty.
        if (evalIds.size() == 1) {
            List<DynamicObject> evalList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(evalIds.get(0));
            if (CollectionUtils.isNotEmpty(evalList)) {


                // This collection is read only for its row type, so new rows match the multi-value
                // field's structure.
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                evalList.forEach(eval -> {

                    // Each row carries both the basedata object under "fbasedataid" and its
                    // primary key under "fbasedataid_id".
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                // Replaces the whole field value rather than appending to existing rows.
                this.getModel().setValue("evaluaties", handerCols);
            }

        }
    }

    /**
     * 选中处理人F7 事件
     *
     * @param evt AfterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Without the interview process permission the selection is left in place and nothing is
        // converted.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        // The key comes from the control that raised the event; only "depempf7" is handled.
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("depempf7");
            //处理人最多只能选择100个（含）
            if (depemps.size() > 100) {
                // 处理人最多只能设置100个（含），请重新选择
                this.getView().showTipNotification(ResManager.loadKDString("处理人最多只能设置100个（含），请重新选择。", "SetInterviewerEditPlugin_0", "opmc-epa-formplugin"));
                // The limit check clears the handler field, not the picker; 100 people pass, 101
                // trigger the tip.
                this.getModel().setValue("evaluaties", null);
            } else {
                // Person ids are taken from each picked row's "fbasedataid" object.
                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // 通过人员获取用户
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
                // The user ids found for those people are checked as a batch before any row is
                // built.
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);

                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" ends the method: its message is shown, the
                    // handler field is cleared, and later results are not examined.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties", null);
                        return;
                    }
                }


                // Rows are built only when users were found and there is one result per user id;
                // for example, 3 user ids with 3 results pass, while 3 user ids with 2 results
                // take the error branch.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded separately by id, one lookup per selected user.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });
                    this.getModel().setValue("evaluaties", handerCols);
                } else {
                    // 所选处理人在平台账号存在异常，请联系系统管理员。
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "SetInterviewerEditPlugin_1", "opmc-epa-formplugin"));
                    this.getModel().setValue("evaluaties", null);
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Without permission the confirm result is not returned and the dialog stays open.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object selectedRow = formShowParameter.getCustomParam("evaluaties");
            // The original object ids are parsed from the string form of the custom parameter, so
            // that parameter must render as a JSON array of numbers.
            List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
            // The ids returned as handlers are those of the users now in "evaluaties", not the
            // picked people.
            List<Long> evals = cols.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("handlers", evals);
            returnData.put("selectIds", selectIds);
            // Data is handed to the parent before the view closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 自定义F7点击事件处理
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Cancelling here stops any picker from opening for a user without permission, including
        // the one clicked in the next branch.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            evt.setCancel(true);
            return;
        }
        // The handler field's own picker is cancelled, the person picker is cleared so it opens
        // with no prior selection, and it is then clicked, so the choice comes back through
        // afterF7Select.
        if ("evaluaties".equals(fieldKey)) {
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            control.click();
        }else if ("depempf7".equals(fieldKey)){
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // This branch also runs when the picker is opened by the click above, so the parameter
            // is set on every opening.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
