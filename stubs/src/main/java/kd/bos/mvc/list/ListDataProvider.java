// Stand-in for the host platform's provider of a list's rows (plugins may supply their own): the store rows of the list's entity that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ListDataProvider {
    private String entityName;
    private Map<String, String> aliases = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();

    /**
     * Stand-in member: what the list asks for: the rows of this entity (each also carrying alias -> the value of
     * the field it names, for a query list over joined entities) that pass these filters.
     */
    public void setQuery(String entityName, Map<String, String> aliases, List<QFilter> qFilters) {
        this.entityName = entityName;
        this.aliases = aliases;
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The rows of the entity (with their aliases) that pass getQFilters(), from start, at most limit. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> filters = getQFilters();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : MemoryStore.get().all(entityName)) {
            aliases.forEach((alias, field) -> row.set(alias, row.get(field)));
            if (filters.stream().allMatch(f -> f == null || f.test(row))) {
                rows.add(row);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), (int) Math.min((long) start + limit, rows.size())));
        return page;
    }
}
