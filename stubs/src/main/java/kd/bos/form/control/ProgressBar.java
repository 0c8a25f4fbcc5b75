// Stand-in for the host platform's progress bar: percent shown, started and stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private int percent;
    private boolean started;
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        log("setPercent", percent);
    }

    public int getPercent() {
        return percent;
    }

    public void start() {
        started = true;
        log("start", "");
    }

    public void stop() {
        started = false;
        log("stop", "");
    }

    /** Stand-in member: the client polls a started bar: its listeners set the progress, which the bar shows. */
    public void poll() {
        if (!started) {
            return;
        }
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            ProgressEvent e = new ProgressEvent(this);
            l.onProgress(e);
            setPercent(e.getProgress());
        }
    }
}
