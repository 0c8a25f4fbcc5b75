// Stand-in for the host platform's column of a list's filter panel.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public abstract class FilterColumn {
    private String fieldName;
    private List<ComboItem> comboItems;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
