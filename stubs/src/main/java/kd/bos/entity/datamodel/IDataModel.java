// Stand-in for the host platform's data model of a form: the data entity and its field values.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelListener;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void initValue(String key, Object value);

    void initValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    String getChangeDesc();

    void setDataChanged(boolean changed);

    void updateEntryCache(DynamicObjectCollection rows);

    void putContextVariable(String key, Object value);

    void removeContextVariable(String key);

    void addDataModelChangeListener(IDataModelListener listener);
}
