// Stand-in for the host platform's check box field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;

public class CheckBoxField extends Field<FieldEdit> {
}
