// Stand-in for the host platform's event that a base data field bound its value: the value and how it shows.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {
    private final Object dataEntity;
    private String displayProp;
    private String editSearchProp;

    public AfterBindingDataEvent(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }
}
