// Stand-in for the host platform's listener of progress bars.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
