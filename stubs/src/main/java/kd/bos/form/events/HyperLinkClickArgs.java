// Stand-in for the host platform's event of a hyperlink clicked in a list row.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }
}
