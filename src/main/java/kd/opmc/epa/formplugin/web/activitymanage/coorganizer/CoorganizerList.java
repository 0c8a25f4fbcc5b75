/*
 * Restricts a coorganizer list to one activity and keeps its parent form in step. setFilter reads
 * the "activity" custom parameter, filters rows on it, and caches the id as text under
 * "activity.id" for edit forms opened from this list. After a refresh or delete, the parent view
 * is refreshed and its form action is sent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class CoorganizerList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // A missing or non-Long parameter leaves 0, so the filter then matches only rows whose
        // activity is 0.
        Long activityId = 0L;
        if(activityIdObj instanceof Long){
            activityId = (Long)activityIdObj;
        }
        List<QFilter> qFilters = e.getQFilters();
        QFilter qFilter = new QFilter("activity", "=", activityId);
        qFilters.add(qFilter);
        this.getPageCache().put("activity.id",activityId.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Both keys fall through to the same parent refresh, and any other key does nothing.
            case "refresh":
            case "delete":
                refreshCount();
                break;
            default:
        }
    }
    private void refreshCount() {
        IFormView parentView = this.getView().getParentView();
        if(!ObjectUtils.isEmpty(parentView)){
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
}
