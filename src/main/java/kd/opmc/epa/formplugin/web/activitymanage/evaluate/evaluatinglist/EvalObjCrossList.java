/*
 * Adds a reminder push to the shared evaluation-object list. After the "evalobjpush" operation,
 * the primary keys of the selected rows are turned into Long ids and sent, together with the
 * "activity" parameter, to pushByObjIds. The counts in the returned PushResultBo then pick one of
 * three messages.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

public class EvalObjCrossList  extends EvalObjBaseList {
    /**
     * Singleton service that performs the push and returns its counts.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "evalobjpush" triggers extra work. Every other key, including "refresh", is handled
        // by the base class alone.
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
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByObjIds(objIds, activityId);
        // When any push fails, a message shows the counts plus the failure detail. For
        // example, 5 objects and 8 tasks with 6 succeeded and 2 failed takes this branch.
        if (pushResultBo.getFailCount() > 0) {
            String title = ResManager.loadKDString( "共勾选{0}个评估对象，可催办评估任务共{1}条，催办成功{2}条，失败{3}条",
                    "EvalObjCrossList_0", "opmc-epa-formplugin", pushResultBo.getObjCount(), pushResultBo.getTaskCount(),
                    pushResultBo.getSuccessCount(), pushResultBo.getFailCount());
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共0条，催办失败",
                    "EvalObjCrossList_1", "opmc-epa-formplugin", pushResultBo.getObjCount()));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共{1}条，全部催办成功",
                    "EvalObjCrossList_2", "opmc-epa-formplugin", pushResultBo.getObjCount(), pushResultBo.getTaskCount()));
        }
    }

    /**
     * 得到选中的ID
     */
    private List<Long> getEvaluationObjectIds() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Each primary key is parsed from its string form, so a key of 123 becomes 123L. A
        // non-numeric key would throw NumberFormatException.
        return Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .collect(Collectors.toList());
    }

}
