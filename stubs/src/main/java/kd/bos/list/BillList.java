// Stand-in for the host platform's list control of a bill list: the selection of its list view (or, inside a form, its own rows and selection).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MemoryStore;

public class BillList extends Control {
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();
    private String entityName;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    /** The selected rows: the list view's, or inside a form the control's own. */
    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView list ? list.getSelectedRows() : selected;
    }

    /** Stand-in member: the entity a list control inside a form lists (the forms file's "listEntity"). */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The control shows the stored rows of its entity that pass the filter; they are recorded. */
    public void setFilterParameter(FilterParameter filterParameter) {
        List<Object> shown = new ArrayList<>();
        if (entityName != null) {
            for (DynamicObject row : MemoryStore.get().all(entityName)) {
                if (filterParameter.getFilter() == null || filterParameter.getFilter().test(row)) {
                    shown.add(row.getPkValue());
                }
            }
        }
        log("rows", shown);
    }

    /** Stand-in member: a user selects rows of a list control inside a form by pk. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject data = entityName == null ? null : MemoryStore.get().find(entityName, pk);
            if (data != null) {
                row.setName(data.getString("name"));
                row.setNumber(data.getString("number"));
            }
            selected.add(row);
        }
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) view).getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }

    /** Copies of the selected rows, in the order of the given keys. */
    public ListSelectedRowCollection sortListSelectedRowsByKeys(List<String> keys) {
        ListSelectedRowCollection sorted = new ListSelectedRowCollection();
        for (String key : keys) {
            for (ListSelectedRow row : getSelectedRows()) {
                if (key.equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    ListSelectedRow copy = new ListSelectedRow(row.getPrimaryKeyValue());
                    copy.setName(row.getName());
                    copy.setNumber(row.getNumber());
                    sorted.add(copy);
                }
            }
        }
        return sorted;
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.listFieldsControlColumns = columns;
    }

    public void setOrderBy(String orderBy) {
        log("setOrderBy", orderBy);
    }
}
