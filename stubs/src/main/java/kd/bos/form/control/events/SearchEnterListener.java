// Stand-in for the host platform's listener of search boxes.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
