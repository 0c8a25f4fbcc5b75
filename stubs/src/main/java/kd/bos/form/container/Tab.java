// Stand-in for the host platform's tab control: the active page and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.ViewStack;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    /** Shows the page; once the current step is handled the client reports the switch: select listeners hear it. */
    public void activeTab(String tabKey) {
        boolean switched = !Objects.equals(tabKey, getCurrentTab());
        currentTab = tabKey;
        log("activeTab", tabKey);
        if (switched) {
            ViewStack.later(() -> new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey))));
        }
    }

    /** Stand-in member: a user selected the page (not recorded: the user did it). */
    public void select(String tabKey) {
        currentTab = tabKey;
    }

    /** The page shown: the one last selected, else the first page of the tab (its first item). */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** Stand-in member: the listeners a tab selection reaches. */
    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
}
