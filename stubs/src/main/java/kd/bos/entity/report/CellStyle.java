// Stand-in for the host platform's style of one cell of a grid.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private String foreColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The cell and its color, e.g. "soe row 0 #D80C1E". */
    @Override
    public String toString() {
        return fieldKey + " row " + row + " " + foreColor;
    }
}
