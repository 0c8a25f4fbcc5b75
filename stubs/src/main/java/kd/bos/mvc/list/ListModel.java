// Stand-in for the host platform's model of a list as its plugins get it (the source of packing events).
package kd.bos.mvc.list;

public class ListModel {
    /** Whether the user chose "all rows": a run selects rows by pk, never all. */
    public boolean isSelectedAllRows() {
        return false;
    }
}
