// Stand-in for the host platform's event that a list's filter panel is set up: its filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public void addFilterColumn(FilterColumn column) {
        (column instanceof SchemeFilterColumn ? schemeFilterColumns : commonFilterColumns).add(column);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
