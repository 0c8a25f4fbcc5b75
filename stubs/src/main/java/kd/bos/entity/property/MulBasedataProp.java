// Stand-in for the host platform's multi-select base data property: rows each holding one reference (fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final BasedataProp refBaseProp;

    /** Stand-in constructor: the property and the entity its rows refer to. */
    public MulBasedataProp(String name, String baseEntityNumber) {
        super(name);
        this.refBaseProp = new BasedataProp("fbasedataid", baseEntityNumber);
    }

    /** The single reference property of a row. */
    public BasedataProp getRefBaseProp() {
        return refBaseProp;
    }
}
