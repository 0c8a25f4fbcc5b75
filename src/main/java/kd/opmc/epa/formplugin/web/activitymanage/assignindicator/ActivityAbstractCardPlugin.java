/*
 * Fills the activity summary card's labels once data is bound, using the activity id passed to the
 * form as a custom parameter. It loads one activity record through the shared application service.
 * It then writes the activity name, the assessment type's display text, the period name, the
 * joined group names and the target model's display text into labels.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @Description 活动摘要
 */
public class ActivityAbstractCardPlugin extends HRDynamicFormBasePlugin {

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cast fails with ClassCastException if the parameter is not a Long; a null or zero id
        // leaves every label untouched.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityId");
        if(activityId == null || activityId == 0L){
            return;
        }
        DynamicObject activity = APP_SERVICE.queryActivityAbstractInfo(activityId);
        Label labelActivity = this.getView().getControl("label_activity");
        labelActivity.setText(activity.getString("name"));
        Label labelAssessType = this.getView().getControl("label_assesstype");
        // The stored combo value from the activity's scheme is turned into its display text
        // through the assesstype field metadata of epa_scheme.
        labelAssessType.setText(EntityMetaDataUtils.getEntityComboFieldItemName("epa_scheme","assesstype",activity.getString("scheme.assesstype")));
        Label labelPeriodName = this.getView().getControl("label_periodname");
        labelPeriodName.setText(activity.getString("periodname"));
        DynamicObjectCollection assGroupEntry = activity.getDynamicObjectCollection("assgroupentry");
        // Each group entry row gives one name; for groups A and B the label shows "A，B", joined
        // with the full-width comma below.
        String[] assGroupArray = assGroupEntry.stream().map(assGroup -> assGroup.getString("assgroup.name")).toArray(String[]::new);
        Label labelAssGroup = this.getView().getControl("label_assgroup");
        labelAssGroup.setText(StringUtils.join(assGroupArray,"，"));
        Label labelTargetModel = this.getView().getControl("label_targetmodel");
        // The target model value is read through the activity's assessment form and shown as its
        // display text from epa_assessform.
        labelTargetModel.setText(EntityMetaDataUtils.getEntityComboFieldItemName("epa_assessform","targetmodel",activity.getString("assessform.targetmodel")));
    }
}
