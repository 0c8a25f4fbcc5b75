// Stand-in for the host platform's session: the pages open in it.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this page id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return ViewStack.page(pageId);
    }
}
