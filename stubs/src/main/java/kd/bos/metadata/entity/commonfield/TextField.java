// Stand-in for the host platform's text field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.TextEdit;

/**
 * Setters record length limits and edit style in props.
 */
public class TextField extends Field<TextEdit> {
    public void setMaxLength(int maxLength) {
        props.put("maxLength", maxLength);
    }

    public void setMinLength(int minLength) {
        props.put("minLength", minLength);
    }

    public void setEditStyle(int editStyle) {
        props.put("editStyle", editStyle);
    }
}
