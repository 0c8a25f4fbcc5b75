// Stand-in for the host platform's description of a list column that shows a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
