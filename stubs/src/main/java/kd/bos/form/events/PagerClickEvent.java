// Stand-in for the host platform's event of a page turned in a paged grid.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    public PagerClickEvent(Object source) {
        super(source);
    }
}
