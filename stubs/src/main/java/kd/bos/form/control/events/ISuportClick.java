// Stand-in for the host platform's interface of controls that can be clicked.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
