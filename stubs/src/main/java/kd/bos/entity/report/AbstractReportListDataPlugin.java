// Stand-in for the host platform's base of report data plugins: the columns and the query of a report's rows.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
