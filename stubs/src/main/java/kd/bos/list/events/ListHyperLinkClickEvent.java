// Stand-in for the host platform's event of a hyperlink clicked in a list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private final String key;

    public ListHyperLinkClickEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
