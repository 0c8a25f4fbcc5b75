// Stand-in for the host platform's one link of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
