// Stand-in for the host platform's entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    LocaleString getDisplayName();

    /** The data entity's value of this property. */
    default Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }
}
