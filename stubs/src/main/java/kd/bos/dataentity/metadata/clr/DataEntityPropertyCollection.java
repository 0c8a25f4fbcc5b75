// Stand-in for the host platform's property list of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** Adds the property at the end; a DynamicProperty gets its place as ordinal. */
    @Override
    public boolean add(IDataEntityProperty p) {
        if (p instanceof DynamicProperty dp) {
            dp.setOrdinal(size());
        }
        return super.add(p);
    }
}
