// Stand-in for the host platform's event before a value typed by the user is set on a field.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeSetItemValueEventArgs extends EventObject {
    private final IDataEntityProperty property;
    private final Object value;
    private String searchKey;
    private String[] searchArgs;

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, Object value) {
        super(property);
        this.property = property;
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setSearchArgs(String[] searchArgs) {
        this.searchArgs = searchArgs;
    }
}
