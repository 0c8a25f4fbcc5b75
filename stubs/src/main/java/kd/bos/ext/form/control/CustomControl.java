// Stand-in for the host platform's custom (front-end) control: the data sent to it is what the user sees of it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        log("setData", data);
    }
}
