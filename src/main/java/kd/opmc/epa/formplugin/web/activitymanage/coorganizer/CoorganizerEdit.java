/*
 * Fills a new coorganizer record with its activity and refreshes the parent form after a save. The
 * activity id is read from the parent view's page cache under the key that
 * CoorganizerList.setFilter writes, so the parent must have cached it before a record is created.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class CoorganizerEdit extends HRDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Long.parseLong throws NumberFormatException if the key is absent or not numeric.
        String activityIdStr = this.getView().getParentView().getPageCache().get("activity.id");
        Long activityId = Long.parseLong(activityIdStr);
        this.getModel().setValue("activity",activityId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                IFormView parentView = this.getView().getParentView();
                if(!ObjectUtils.isEmpty(parentView)){
                    // Refreshing the parent and then sending its form action lets the parent show
                    // the saved row.
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
            default:
        }
    }
}
