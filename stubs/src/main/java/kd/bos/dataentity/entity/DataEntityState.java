// Stand-in for the host platform's change state of a data entity: keeps the flags that are set.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements java.io.Serializable {
    private final DynamicObject owner;
    private final Set<Integer> bizChanged = new HashSet<>();

    /** Stand-in constructor: the state of the given object. */
    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    /** Stand-in: the properties whose ordinal bit is set (bit i of flags[i / 64]) are flagged changed, the others not. */
    public void setBizChangeFlags(long[] flags) {
        bizChanged.clear();
        owner.getDataEntityType().getProperties().forEach(p -> {
            int i = p.getOrdinal();
            if (i / 64 < flags.length && (flags[i / 64] & (1L << (i % 64))) != 0) {
                bizChanged.add(i);
            }
        });
    }

    /** The stand-in keeps one set of change flags: as setBizChangeFlags. */
    public void setDirtyFlags(long[] flags) {
        setBizChangeFlags(flags);
    }

    /** All properties of the object flagged changed, or none. */
    public void setBizChanged(boolean changed) {
        bizChanged.clear();
        if (changed) {
            owner.getDataEntityType().getProperties().forEach(p -> bizChanged.add(p.getOrdinal()));
        }
    }

    /** The properties whose flag is set. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        return GetDirtyProperties();
    }

    /** The properties whose flag is set. */
    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> dirty = new ArrayList<>();
        owner.getDataEntityType().getProperties().forEach(p -> {
            if (bizChanged.contains(p.getOrdinal())) {
                dirty.add(p);
            }
        });
        return dirty;
    }
}
