// Stand-in for the host platform's event in which a filter column of a list gets its filter.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues = new HashMap<>();

    public FilterColumnSetFilterEvent(Object source) {
        super(source);
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.getOrDefault(fieldName, new ArrayList<>());
    }
}
