// Stand-in for the host platform's attachment field editor.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
    /** The entity the attachments belong to. */
    public String getTableName() {
        return view.getEntityId();
    }
}
