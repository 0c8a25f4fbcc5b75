// Stand-in for the HR import/export app's event before the export writes data rows: row -> column index -> {"key", "val"}.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.expt.common.SheetStyle;

public class BeforeWriteDataEventArgs {
    private List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final Map<String, Integer> entityIdStartIndex;
    private final String extParams;
    private final SheetStyle sheetStyle;

    /**
     * Stand-in constructor: the rows to write, where each sheet starts, the parameters set before the confirmation and
     * the styles of the sheet.
     */
    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows, Map<String, Integer> entityIdStartIndex,
            String extParams, SheetStyle sheetStyle) {
        this.tplDataRows = tplDataRows;
        this.entityIdStartIndex = entityIdStartIndex;
        this.extParams = extParams;
        this.sheetStyle = sheetStyle;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public void setTplDataRows(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public Map<String, Integer> getEntityIdStartIndex() {
        return entityIdStartIndex;
    }
}
