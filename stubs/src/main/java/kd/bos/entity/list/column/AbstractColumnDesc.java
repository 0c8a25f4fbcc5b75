// Stand-in for the host platform's description of a list column (the source of cell packing events).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return key;
    }
}
