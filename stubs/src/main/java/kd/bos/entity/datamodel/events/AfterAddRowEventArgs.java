// Stand-in for the host platform's event that entry rows were added.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterAddRowEventArgs extends EventObject {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
