// Stand-in for the host platform's attachment field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.AttachmentEdit;

public class AttachmentField extends Field<AttachmentEdit> {
}
