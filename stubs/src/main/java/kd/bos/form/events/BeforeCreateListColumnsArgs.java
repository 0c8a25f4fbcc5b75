// Stand-in for the host platform's event before a list builds its columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    /** The column with this key; a column not yet there is added. */
    public IListColumn getListColumn(String key) {
        for (IListColumn c : listColumns) {
            if (key.equals(c.getListFieldKey())) {
                return c;
            }
        }
        ListColumn c = new ListColumn();
        c.setListFieldKey(key);
        listColumns.add(c);
        return c;
    }
}
