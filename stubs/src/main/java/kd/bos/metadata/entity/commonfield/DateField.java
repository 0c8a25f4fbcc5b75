// Stand-in for the host platform's date field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DateEdit;

public class DateField extends Field<DateEdit> {
}
