/*
 * Adds two things to the shared evaluation-object list: a "rolestatus" column filled per page, and
 * the same reminder push used by the cross list. beforePackageData runs once per page and fetches
 * a map from object id to role-status text for that page's rows, stored in a thread-local.
 * packageData, called afterwards for each cell on the same thread, reads that map to format the
 * "rolestatus" cell. The push takes the selected primary keys and the "activity" parameter and
 * chooses a message from the counts in PushResultBo.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

public class EvalObjList extends EvalObjBaseList {
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Carries one page's role map from beforePackageData to the packageData calls that follow on
     * the same thread. It is static, so all instances share it, but each thread sees only its own
     * map.
     */
    private static final ThreadLocal<Map<Long, String>> THREAD_LOCAL = new ThreadLocal<>();


    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the "rolestatus" column is reformatted. A row whose key is absent from the map gets
        // a null display value.
        if (HRStringUtils.equals(fieldKey, "rolestatus")) {
            Map<Long, String> roleInfoMap = THREAD_LOCAL.get();
            // When no map has been set, or the map is empty, the cell keeps its default value.
            if (!ObjectUtils.isEmpty(roleInfoMap)) {
                // Looks up by the row's primary key. With a map {7: "s"}, a row whose key is 7L
                // shows "s".
                String roleStatus = roleInfoMap.get(rowData.getPkValue());
                evt.setFormatValue(roleStatus);
            }

        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // 主要查询当前评估对象的角色及其状态
        DynamicObjectCollection dyColl = e.getPageData();
        // Primary keys are cast to Long. A page with keys 7 and 8 gives [7, 8] for the role query.
        List<Long> idList = dyColl.stream()
                              .map(dy-> (Long)dy.getPkValue())
                              .collect(Collectors.toList());
        Map<Long, String> roleInfo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjRoleInfo(idList);
        // Replaces the previous page's map, so packageData always reads the current page's data.
        THREAD_LOCAL.set(roleInfo);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "evalobjpush":
                evalObjPush();
                break;
            default:
                break;
        }
    }

    private void evalObjPush() {
        List<Long> objIds = getEvaluationObjectIds();
        Long activityId = (Long)  this.getView().getFormShowParameter().getCustomParam("activity");
        // The service receives the selected ids and the activity and reports object, task, success
        // and failure counts.
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByObjIds(objIds, activityId);
        // The outcome has three branches. Any failure shows a message with the failure detail,
        // zero tasks show a tip, and otherwise all pushes succeeded.
        if (pushResultBo.getFailCount() > 0) {
            String title = ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共{1}条，催办成功{2}条，失败{3}条",
                    "EvalObjList_0", "opmc-epa-formplugin", pushResultBo.getObjCount(), pushResultBo.getTaskCount(),
                    pushResultBo.getSuccessCount(), pushResultBo.getFailCount());
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0) {
            // Reached when nothing failed and nothing succeeded, meaning no task could be pushed.
            this.getView().showTipNotification(ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共0条，催办失败",
                    "EvalObjList_1", "opmc-epa-formplugin", pushResultBo.getObjCount()));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共{1}条，全部催办成功",
                    "EvalObjList_2", "opmc-epa-formplugin", pushResultBo.getObjCount(), pushResultBo.getTaskCount()));
        }
    }

    /**
     * 得到选中的ID
     */
    private List<Long> getEvaluationObjectIds() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are parsed from their string form into Long, and a non-numeric key would
        // throw NumberFormatException.
        return Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .collect(Collectors.toList());
    }

}
