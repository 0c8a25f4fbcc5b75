// Stand-in for the host platform's event before entry rows are deleted; cancelling it keeps them.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.CancelEventArgs;

public class BeforeDeleteRowEventArgs extends CancelEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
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
