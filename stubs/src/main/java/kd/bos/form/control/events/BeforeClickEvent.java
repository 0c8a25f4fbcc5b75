// Stand-in for the host platform's event before a control click is handled.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
