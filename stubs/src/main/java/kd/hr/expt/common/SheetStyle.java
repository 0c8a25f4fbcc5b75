// Stand-in for the HR import/export app's styles of the sheet being written (cells styles of one poi workbook).
package kd.hr.expt.common;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class SheetStyle {
    private final Workbook workbook;

    /** Stand-in constructor: the styles belong to that workbook. */
    public SheetStyle(Workbook workbook) {
        this.workbook = workbook;
    }

    /** A copy of the style with a number format of scale decimal places ("0.00" for 2; "0" for 0). */
    public CellStyle buildNewStyle4DecimalFormat(CellStyle oriStyle, boolean copy, int scale) {
        CellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(oriStyle);
        style.setDataFormat(workbook.createDataFormat().getFormat(scale <= 0 ? "0" : "0." + "0".repeat(scale)));
        return style;
    }
}
