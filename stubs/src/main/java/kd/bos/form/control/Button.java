// Stand-in for the host platform's button: click and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in member: the listeners told of files the user uploads with the button. */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
