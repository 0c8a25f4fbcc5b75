// Stand-in for the host platform's event of the search button of a list's filter panel: the filters entered.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
