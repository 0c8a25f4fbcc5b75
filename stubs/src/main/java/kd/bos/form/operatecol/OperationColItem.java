// Stand-in for the host platform's one link of an operation column cell.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private String id;
    private String operationKey;
    private LocaleString operationName;
    private int showStyle;
    private String icon;
    private boolean visible = true;

    public void setId(String id) {
        this.id = id;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
