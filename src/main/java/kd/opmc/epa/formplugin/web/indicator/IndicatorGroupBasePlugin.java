/*
 * Form plugin for editing an indicator group opened from a parent page. Before any operation,
 * beforeDoOperation checks the name against the other groups in the parent view's
 * indicatorgroupentry and cancels the operation on failure. When a new group is saved with no area
 * rows, it fills indareaconfentry from the assess form of the activity given by the activityid
 * custom param. After a successful save, afterDoOperation hands the group's pk back to the parent
 * view. One static service instance does every assess form lookup and area instance creation.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

public class IndicatorGroupBasePlugin extends HRDataBaseEdit {
    /**
     * Static, so every instance of this plugin uses the same service object.
     */
    private static final IndicatorGroupApplicationService INDICATORGROUP_APPLICATION_SERVICE = new IndicatorGroupApplicationService();

    /**
     * Operation key matched in both beforeDoOperation and afterDoOperation.
     */
    protected static final String SAVE = "save";

    public void initialize(){
        super.initialize();
    }
    @Override
    public void beforeBindData(EventObject ev) {
        super.beforeBindData(ev);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // The name check runs for every operation, not only save. A failure cancels the operation
        // before any area rows are added.
        if(!this.checkName()) {
            args.setCancel(true);
            return;
        }
        // Rows are prefilled only when saving a record whose pk is still 0 and whose
        // indareaconfentry is empty. Saving an existing group, or one that already has areas,
        // leaves the entry as it is.
        if (SAVE.equals(source.getOperateKey()) && 0L == pkValue && this.getModel().getEntryEntity("indareaconfentry").isEmpty()) {
            this.addIndicatorArea();
        }

    }

    /**
     * Returns false and shows an error when the name is null, empty or only spaces. Otherwise it
     * trims the name into the model and rejects it if another group in the parent's
     * indicatorgroupentry has exactly the same name. Example: " A " becomes "A" and fails if a
     * sibling with a different pk is named "A".
     */
    private boolean checkName() {
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        String nameOri = this.getModel().getDataEntity().getString("name");
        if (HRStringUtils.isEmpty(nameOri) || nameOri.trim().isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("\u5fc5\u586b\u9879\u4e0d\u80fd\u4e3a\u7a7a\u3002", "IndicatorGroupBasePlugin_0", "opmc-epa-formplugin", new Object[0]));
            return false;
        }
        String name = nameOri.trim();
        // The value is written back only when trimming changed it.
        if (!nameOri.equals(name)) {
            this.getModel().setValue("name", name);
        }
        // 同一活动下名称重复校验
        DynamicObjectCollection indicatorGroupEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorgroupentry");
        // With no sibling rows there is nothing to clash with.
        if (indicatorGroupEntry.size() == 0) {
            return true;
        } else {
            for (DynamicObject dynamicObject : indicatorGroupEntry) {
                DynamicObject indicatorGroup = dynamicObject.getDynamicObject("indicatorgroup");
                // Rows that have no group are skipped.
                if (indicatorGroup == null) {
                    continue;
                }
                String indicatorGroupName = indicatorGroup.getString("name");
                Long pkVal = (Long)indicatorGroup.getPkValue();
                // The row for this same group is skipped, so saving again with an unchanged name
                // does not clash with itself.
                if (pkVal.equals(pkValue)) {
                    continue;
                }
                String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
                // The comparison is exact and case-sensitive. Only this group's name is trimmed;
                // sibling names are compared as stored.
                if (HRStringUtils.isNotEmpty(indicatorGroupName) && indicatorGroupName.equals(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("\u5728\u540c\u4e00\u8003\u6838\u6d3b\u52a8\u4e2d\uff0c\u5236\u5b9a{0}\u540d\u79f0\u4e0d\u80fd\u91cd\u590d\u3002", "IndicatorGroupBasePlugin_1", "opmc-epa-formplugin", new Object[]{groupName}));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Adds one indareaconfentry row for each areaconfentry row of the activity's assess form,
     * skipping the custom area. The service creates each row's area instance first. It returns
     * silently when activityid is missing or no assess form is found.
     */
    private void addIndicatorArea() {
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return;
        }
        DynamicObject assessForm = INDICATORGROUP_APPLICATION_SERVICE.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return;
        }
        DynamicObjectCollection assTableConfOfRule = assessForm.getDynamicObjectCollection("areaconfentry");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows and the activity value are written between beginInit and endInit, so these two
        // calls must stay paired.
        model.beginInit();
        // The addField order (area, areainstance, areaconf) must match the value order in each
        // addRow.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("area", new Object[0]);
        vs.addField("areainstance", new Object[0]);
        vs.addField("areaconf", new Object[0]);
        for (DynamicObject assTableConf : assTableConfOfRule) {
            DynamicObject areaReg = assTableConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                continue;
            }
            // The area instance is created here, so it exists before the group's own save runs.
            Long areaInstanceId = INDICATORGROUP_APPLICATION_SERVICE.initIndicatorArea(areaReg, assTableConf.getLong("areaconf"));
            vs.addRow(new Object[]{areaReg.getLong("id"), areaInstanceId, assTableConf.getLong("areaconf")});
        }
        model.batchCreateNewEntryRow("indareaconfentry", vs);
        this.getView().updateView("indareaconfentry");
        // activity is set from the same custom param that was used to find the assess form.
        model.setValue("activity", Long.parseLong(activityId));
        model.endInit();
    }

    /**
     * On a successful save, the group's pk is handed back to the parent view.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // A null operation result counts as a failure, and nothing is returned to the parent.
        if (SAVE.equals(key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }
}
