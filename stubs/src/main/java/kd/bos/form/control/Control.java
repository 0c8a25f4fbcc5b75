// Stand-in for the host platform's control on a form: a key, its view, and its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control implements TipsSupport {
    protected String key;
    protected IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null ? model : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** Clicking from code is the same as a user click: the click listeners are told. */
    public void click() {
        ((FormView) view).click(key);
    }

    public boolean isInvisible() {
        return !((FormView) view).isVisible(key);
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Stand-in member: the listeners a click on this control reaches. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Stand-in member: records what this control shows to the user. */
    protected void log(String action, Object details) {
        ((FormView) view).log(action + " " + key + " " + details);
    }
}
