// Stand-in for the host platform's proxy that sends an event to every plugin of a view.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeClosedEvent;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    /** Stand-in constructor: the plugins of the view. */
    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        new ArrayList<>(plugins).forEach(p -> p.beforeClosed(e));
    }
}
