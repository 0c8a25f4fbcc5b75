// Stand-in for the host platform's event in which list plugins add the filters of the rows a list shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
