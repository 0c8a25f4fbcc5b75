// Stand-in for the host platform's container (panel) of controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Adding or inserting controls only logs; getItems' list stays unchanged.
 */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        log("addControls", controls);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        log("insertControls", index + " " + controls);
    }

    public void setCollapse(boolean collapse) {
        log("setCollapse", collapse);
    }
}
