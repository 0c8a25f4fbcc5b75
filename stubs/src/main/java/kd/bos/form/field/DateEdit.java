// Stand-in for the host platform's date field editor.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        log("setMinDate", minDate);
    }

    public void setMaxDate(Date maxDate) {
        log("setMaxDate", maxDate);
    }
}
