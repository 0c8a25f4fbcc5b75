// Stand-in for the host platform's listener of entry grid data binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
