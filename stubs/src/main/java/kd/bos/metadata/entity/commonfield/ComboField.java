// Stand-in for the host platform's combo field metadata: its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboEdit;

/**
 * Adds its items to the field properties as value:caption strings.
 */
public class ComboField extends Field<ComboEdit> {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createProps() {
        Map<String, Object> map = super.createProps();
        map.put("items", items.stream().map(i -> i.getValue() + ":" + i.getCaption()).toList());
        return map;
    }
}
