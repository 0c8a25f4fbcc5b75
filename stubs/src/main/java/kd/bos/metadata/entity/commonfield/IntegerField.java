// Stand-in for the host platform's integer field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;

public class IntegerField extends Field<FieldEdit> {
}
