/*
 * Fills in and saves an assessment group form opened from an object scope. When the form is bound,
 * it reads scopeId, schemeId and an optional activityId from the show parameters and links the
 * group to them. For an unsaved record it also prefixes the scope's number onto the group number.
 * The save handler repeats that prefixing only where the prefix is still missing, and after a
 * successful save the record's primary key is handed back to the parent view.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;

public class AssessGroupEditPlugin extends HRDataBaseEdit implements ObjectScopeConstants {

    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE
            = ObjectScopeApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Object scopeId = this.getView().getFormShowParameter().getCustomParam("scopeId");
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject schemeDyn = OBJECT_SCOPE_APPLICATION_SERVICE.queryOne((Long) scopeId);
        String number = (String) getModel().getValue("number");
        // An id of 0 marks a record not yet saved. For example, scope number "S01" and default
        // number "001" give "S01001".
        if ((Long) (getModel().getValue("id")) == 0L) {
            getModel().setValue("number", (schemeDyn.getString("number") + number));
        }
        getModel().setValue("scheme", schemeId);
        getModel().setValue("objectscope", scopeId);

        Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
        if (!ObjectUtils.isEmpty(activityId)) {
            this.getModel().setValue("activity", activityId);
            this.getModel().setValue("isactivity", true);
        }

        // Clears the changed flag so the values set by code above are not treated as unsaved user
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // At save time the scope number is prepended for records that are still unsaved (id 0)
        // and whose number does not already start with it.
        if (HRStringUtils.equals("save", operate.getOperateKey())) {
            Object scopeId = this.getView().getFormShowParameter().getCustomParam("scopeId");
            DynamicObject schemeDyn = OBJECT_SCOPE_APPLICATION_SERVICE.queryOne((Long) scopeId);
            String number = (String) getModel().getValue("number");
            // The startsWith test stops a second prefix on a number already filled in by
            // afterBindData, so "S01001" stays as it is, while a retyped "002" becomes "S01002".
            if ((Long) (getModel().getValue("id")) == 0L
                    && (number == null || !number.startsWith(schemeDyn.getString("number")))) {
                getModel().setValue("number", (schemeDyn.getString("number") + number));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("save".equals(key)) {
            // Hands the saved record's primary key back to the parent view.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
            Boolean isActivity = (Boolean) this.getModel().getValue("isactivity");
            OperationResult operationResult = args.getOperationResult();
            // When the form was opened for an activity, a successful save shows no message.
            if (isActivity && operationResult.isSuccess()) {
                args.getOperationResult().setShowMessage(false);
            }
        }
    }
}
