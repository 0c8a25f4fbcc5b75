/*
 * Supplies the report rows by passing the process-run id from the query's custom params to the
 * flow-process service, which builds the task data set. Columns are left as the base class defines
 * them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

public class HandlerReportPlugin extends AbstractReportListDataPlugin {

    private static final FlowRuProcApplicationService FLOW_RU_NODE_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // PROC_RU_ID is put into the custom params by the report form's beforeQuery; any non-Long
        // value would fail the cast.
        Long procRuId = (Long) reportQueryParam.getCustomParam().get("PROC_RU_ID");
        return FLOW_RU_NODE_APPLICATION_SERVICE.queryFlowTaskReportDataSet(procRuId);
    }
}
