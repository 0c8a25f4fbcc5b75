// Stand-in for the host platform's button.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    public void addUploadListener(UploadListener listener) {
    }
}
