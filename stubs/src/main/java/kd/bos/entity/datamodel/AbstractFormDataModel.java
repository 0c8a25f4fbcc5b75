// Stand-in for the host platform's base of form data models: adds batch row creation.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
