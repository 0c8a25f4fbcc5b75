// Stand-in for the host platform's configuration of a grid column.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {
    private int colWidth;
    private boolean freeze;
    private boolean hide;
    private String textAlign;
    private String fieldKey;
    private LocaleString fieldName;

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
