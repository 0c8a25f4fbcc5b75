// Stand-in for the host platform's custom event sent from the client: a control key and its arguments.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventArgs) {
        super(source);
        this.key = key;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
