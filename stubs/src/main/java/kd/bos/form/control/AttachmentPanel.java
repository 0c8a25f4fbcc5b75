// Stand-in for the host platform's attachment panel: the files uploaded in it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> saved = new ArrayList<>();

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

    /** Stand-in member: the files not saved with the form yet; from now on they count as saved. */
    public List<Map<String, Object>> takeUnsaved() {
        List<Map<String, Object>> unsaved = new ArrayList<>();
        for (Map<String, Object> file : attachmentData) {
            if (saved.stream().noneMatch(s -> s == file)) {
                unsaved.add(file);
                saved.add(file);
            }
        }
        return unsaved;
    }
}
