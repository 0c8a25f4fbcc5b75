// Stand-in for the HR import/export app's header format of one export sheet: its flexible columns.
package kd.hr.hies.business.export;

import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final Map<String, List<String>> flexColumn;

    /** Stand-in constructor: flexible column key -> captions. */
    public ExportHeaderWriterFormat(Map<String, List<String>> flexColumn) {
        this.flexColumn = flexColumn;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }
}
