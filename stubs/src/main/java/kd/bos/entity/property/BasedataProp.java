// Stand-in for the host platform's base data property: a field that refers to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private final String baseEntityNumber;

    public BasedataProp(String name) {
        this(name, null);
    }

    /** Stand-in constructor: a property referring to rows of that entity. */
    public BasedataProp(String name, String baseEntityNumber) {
        super(name);
        this.baseEntityNumber = baseEntityNumber;
    }

    /** The type of the referenced entity (named by the property when the entity is not known). */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityNumber == null ? getName() : baseEntityNumber);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The property searched when a text is typed into the field; none is configured in a run. */
    public String getEditSearchProp() {
        return null;
    }
}
