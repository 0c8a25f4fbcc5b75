// Stand-in for the host platform's column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    /** Stand-in member: whether the column stays when the list scrolls sideways. */
    boolean isFixed();
}
