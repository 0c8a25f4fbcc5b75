// Stand-in for the host platform's event that an entry grid bound its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
