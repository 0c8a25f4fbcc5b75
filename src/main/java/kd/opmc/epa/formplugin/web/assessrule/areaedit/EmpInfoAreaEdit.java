/*
 * Drives the employee-info area panel: it shows or hides controls using the config named by the
 * "confid" parameter, and opens the epa_empinfoconf form to view or edit that config.
 * afterBindData reads the config's entry rows and labels the matching key controls.
 * afterDoOperation opens the config form with a close callback, and closedCallBack then passes the
 * child form's non-null result straight to this panel's parent and closes the panel. Editing goes
 * through getConfId, so unless "conftype" is "confedit" the child form edits a fresh copy rather
 * than the original config.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AreaConfigConstants;

public class EmpInfoAreaEdit extends HRDataBaseEdit implements AreaConfigConstants {

    /**
     * One static service instance is shared by every instance of this class; it is used both to
     * read the config and to copy it on edit.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 视图中将操作按钮隐藏，显示小图标按钮
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }
        // The "confid" parameter must hold a Long, because the cast fails if another numeric type
        // is stored.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryEmpInfoConfigByPk(confId);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        int fieldSize = entryEntity.size();
        // Rows 0 to 2 are never labelled here; only rows from index 3 onward whose isshow is true
        // get a label. For example, with 5 rows where rows 3 and 4 are shown, key3 and key4 become
        // visible with their field names.
        if (fieldSize > 3) {
            for (int i = 3; i < entryEntity.size(); i++) {
                DynamicObject fieldInfo = entryEntity.get(i);
                if (fieldInfo.getBoolean("isshow")) {
                    // Control keys follow the row index, so the form needs a Label named key<i>
                    // for every shown row index, since getControl's result is cast to Label.
                    String keyId = "key" + i;
                    String fieldName = fieldInfo.getString("areafield.name");
                    Label keyLabel = (Label) this.getControl(keyId);
                    // The resource pattern puts a full-width colon after the field name, so a
                    // field named Grade is labelled "Grade：".
                    keyLabel.setText(ResManager.loadKDString("{0}：", "EmpInfoAreaEdit_0", "opmc-epa-formplugin",
                            new Object[]{fieldName}));
                    this.getView().setVisible(Boolean.TRUE, new String[]{keyId});
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Edit goes through getConfId, so the child form may receive the id of a newly made copy.
        if ("editarea".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_empinfoconf",
                    this.getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_empinfoconf"));
            this.getView().showForm(confShowParam);
        }
        // View opens the original confid in read-only status.
        if ("view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_empinfoconf",
                    (Long) formShowParameter.getCustomParam("confid"),
                    new CloseCallBack(this, "epa_empinfoconf"));
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }
    }

    /**
     * For "confedit" the existing config is edited in place. In every other case a copy is made on
     * each call and the copy's id is returned.
     */
    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        }
        // 需要复制获取一份新的配置
        return ASSESS_RULE_APP_SERVICE.copyEmpInfoConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
            // The child form's result is forwarded unchanged; it is not wrapped into an
            // opcode/index map as MiddleAreaParentEdit.setReturnData does. With a null return, the
            // panel stays open and the parent gets nothing.
            if ("epa_empinfoconf".equals(actionId)) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
