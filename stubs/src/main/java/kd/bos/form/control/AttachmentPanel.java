// Stand-in for the host platform's attachment panel: the files uploaded in it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in member: the listeners told of files the user uploads to the panel. */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }
}
