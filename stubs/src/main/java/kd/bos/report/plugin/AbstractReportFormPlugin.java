// Stand-in for the host platform's base of report form plugins: the report's query and row events (empty).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent e) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setMergeColums(List<String> columns) {
    }
}
