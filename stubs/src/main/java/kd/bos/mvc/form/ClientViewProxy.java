// Stand-in for the host platform's channel to the client of a view: control method calls are recorded.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    /** Stand-in constructor: the channel of this view. */
    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.log("invokeControlMethod " + key + " " + methodName + " " + Arrays.deepToString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.log("setFieldProperty " + key + " " + property + " " + FormView.text(value));
    }

    /** An action sent to the client (e.g. download of a url) is recorded. */
    @Override
    public void addAction(String action, Object param) {
        view.log(action + " " + FormView.text(param));
    }
}
