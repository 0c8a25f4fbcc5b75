// Stand-in for the host platform's operation column of a list: its operation links.
package kd.bos.list;

import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn implements IListColumn {
    private final String listFieldKey;
    private final List<OperationColItem> operationColItems;
    private boolean fixed;

    /** Stand-in constructor: the column and its links. */
    public ListOperationColumn(String listFieldKey, List<OperationColItem> operationColItems) {
        this.listFieldKey = listFieldKey;
        this.operationColItems = operationColItems;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }
}
