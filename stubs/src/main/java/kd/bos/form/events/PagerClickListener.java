// Stand-in for the host platform's listener of page turns in a paged grid.
package kd.bos.form.events;

public interface PagerClickListener {
    default void pagerClick(PagerClickEvent e) {
    }
}
