/*
 * Supplies the rows for the node report. It reads PROC_RU_ID and a "type" flag from the query's
 * custom params: type "0" loads the run's task-level dataset, and any other value, null included,
 * loads the node-level dataset. The column list is passed through unchanged.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * 节点详情插件
 *
 */
public class NodeReportPlugin extends AbstractReportListDataPlugin {

    private static final FlowRuProcApplicationService FLOW_RU_NODE_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> list) throws Throwable {
        return super.getColumns(list);
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        DataSet dataSet;
        // The cast expects PROC_RU_ID to have been stored as a Long. If the key is missing, null
        // is passed on to the service.
        Long procRuId = (Long) reportQueryParam.getCustomParam().get("PROC_RU_ID");
        String type = (String) reportQueryParam.getCustomParam().get("type");
        if (HRStringUtils.equals("0", type)) {
            dataSet = FLOW_RU_NODE_APPLICATION_SERVICE.queryFlowTaskReportDataSet(procRuId);
        } else {
            dataSet = FLOW_RU_NODE_APPLICATION_SERVICE.queryFlowNodeReportDataSet(procRuId);
        }
        return dataSet;
    }
}
