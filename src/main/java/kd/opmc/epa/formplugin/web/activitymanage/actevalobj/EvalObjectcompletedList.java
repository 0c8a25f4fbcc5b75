/*
 * Restricts the ended tab to evaluation objects whose assessstaus equals the completed status and
 * whose activity matches the id in the "activity" custom parameter. This filter is added on top of
 * the base list's own filters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

/**
 * @describe:已结束
 */
public class EvalObjectcompletedList extends EvalObjBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        List<QFilter> qFilters = evt.getQFilters();
        QFilter qFilter = new QFilter("assessstaus", QCP.equals, AssessStausEnum.COMPLETED.getStatus());
        qFilter.and(new QFilter("activity", QCP.equals, activityId));
        qFilters.add(qFilter);
    }
}
