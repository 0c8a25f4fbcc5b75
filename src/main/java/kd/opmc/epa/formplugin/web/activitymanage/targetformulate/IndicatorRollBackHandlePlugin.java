/*
 * Runs a dialog that lists the tasks of one flow process run and rolls evaluation objects back to
 * the task the user picks. beforeQuery forwards the process-run id to the report data query.
 * processRowData fills the display columns from node, role and task base data and orders the rows
 * by node index, and nodename is merged. On confirm, the selection, reason and permission are
 * checked in turn, and the rollback runs for the selected task. Successful objects then get
 * follow-up handling, and a summary title with per-failure detail goes back to the parent before
 * the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class IndicatorRollBackHandlePlugin extends AbstractReportFormPlugin {
    private static final Log LOG = LogFactory.getLog(IndicatorRollBackNodePlugin.class);
    /**
     * Shared service instances for the rollback, post-rollback handling and the evaluation-object
     * lookup.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Copies PROC_RU_ID from the dialog's show parameters into the query's custom params,
        // where the report data plugin reads it.
        Long procRuId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("PROC_RU_ID", procRuId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportList reportList = getView().getControl("reportlistap");
        reportList.setShowCount(false);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CollectionUtils.isNotEmpty(rowData)) {
            for (DynamicObject row : rowData) {
                DynamicObject nodeRu = row.getDynamicObject("runodebasedata");
                // runodebasedata is read without a null check, so every row must carry node data;
                // its node definition is copied into its own column.
                row.set("flownodedef", nodeRu.get("flownodedef"));
                DynamicObject roleRu = row.getDynamicObject("rurolebasedata");
                if (!HRObjectUtils.isEmpty(roleRu)) {
                    // The role type name fills the roletype column only when role data exists and
                    // the name is non-empty.
                    String roleName = roleRu.getString("roletype.name");
                    if (!HRStringUtils.isEmpty(roleName)) {
                        row.set("roletype", roleName);
                    }
                }
                DynamicObject task = row.getDynamicObject("rutaskbasedata");
                if (!HRObjectUtils.isEmpty(task)) {
                    DynamicObject handler = task.getDynamicObject("handler");
                    if (null != handler) {
                        String number = handler.getString("number");
                        // The handler is shown as name plus number in full-width parentheses. For
                        // example, name "A" and number "001" give "A（001）", and an empty number
                        // gives just "A".
                        row.set("taskhandler", handler.get("name") + (HRStringUtils.isEmpty(number) ? "" : "（" + number + "）"));
                    }
                }
            }
            // Sorting by node index after filling the columns puts rows of the same node next to
            // each other for the nodename merge.
            rowData.sort(new SortByIndex());
        }
    }

    /**
     * Orders rows by runodebasedata.index in ascending order. If reading either index throws, the
     * error is logged and the pair counts as equal, so the sort goes on.
     */
    private static class SortByIndex implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            try {
                Integer firstIndex = o1.getDynamicObject("runodebasedata").getInt("index");
                Integer secondIndex = o2.getDynamicObject("runodebasedata").getInt("index");
                return firstIndex.compareTo(secondIndex);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                return 0;
            }
        }
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // nodename is added on top of whatever columns the base class merges.
        columns.add("nodename");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals("confirm", key)) {
            ReportList reportList = (ReportList) getView().getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            // The checks run in order, and the first failure shows a notification and stops: a row
            // must be selected, the reason must be present, the reason must be at most 255
            // characters, and the user must have permission.
            if (rows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择回退制定人。",
                        "IndicatorRollBackHandlePlugin_0", "opmc-pbs-formplugin"));
                return;
            }
            String backReason = this.getModel().getDataEntity().getString("backreason");
            if (HRStringUtils.isEmpty(backReason)) {
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“退回原因”",
                        "IndicatorRollBackHandlePlugin_1", "opmc-pbs-formplugin"));
                return;
            }
            if (backReason.length() > 255) {
                getView().showErrorNotification(ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。",
                        "IndicatorRollBackHandlePlugin_2", "opmc-pbs-formplugin"));
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");

            // The operation is refused only when the show parameter grants no right and the user
            // also lacks the permission item checked above; either one is enough to proceed.
            if (!getView().getFormShowParameter().isHasRight() && !hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                        "IndicatorRollBackHandlePlugin_3", "opmc-epa-formplugin"));
                return;
            }

            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // Only the first selected row is used, and its task id becomes the rollback target.
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            // The evaluation objects come from the actevalobj custom param as a JSON array of ids.
            final JSONArray evalObjs = (JSONArray) formShowParameter.getCustomParam("actevalobj");
            List<Long> objIds = evalObjs.toJavaList(Long.class);

            List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(backReason);
            bo.setRuTaskId(rowData.getLong("rutaskbasedata.id"));
            // A single rollback request is built, with type "1" and the entered reason.
            bo.setRollbackType("1");
            rollbackParamBos.add(bo);
            FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);
            LOG.warn("=======flowValidateResultBo:{0}======", flowValidateResultBo);
            // validateMap keys are treated as failed object ids mapped to their messages, and
            // every other id in objIds counts as a success. For example, objIds [1,2,3] with
            // validateMap {2: msg} give successIds [1,3] and a title with counts 3, 2 and 1.
            final Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
            final Set<Long> failObjs = validateMap.keySet();
            final List<Long> successIds = objIds.stream().filter(id -> !failObjs.contains(id)).collect(Collectors.toList());

            // Follow-up handling gets only the successful ids, and it is called even when that
            // list is empty.
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.dealWithAfterBaskFormulate(successIds);

            String titleStr = ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条",
                    "IndicatorRollBackHandlePlugin_4", "opmc-epa-business", objIds.size(), successIds.size(), failObjs.size());

            Map<String, String> resultMap = new HashMap<>(16);
            resultMap.put("title", titleStr);
            resultMap.put("detail", "");
            if (!failObjs.isEmpty()) {
                final List<String> errorMsg = new ArrayList<>(16);
                // Failed objects are loaded so each message can be labelled with the file name and
                // bill number, one line per object, joined by newlines.
                final DynamicObject[] dynamicObjects = OBJECT_DOMAIN_SERVICE.queryActevalObjs(failObjs.toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    errorMsg.add(ResManager.loadKDString("{0} {1}：{2}",
                            "IndicatorRollBackHandlePlugin_5", "opmc-epa-business",
                            dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"),
                            validateMap.get(dynamicObject.getLong("id"))));
                }
                String detailStr = String.join("\n", errorMsg);
                resultMap.put("detail", detailStr);
            }

            // The parent receives the title and detail, and detail stays empty when nothing
            // failed.
            getView().returnDataToParent(resultMap);
            getView().close();
        }
    }

}
