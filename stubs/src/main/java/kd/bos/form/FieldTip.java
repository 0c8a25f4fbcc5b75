// Stand-in for the host platform's tip shown at a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType {
        Error
    }

    private FieldTipType type;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipType type, String fieldKey, String tip) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + " " + (success ? "ok" : type + " " + tip);
    }
}
