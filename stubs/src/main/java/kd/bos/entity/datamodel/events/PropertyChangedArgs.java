// Stand-in for the host platform's event that a field value changed in the data model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;
    private final Map<String, Object> varMap = new HashMap<>();

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        super(property);
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
