// Stand-in for the host platform's combo field editor: the items it offers are recorded.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        log("setComboItems", items.stream().map(i -> i.getValue() + ":" + i.getCaption()).toList());
    }
}
