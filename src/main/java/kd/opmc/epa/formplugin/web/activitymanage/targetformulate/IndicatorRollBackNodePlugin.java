/*
 * Backs a report form for picking the workflow node that an evaluation flow is rolled back to.
 * beforeQuery forwards the process run id and a "type" flag from the form's show parameters into
 * the report query, so the data plugin can choose its dataset. The same flag drives later steps:
 * with "1" the handler column is hidden, and with "0" processRowData keeps one row per role node
 * and lists that role's handlers on it. Rows are always sorted by node index. The confirm
 * operation checks the input, rolls back the chosen evaluation objects and returns a summary to
 * the parent view before closing.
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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * @Description 回退节点
 */
public class IndicatorRollBackNodePlugin extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {

    private static final Log LOG = LogFactory.getLog(IndicatorRollBackNodePlugin.class);

    /**
     * The service singletons are held in static fields, so every instance of this plugin shares
     * them.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Both values are cast straight from the show parameter's custom params, so a missing key
        // gives null, and null is what gets copied into the query.
        Long procRuId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
        String type = (String) getView().getFormShowParameter().getCustomParams().get("type");
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("PROC_RU_ID", procRuId);
        customParam.put("type", type);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent createColumnEvent) {
        super.afterCreateColumn(createColumnEvent);
        // Each column is cast to ReportColumn to read its field key. When type is "1", only the
        // taskhandler column is hidden and all others stay visible.
        String type = (String) getView().getFormShowParameter().getCustomParams().get("type");
        if (HRStringUtils.equals("1", type)) {
            List<AbstractReportColumn> columns = createColumnEvent.getColumns();
            for (AbstractReportColumn column : columns) {
                ReportColumn reportColumn = (ReportColumn) column;
                String key = reportColumn.getFieldKey();
                if (HRStringUtils.equals("taskhandler", key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportList reportList = (ReportList) getView().getControl("reportlistap");
        // Turns off the row count shown on the report list.
        reportList.setShowCount(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList entryGrid = (ReportList) getView().getControl("reportlistap");
        // Registers this plugin as the row click listener of the same report list that the confirm
        // step later reads selections from.
        entryGrid.addClickListener(this);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // With type "0" the rows are reduced to one per role node; with any other value, including
        // null, each row is only enriched. Both paths end in the same index sort.
        String type = (String) getView().getFormShowParameter().getCustomParams().get("type");
        if (CollectionUtils.isNotEmpty(rowData)) {
            DynamicObjectCollection newRowData = new DynamicObjectCollection();
            List<Long> roleIds = new ArrayList<>(10);
            if (HRStringUtils.equals("0", type)) {
                Map<Long, String> keyRoleValHandler = new HashMap<>(16);
                // 按照角色结点维度将数据分组
                Map<Long, List<DynamicObject>> map = rowData.stream()
                        .filter(row -> !HRObjectUtils.isEmpty(row.getDynamicObject("rurolebasedata"))).collect(
                        Collectors.groupingBy(row -> row.getDynamicObject("rurolebasedata").getLong("id")));
                for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                    Long roleId = entry.getKey();
                    List<DynamicObject> nodes = entry.getValue();
                    if (nodes == null) {
                        keyRoleValHandler.put(roleId, "");
                        continue;
                    }
                    // 将角色结点维度下的节点任务处理者拼接
                    List<String> handlerNames = nodes.stream()
                            .filter(node -> null != node.getDynamicObject("rutaskbasedata").getDynamicObject("handler"))
                            .map(node -> {
                                DynamicObject handler = node.getDynamicObject("rutaskbasedata").getDynamicObject("handler");
                                if (null != handler) {
                                    String number = handler.getString("number");
                                    return handler.get("name")
                                            + (HRStringUtils.isEmpty(number) ? "" : "（" + number + "）");
                                }
                                return "";
                            }).collect(Collectors.toList());
                    String nameStr = String.join("，", handlerNames);
                    keyRoleValHandler.put(roleId, nameStr);
                }
                for (DynamicObject row : rowData) {
                    // Copies the node definition from the node data into the row, which is where
                    // confirm later reads flownodedef.id from the selected row.
                    DynamicObject nodeRu = row.getDynamicObject("runodebasedata");
                    row.set("flownodedef", nodeRu.get("flownodedef"));
                    DynamicObject roleRu = row.getDynamicObject("rurolebasedata");
                    if (!HRObjectUtils.isEmpty(roleRu)) {
                        long roleId = roleRu.getLong("id");
                        // 如果有重复的角色结点，就放到多余集合里面
                        if (roleIds.contains(roleId)) {
                            newRowData.add(row);
                            continue;
                        }
                        String roleName = roleRu.getString("roletype.name");
                        if (!HRStringUtils.isEmpty(roleName)) {
                            row.set("roletype", roleName);
                        }
                        roleIds.add(roleId);
                        String handler = keyRoleValHandler.get(roleId);
                        row.set("taskhandler", handler);
                    }
                }
                // 将重复角色的数据过滤掉
                rowData.removeAll(newRowData);
            } else {
                // The non-"0" path keeps every row. It copies the node definition and, when
                // present, the role type name.
                for (DynamicObject row : rowData) {
                    DynamicObject nodeRu = row.getDynamicObject("runodebasedata");
                    row.set("flownodedef", nodeRu.get("flownodedef"));
                    DynamicObject roleRu = row.getDynamicObject("rurolebasedata");
                    if (!HRObjectUtils.isEmpty(roleRu)) {
                        String roleName = roleRu.getString("roletype.name");
                        if (!HRStringUtils.isEmpty(roleName)) {
                            row.set("roletype", roleName);
                        }
                    }
                }
            }
        }
        // Sorting also runs when rowData is empty, so it happens on both paths.
        rowData.sort(new SortByIndex());
    }


    /**
     * Orders rows by ascending index of their node data. If reading either index throws, the error
     * is logged and the pair counts as equal, so the sort continues.
     */
    private static class SortByIndex implements Comparator<DynamicObject>{
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            try {
                Integer index1 = o1.getDynamicObject("runodebasedata").getInt("index");
                Integer index2 = o2.getDynamicObject("runodebasedata").getInt("index");
                return index1.compareTo(index2);
            }catch (Exception e){
                LOG.error(e.getMessage(),e);
                return 0;
            }
        }
    }

    /**
     * 按钮事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key leaves the form as it is. Each check below shows an error and
        // returns before anything is rolled back.
        if (HRStringUtils.equals("confirm", key)) {
            // 确定
            ReportList reportList = (ReportList) getView().getControl("reportlistap");
            // Only the first selected row, rows[0], chooses the target node. Any further
            // selections are ignored.
            int[] rows = reportList.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择回退节点。", "IndicatorRollBackNodePlugin_0", "opmc-pbs-formplugin", new Object[0]));
                return;
            }
            // 退回原因
            String backReason = getModel().getDataEntity().getString("backreason");
            if (HRStringUtils.isEmpty(backReason)) {
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“退回原因”", "IndicatorRollBackNodePlugin_1", "opmc-pbs-formplugin", new Object[0]));
                return;
            }
            int len = 255;
            // Up to 255 characters are accepted; 256 or more are rejected.
            if (backReason.length() > len) {
                getView().showErrorNotification(ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。", "IndicatorRollBackNodePlugin_2", "opmc-pbs-formplugin", new Object[0]));
                return;
            }

            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity",
                    "37LTQSOQE94P");
            // Blocks the user only when the show parameter grants no right and the permission
            // check also fails. Either one alone is enough to go on.
            if (!getView().getFormShowParameter().isHasRight() && !hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "IndicatorRollBackNodePlugin_3", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            Map<String, Object> rollbackMap = new HashMap<>(16);
            // The evaluation object ids are expected as a fastjson JSONArray in the custom params
            // and are converted to a list of Long.
            JSONArray evalObjs = (JSONArray) formShowParameter.getCustomParam("actevalobj");
            List<Long> objIds = evalObjs.toJavaList(Long.class);
            rollbackMap.put("actevalobj", objIds);
            rollbackMap.put("activityId", formShowParameter.getCustomParam("activityId"));
            rollbackMap.put("nodeDefId", rowData.getLong("flownodedef.id"));
            // 1 回退指标制定环节
            rollbackMap.put("workflowType", "1");
            // 回退原因
            rollbackMap.put("reason", backReason);
            // The result's validate map holds the id of each object that failed, mapped to its
            // failure message.
            FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedNode(rollbackMap);
            LOG.warn("=======flowValidateResultBo:{0}======", flowValidateResultBo);
            Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
            Set<Long> failObjs = validateMap.keySet();
            // Example: objIds [1, 2, 3] with validateMap {2: msg} gives successIds [1, 3], so the
            // title reads 3 in total, 2 succeeded and 1 failed.
            List<Long> successIds = objIds.stream().filter(id -> !failObjs.contains(id)).collect(Collectors.toList());
            // The follow-up handling runs only for the ids that rolled back.
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.dealWithAfterBaskFormulate(successIds);
            // 客户端提示文案：共XX条数据，退回成功XX条，失败XX条
            String titleStr = ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条", "IndicatorRollBackNodePlugin_4", "opmc-epa-business",
                    objIds.size(),
                    successIds.size(),
                    failObjs.size()
            );
            Map<String, String> resultMap = new HashMap<>(16);
            resultMap.put("title", titleStr);
            resultMap.put("detail", "");
            // 存在失败数据的情况，需要展示具体的失败信息
            if (!failObjs.isEmpty()) {
                List<String> errorMsg = new ArrayList<>(16);
                // Failed objects are loaded again to build one line per object from its
                // performance file name, bill number and failure message. The lines are joined
                // with newlines into "detail".
                DynamicObject[] dynamicObjects = OBJECT_DOMAIN_SERVICE.queryActevalObjs(failObjs.toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    errorMsg.add(ResManager.loadKDString("{0} {1}：{2}", "IndicatorRollBackNodePlugin_5", "opmc-epa-business",
                            dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"), validateMap.get(dynamicObject.getLong("id"))));
                }
                String detailStr = String.join("\n", errorMsg);
                resultMap.put("detail", detailStr);
            }
            // 返回结果
            getView().returnDataToParent(resultMap);
            // 关闭窗口
            getView().close();
        }
    }
}
