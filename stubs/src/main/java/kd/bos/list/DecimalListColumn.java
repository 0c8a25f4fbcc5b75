// Stand-in for the host platform's list column of a decimal field: its display format.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    /** Stand-in member: the display format set, or null. */
    public String getDisplayFormatString() {
        return displayFormatString;
    }
}
