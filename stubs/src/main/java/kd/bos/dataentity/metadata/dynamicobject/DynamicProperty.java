// Stand-in for the host platform's property of a dynamic entity type: a name and its place in the type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private final String name;
    private int ordinal;
    private LocaleString displayName;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    /** The object's value of this property. */
    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
