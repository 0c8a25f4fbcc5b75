// Stand-in for the host platform's session of open pages: the forms open in this run, the last shown on top.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class ViewStack {
    private static final List<IFormView> OPEN = new ArrayList<>();
    private static final List<IFormView> SHOWN = new ArrayList<>();
    private static final Map<String, IFormView> PAGES = new HashMap<>();
    private static final List<Runnable> LATER = new ArrayList<>();
    private static IFormView root;

    /** The last form shown as its own page or dialog that is still open (embedded forms are not on top). */
    public static IFormView top() {
        return SHOWN.isEmpty() ? null : SHOWN.get(SHOWN.size() - 1);
    }

    /** The first form opened since reset, even when it has closed. */
    public static IFormView root() {
        return root;
    }

    /** Adds an opened form; an embedded one (shown in a container of its parent) does not go on top. */
    public static void push(IFormView view, boolean embedded) {
        if (root == null) {
            root = view;
        }
        OPEN.add(view);
        if (!embedded) {
            SHOWN.add(view);
        }
        PAGES.put(view.getPageId(), view);
    }

    public static void remove(IFormView view) {
        OPEN.remove(view);
        SHOWN.remove(view);
    }

    public static IFormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** The open form with this form id (or list of this bill form id) opened last, embedded ones included. */
    public static IFormView find(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            if (formId.equals(OPEN.get(i).getFormShowParameter().getFormId())
                    || OPEN.get(i) instanceof IListView l && formId.equals(l.getBillFormId())) {
                return OPEN.get(i);
            }
        }
        return null;
    }

    /** Stand-in member: queues what the host does once the current user step is handled. */
    public static void later(Runnable action) {
        LATER.add(action);
    }

    /** Stand-in member: runs what was queued (shown forms open, parents hear of closed forms), in order. */
    public static void settle() {
        while (!LATER.isEmpty()) {
            LATER.remove(0).run();
        }
    }

    public static void reset() {
        FormShowParameter.resetPageCount();
        LATER.clear();
        OPEN.clear();
        SHOWN.clear();
        PAGES.clear();
        root = null;
    }
}
