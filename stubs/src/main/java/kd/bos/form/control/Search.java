// Stand-in for the host platform's search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Stand-in member: the listeners told when the user presses enter in the box. */
    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }
}
