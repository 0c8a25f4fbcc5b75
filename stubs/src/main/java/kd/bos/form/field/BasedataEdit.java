// Stand-in for the host platform's base data field editor: picker (F7) listeners and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.mvc.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (!afterF7SelectListeners.contains(listener)) {
            afterF7SelectListeners.add(listener);
        }
    }

    /** Stand-in member: the listeners told before the picker opens. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** Stand-in member: the listeners told after rows were picked. */
    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
    }

    /** Opening the picker from code is the same as a user opening it. */
    @Override
    public void click() {
        ((FormView) view).f7(key);
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = new ArrayList<>(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
