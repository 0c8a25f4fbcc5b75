// Stand-in for the host platform's channel to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String action, Object param);

    void setFieldProperty(String key, String property, Object value);
}
