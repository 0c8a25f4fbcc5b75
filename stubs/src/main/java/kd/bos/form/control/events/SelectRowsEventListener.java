// Stand-in for the host platform's listener of rows selected in a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
