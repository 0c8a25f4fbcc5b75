// Stand-in for the host platform's progress bar: percent shown, started and stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private int percent;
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
        log("start", "");
    }

    public void stop() {
        log("stop", "");
    }
}
