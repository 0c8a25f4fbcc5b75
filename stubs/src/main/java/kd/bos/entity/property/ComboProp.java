// Stand-in for the host platform's combo property: a field with a list of value/caption items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item with the value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
