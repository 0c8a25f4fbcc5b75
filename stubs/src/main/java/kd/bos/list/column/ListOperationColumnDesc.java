// Stand-in for the host platform's description of a list's operation column (its cells are lists of operation links).
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    public ListOperationColumnDesc(String key) {
        super(key);
    }
}
