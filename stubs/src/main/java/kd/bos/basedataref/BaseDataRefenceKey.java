// Stand-in for the host platform's place where base data is referred to: the referring entity and property.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }
}
