/*
 * Backs the single-object indicator-assignment form. After binding it shows the activity card for
 * the bound activity and opens the "epa_evalobjpersoncard" page inside the "personinfoflex"
 * container. Before each save it sets "indicatortype" to "20", and after the save it asks for the
 * operation result message to be shown.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

public class EvaluationObjectSingleAssignEdit extends HRDataBaseEdit {
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The activity id comes from the dotted path on this form's data entity, so the activity
        // must be bound before this runs.
        AssignIndicatorPageUtils.showActivityCardInfo(this.getView(), this.getModel().getDataEntity().getLong("activity.id"));
        showPersonCardView();
    }
    
    private void showPersonCardView() {
    	// The person-card page gets no custom parameters. Its plugin reads this form's data
    	// through the parent view.
    	FormShowParameter showParameter = new FormShowParameter();
    	showParameter.setFormId("epa_evalobjpersoncard");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("personinfoflex");
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        if (HRStringUtils.equals(operateKey, "save")){
            // The value is written into the model before the save runs, so it is saved with the
            // rest of the data.
            getModel().setValue("indicatortype", "20");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only "save" changes how the result is reported; other operations keep the base
        // behaviour.
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "save")){
        	// 保存后显示操作结果提示
        	afterDoOperationEventArgs.getOperationResult().setShowMessage(true);
        }
    }
    

}
