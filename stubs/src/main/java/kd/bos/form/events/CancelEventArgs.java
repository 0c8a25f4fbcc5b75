// Stand-in for the host platform's cancellable event: a plugin may cancel what the host does next.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {
    public boolean cancel;
    private String cancelMessage;

    public CancelEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
