// Stand-in for the host platform's description of a list column whose text is computed.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
