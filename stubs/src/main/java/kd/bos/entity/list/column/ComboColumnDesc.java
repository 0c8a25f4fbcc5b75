// Stand-in for the host platform's description of a list column that shows a combo field.
package kd.bos.entity.list.column;

public class ComboColumnDesc extends ColumnDesc {
    public ComboColumnDesc(String key) {
        super(key);
    }
}
