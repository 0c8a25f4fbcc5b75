// Stand-in for the host platform's report list: the rows the report shows and the selected ones.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    /** The report's selection. */
    public class EntryState {
        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }

    /** The report's shown data. */
    public class ReportModel {
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }
    }

    public void setShowCount(boolean showCount) {
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    /** Stand-in member: the rows the report shows. */
    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
