/*
 * Handles the OK button of a submit dialog for one evaluation task and any tasks merged with it,
 * all read from the dialog's show parameters. It first checks that the indicator counts of the
 * tasks have not changed. If they have not, it submits through the application service, on a
 * merged or a single path. After a successful submit it syncs each sub-area page's indicators,
 * makes the indicator records read-only and releases the task mutexes. It then refreshes the
 * parent view, and a grandparent multi-task page if there is one, before closing. On any failure a
 * tip is shown and the dialog stays open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * 活动评测结果主页面：评测提交dynamic插件
 */
public class EvaluateCrossSubmitDynamicPlugin extends AbstractFormPlugin {

    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";
    private static final Log LOG = LogFactory.getLog(EvaluateCrossSubmitDynamicPlugin.class);
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService
            .getInstance();
    /**
     * Registered in registerListener and matched in click; the switch needs it to be a
     * compile-time constant.
     */
    public static final String BTNOK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never raised for the OK button.
        this.addClickListeners(BTNOK);
    }


    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case BTNOK:
                submitTask();
                break;
            default:
                break;
        }
    }

    public void submitTask() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        //校验指标数变动
        String taskIndCountMapStr = (String) formShowParameter.getCustomParam("taskIndCountMapStr");
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIdsStr");
        // Holds the current task first and then the merged ids; it is used for the change check
        // and for the mutex release.
        List<Long> crossTaskIdList = new ArrayList<Long>(10);
        // 将任务id添加到crossTaskIds
        crossTaskIdList.add(Long.parseLong(taskId));
        if (!HRStringUtils.isBlank(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
            if (mergeTaskIds != null) {
                crossTaskIdList.addAll(mergeTaskIds);
            }
        }
        // The JSON map of task indicator counts, passed in by the opener, is compared against the
        // cross task list.
        boolean indicatorChangeOfCross = ObjEvaluationUtils.isIndicatorChangeOfCross(taskIndCountMapStr, crossTaskIdList);
        // 任务有指标数据变动
        if (indicatorChangeOfCross) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务指标数据已发生变动，请刷新界面。", "EvaluateCrossSubmitDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]));
            // Returns before anything is submitted, so the dialog stays open for the user to
            // refresh.
            return;
        }
        // Starts true; each branch below overwrites it, and a null result map on the merged path
        // leaves it true.
        boolean submitSuccess = true;
        List<Long> mergeSubmitSuccessIds = new ArrayList<Long>(10);
        try {
            long submitStart = System.currentTimeMillis();
            String mergeTaskId = (String) formShowParameter.getCustomParam("mergeTaskIdsStr");
            // The merged path is taken when merge ids were passed. The service's map gives
            // "submitSuccess" (a missing value counts as false) and "successTaskIds", the merged
            // tasks that went through.
            if(HRStringUtils.isNotEmpty(mergeTaskId)){
                List<Long> mergeTaskIds= JSON.parseObject(mergeTaskIdsStr,List.class);
                Map<String, Object> submitedMap = APP_SERVICE.submitEvalTask(taskId,mergeTaskIds);
                if(submitedMap != null){
                    Boolean submitRes = submitedMap.get("submitSuccess") ==null ? Boolean.FALSE:(Boolean) submitedMap.get("submitSuccess");
                    submitSuccess =submitRes;
                    // May be null; updateCanEditWhenSuccess skips a null list.
                    mergeSubmitSuccessIds = (List<Long>) submitedMap.get("successTaskIds");
                }
            }else{
                submitSuccess = APP_SERVICE.submitEvalTask(taskId);
            }
            // Sub-area pages are synced only after a successful submit.
            if(submitSuccess){
                //同步指标信息
                syncIndicatorDataInfo(formShowParameter);
            }else{
                String tips = ResManager.loadKDString("提交失败，请联系管理员查看。", "EvaluateCrossSubmitDynamicPlugin_1", "opmc-epa-opplugin", new Object[0]);
                this.getView().showTipNotification(tips);
            }
            // The time logged covers both the submit and the sync.
            long submitEnd = System.currentTimeMillis();
            long submitCost = submitEnd- submitStart;
            LOG.error(new StringBuilder().append("EvaluateSubmitTipsDynamicPlugin ").append("submitEvalTask use time:").append(submitCost).append("ms").toString());

        } catch(KDBizException bizException){
            String message = bizException.getMessage();
            this.getView().showTipNotification(message);
            submitSuccess = false;

        }catch (Exception e) {
            submitSuccess = false;
            LOG.error("evasubmit task error：",e);
            String tips = ResManager.loadKDString("提交失败，请联系管理员查看。", "EvaluateCrossSubmitDynamicPlugin_1", "opmc-epa-opplugin", new Object[0]);
            this.getView().showTipNotification(tips);
        }

        if(submitSuccess){
            // 提交成功后，处理指标数据是否可编辑状态 FALSE
            updateCanEditWhenSuccess(taskId, mergeSubmitSuccessIds);
            long refreshStart = System.currentTimeMillis();
            // Releases the "nodeview" mutex of "epa_actevalobj_eval" held for the task. The loop
            // below releases every id in crossTaskIdList, and that list includes taskId again. For
            // example, task "100" with merged [200,300] releases 100, then 100, 200 and 300.
            boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId);
            LOG.info("acteval mutex release taskid:{},release:{}", taskId,release);
            if(crossTaskIdList!=null){
                for (Long mergerTaskId : crossTaskIdList) {
                    if(mergerTaskId==null){
                        continue;
                    }
                    release = MutexHelper.release("epa_actevalobj_eval", "nodeview", mergerTaskId.toString());
                    LOG.info("acteval mutex release taskid:{},release:{}", mergerTaskId.toString(),release);
                }
            }

            // 提交成功后，刷新页面
            this.getView().getParentView().setStatus(OperationStatus.VIEW);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            this.getView().getParentView().invokeOperation("refresh",option);
            // 刷新父视图
            this.getView().sendFormAction(this.getView().getParentView());
            long refreshEnd = System.currentTimeMillis();
            long refreshCost = refreshEnd- refreshStart;
            LOG.error(new StringBuilder().append("EvaluateSubmitTipsDynamicPlugin ").append("REFRESH use time:").append(refreshCost).append("ms").toString());
            long parentRefreshStart = System.currentTimeMillis();
            if(this.getView().getParentView().getParentView() != null){
                String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                // The grandparent is refreshed only when it is the multi-task evaluation result
                // page.
                if("epa_actevalobj_eval_multi".equals(parentViewEntityId)){
                    //多任务评测结果页面
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage","true");
                    OperateOption option2 = OperateOption.create();
                    option2.setVariableValue("ishasright","true");
                    this.getView().getParentView().getParentView().invokeOperation("refresh",option2);
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage","false");
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    long parentRefreshEnd = System.currentTimeMillis();
                    LOG.error(new StringBuilder().append("EvaluateSubmitTipsDynamicPlugin ").append("REFRESH2 use time:").append(parentRefreshEnd - parentRefreshStart).append("ms").toString());
                }
            }
            // Reached only on success; on failure the dialog stays open with its tip.
            this.getView().close();
        }
    }

    /**
     * Builds the union of the current task id, skipped if blank, and the merged ids that were
     * submitted successfully.
     */
    private void updateCanEditWhenSuccess(String taskId, List<Long> mergeSubmitSuccessIds) {

        List<Long> taskIds = new ArrayList<Long>(10);
        // 将任务id添加到taskIds
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }
        if (mergeSubmitSuccessIds != null) {
            taskIds.addAll(mergeSubmitSuccessIds);
        }
        updateIsCanEdit(taskIds);
    }

    /**
     * Splits a comma-separated id string; "1,2" gives [1, 2]. Any part that is not a number,
     * including an empty string, throws NumberFormatException.
     */
    private List<Long> getMergeTaskIdList(String mergeTaskId) {
        List<Long> mergeTaskIds = new ArrayList<Long>(10);
        for (String taskIdStr : mergeTaskId.split(",")) {
            mergeTaskIds.add(Long.valueOf(taskIdStr));
        }
        return mergeTaskIds;
    }

    /**
     * Marks both the general and the add/subtract indicator records of these tasks as not
     * editable. An empty list skips both service calls.
     */
    private void updateIsCanEdit(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        APP_SERVICE.updateGenIndRecordCanEditByTask(taskIds, false);
        APP_SERVICE.updateAddSubIndRecordCanEditByTask(taskIds, false);
    }

    private void syncIndicatorDataInfo(FormShowParameter formShowParameter){
        // A JSON list of page ids of sub-area views belonging to this view. The "syncindicator"
        // operation is invoked on each of them, with the same "ishasright" variable that the
        // refresh uses.
        String subEvalRecordPageListStr = (String) formShowParameter.getCustomParam("subEvalRecordPageList");
        if(!HRStringUtils.isBlank(subEvalRecordPageListStr)){
           List<String> subEvalRecordPageList = (List <String> ) SerializationUtils.fromJsonString(subEvalRecordPageListStr,List.class);
           if(subEvalRecordPageList!=null){
               for(String subEvalRecordPage : subEvalRecordPageList){
                   IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright","true");
                   subAreaPage.invokeOperation("syncindicator",option);
           }
        }
    }
  }
}
