// Stand-in for the host platform's list control of a bill list: the selection of its list view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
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
