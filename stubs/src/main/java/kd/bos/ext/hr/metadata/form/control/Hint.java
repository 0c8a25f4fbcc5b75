// Stand-in for the HR extension's hint control: the text put into it is what the user sees.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setConent(String text) {
        log("tips", text);
    }
}
