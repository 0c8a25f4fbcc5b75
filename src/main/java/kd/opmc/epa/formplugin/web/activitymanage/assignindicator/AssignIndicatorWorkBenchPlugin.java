/*
 * Hosts an indicator-assignment workbench. On bind it locks the activity for the current user and
 * embeds either a single-person or a batch assignment form in the "assindworkbenchap" container,
 * depending on how many evaluation objects the user must assign. The embedded form's page id is
 * cached as "subViewPageId"; getSubView and getEvalObjIdList depend on it to find the ids to
 * submit. On "assindsubmit" it runs that operation on "epa_actevalobj" and caches the successful
 * ids. It then either switches the single form to view mode or opens a batch result dialog whose
 * close callback refreshes the batch form. pageRelease frees the lock unless acquiring it failed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * description:指标分配工作台插件
 */
public class AssignIndicatorWorkBenchPlugin extends HRDynamicFormBasePlugin {

    /**
     * Shared service used both to list the evaluation objects awaiting the current assigner and to
     * reload objects by id for the export rows.
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService
        .getInstance();

    private static final Log LOGGER = LogFactory.getLog(AssignIndicatorWorkBenchPlugin.class);
    /**
     * ISSUCCESS and FAILUREREASON are column keys used by both getExportData and getExportHead, so
     * the row values line up with the header columns.
     */
    private static final String ISSUCCESS = "issuccess";
    private static final String FAILUREREASON = "failurereason";
    /**
     * Page-cache key that afterBindData sets to "false" only when acquiring the lock fails;
     * pageRelease reads it to skip releasing a lock this page never held.
     */
    private static final String IS_LOCKED = "isLocked";
    /**
     * Both submit buttons start hidden in afterBindData; only the one matching the embedded form
     * is shown again.
     */
    private static final String BAR_SUBMITBATCH = "bar_submitbatch";
    private static final String BAR_SUBMITONE = "bar_submitone";
    /**
     * Mutex operation key shared by the require call in afterBindData and the release call in
     * pageRelease; the two must match for the lock to be freed.
     */
    private static final String OPENVIEW = "openview";

    /**
     * Builds the same lock key as afterBindData by concatenating the activity id text with the
     * current user id, e.g. activity "100" and user 7 give "1007". If the key differs, the lock
     * stays held.
     */
    @Override
    public void pageRelease(EventObject e) {
        // 页面关闭时，除非加锁失败，否则释放锁
        String isLocked = this.getView().getPageCache().get(IS_LOCKED);
        // Any cached value other than "false" leads to a release, including no entry at all.
        if (HRStringUtils.equals("false", isLocked)) {
            return;
        }
        // The activity id is read again from the show parameters instead of being cached, so it
        // must be the same custom parameter that afterBindData used.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object activityIdStr = formShowParameter.getCustomParam("activityId");
        // 释放
        MutexHelper.release("epa_assindworkbench", OPENVIEW, String.valueOf(activityIdStr) + RequestContext.get().getCurrUserId());

    }

    /**
     * Acquires the lock first and returns early if that fails. It then loads the evaluation
     * objects for the activity and, depending on how many there are, embeds the single or the
     * batch assignment form. The sub-view page id that later submits depend on is set only on
     * these success paths.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hiding both buttons here means that on lock failure, or when nothing awaits assignment,
        // neither submit button is ever visible.
        this.getView().setVisible(Boolean.FALSE, BAR_SUBMITONE, BAR_SUBMITBATCH);
        // 加锁，防止重复操作
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object activityIdStr = formShowParameter.getCustomParam("activityId");
        // The lock key is activity id plus current user id, so each user holds a separate lock per
        // activity while the form "epa_assindworkbench" is open.
        MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(activityIdStr) + RequestContext.get().getCurrUserId(), null, null, "epa_assindworkbench", OPENVIEW, true,
            "default");

        StringBuilder msg = new StringBuilder();
        // On failure require fills msg with the reason, which is then shown on the parent view
        // because this view is about to close.
        boolean require = MutexHelper.require(this.getView(), lockInfo, msg);
        if (!require) {
            // 记录isLocked为false（加锁失败），页面关闭时不释放锁
            this.getView().getPageCache().put(IS_LOCKED, "false");
            // 进行提示信息
            this.getView().getParentView().showErrorNotification(msg.toString());
            // Pushes the parent's notification to the client before this page closes itself.
            this.getView().sendFormAction(this.getView().getParentView());
            // 加锁失败关闭页面
            this.getView().close();
            return;
        }
        // 页面接收参数
        if (!ObjectUtils.isEmpty(activityIdStr)) {
            // 查询当前用户待制定指标的被考核人
            long activityId = Long.parseLong(activityIdStr.toString());
            DynamicObject[] evalObjects = APP_SERVICE.queryEvaluationObjectOfAssigner(activityId);
            // 判断evalObjects是否为空
            if (ObjectUtils.isEmpty(evalObjects)) {
                this.getView().showConfirm(ResManager.loadKDString("您暂时没有指标制定待办任务", "AssignIndicatorWorkBenchPlugin_0", "opmc-epa-opplugin", new Object[0]),
                        MessageBoxOptions.None);
                //如果没有需要制定的单据关闭表单
                this.getView().close();
                this.getView().sendFormAction(this.getView());
                return;
            }
            // Exactly one object embeds the single-person form keyed by its primary key; two or
            // more embed the batch form with the full id list.
            if (evalObjects.length == 1) {
                //当只有一个被考核人时进行如下逻辑
                showSingleIndicatorAssign(evalObjects[0]);
                // 显示单人提交按钮
                this.getView().setVisible(Boolean.TRUE, BAR_SUBMITONE);
            } else {
                //当有多个被考核人时进行如下批量制定指标逻辑
                showBatchIndicatorAssign(evalObjects, activityId);
                this.getView().setVisible(Boolean.TRUE, BAR_SUBMITBATCH);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only the "assindsubmit" operation on this form triggers the actual submit against the
        // evaluation-object entity.
        if (HRStringUtils.equals(operateKey, "assindsubmit")) {
            //获取当前页面所有被考核人id
            List<Long> objIdList = getEvalObjIdList();
            // The list is empty when the sub-view is neither known form or the batch form has no
            // cached ids, and then nothing is submitted.
            if (ObjectUtils.isEmpty(objIdList)) {
                return;
            }
            LOGGER.info("indicator submit objIdList:{}", SerializationUtils.toJsonString(objIdList));
            // 提交操作
            OperateOption option = OperateOption.create();
            // Runs the same operation key on "epa_actevalobj" for every collected id in one call;
            // its result gives the success ids and validation errors used below.
            OperationResult operationResult = OperationServiceHelper.executeOperate("assindsubmit", "epa_actevalobj",
                    objIdList.toArray(new Long[0]), option);
            // 获取所有成功操作的被考核人id
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Success ids are kept as JSON in the page cache because closedCallBack needs them
            // after the batch result dialog closes.
            getView().getPageCache().put("submitSuccessList", String.valueOf(SerializationUtils.toJsonString(successPkIds)));
            LOGGER.info("indicator submit result:{}", operationResult.toString());
            // 获取所有失败操作的被考核人及提示信息
            Map<Long, StringBuilder> failMsgMap = new HashMap<>(16);
            if (!operationResult.isSuccess()) {
                // 操作失败，取第一条校验结果
                List<ValidateResult> memberValidateErrors = operationResult.getValidateResult().getValidateErrors();
                if (!ObjectUtils.isEmpty(memberValidateErrors)) {
                    // 有校验错误
                    ValidateResult validateResult = memberValidateErrors.get(0);
                    // 获取所有校验错误的被考核人id及提示信息
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        String message = operateErrorInfo.getMessage();
                        Long pkValue = (Long) operateErrorInfo.getPkValue();
                        // Messages for the same id accumulate, e.g. "A" and "B" for id 5 give
                        // "A;\nB;\n", and the trim loop below turns that into "A;\nB;".
                        StringBuilder failMsg = failMsgMap.get(pkValue) == null ? new StringBuilder() : failMsgMap.get(pkValue);
                        failMsg.append(message).append(";").append("\n");
                        failMsgMap.put(pkValue, failMsg);
                    }
                }
            }
            // 去除末尾的换行符
            for (StringBuilder value : failMsgMap.values()) {
                // Removes exactly one trailing character, the newline, so the final ";" remains.
                value.delete(value.length() - 1, value.length());
            }
            // 获取打开的子页面，按其表单标识区分单人制定与批量制定
            IFormView view = getSubView();
            // The form id of the embedded view decides the branch: the single form gets an
            // in-place result, and any other form gets the batch dialog.
            if (StringUtils.equals(view.getFormShowParameter().getFormId(), "epa_actevalobj_single")) {
                if (operationResult.isSuccess()) {
                    // 操作成功回显成功信息，隐藏提交按钮
                    getView().showSuccessNotification(ResManager.loadKDString("提交成功", "AssignIndicatorWorkBenchPlugin_1", "opmc-epa-opplugin", new Object[0]));
                    getView().setVisible(Boolean.FALSE, BAR_SUBMITONE);
                    // 修改单人制定页面状态为查看状态
                    view.setStatus(OperationStatus.VIEW);
                    view.updateView();
                    getView().sendFormAction(view);
                } else {
                    // 操作失败弹窗失败信息，主动回显提示信息
                    List<ValidateResult> memberValidateErrors = operationResult.getValidateResult().getValidateErrors();
                    if (!ObjectUtils.isEmpty(memberValidateErrors)) {
                        ValidateResult validateResult = memberValidateErrors.get(0);
                        List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                        //主动获取错误信息并展示
                        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                            // Each error message of the first validation result is shown as a
                            // separate tip notification.
                            getView().showTipNotification(ObjectUtils.isEmpty(allErrorInfo) ? "" : operateErrorInfo.getMessage());
                        }
                    }
                }
            } else {
                // 操作结果对话框主动弹出
                showBatchSubmitOpDialog(objIdList, successPkIds, failMsgMap);
            }
        }
    }

    /**
     * @return kd.bos.form.IFormView
     * @methodName getSubView
     * @description 获取打开的页面视图对象
     */
    private IFormView getSubView() {
        // Reads the page id cached by showSingleIndicatorAssign or showBatchIndicatorAssign, so
        // this works only after one of them has run.
        String subViewPageId = this.getView().getPageCache().get("subViewPageId");
        return this.getView().getView(subViewPageId);
    }

    /**
     * @param objIdList
     * @param successPkIds
     * @param failMsgMap
     * @return void
     * @methodName showBatchSubmitOpDialog
     * @description 展示提交信息对话框
     */
    private void showBatchSubmitOpDialog(List<Long> objIdList, List<Object> successPkIds, Map<Long, StringBuilder> failMsgMap) {

        // Builds one export row per evaluation object reloaded by id, with the success flag and
        // failure reason taken from failMsgMap.
        List<Map<String, Object>> exportDataList = getExportData(objIdList, failMsgMap);
        // 导出表头
        List<HRExportHeadObject> headDataList = getExportHead();
        // 本次共为{0}人提交指标，其中
        String allNumLbl = ResManager.loadKDString("本次共为{0}人提交指标，其中",
                "AssignIndicatorWorkBenchPlugin_2", "opmc-epa-opplugin", new Object[]{objIdList.size()});
        // The success count is the size of the success list and the failure count is total minus
        // successes, e.g. 10 submitted and 7 succeeded gives "7" and "3".
        String fitnumlbl = String.valueOf(successPkIds.size());
        String fitlbl = ResManager.loadKDString("人符合条件，已成功提交",
                "AssignIndicatorWorkBenchPlugin_3", "opmc-epa-opplugin", new Object[0]);
        String nofitnumlbl = String.valueOf(objIdList.size() - successPkIds.size());
        String nofitlbl = ResManager.loadKDString("人不符合条件，提交失败",
                "AssignIndicatorWorkBenchPlugin_4", "opmc-epa-opplugin", new Object[0]);
        String finalbl = ResManager.loadKDString("注：请在引出的excel中查看提交结果详情",
                "AssignIndicatorWorkBenchPlugin_5", "opmc-epa-opplugin", new Object[0]);
        String excelName = ResManager.loadKDString("批量提交结果",
                "AssignIndicatorWorkBenchPlugin_6", "opmc-epa-opplugin", new Object[0]);

        FormShowParameter formShowParameter = new FormShowParameter();
        // The tip form receives every label, the export rows and the header list through custom
        // parameters rather than through a model.
        formShowParameter.setFormId("pbs_batchoptips");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("lbl_allnum", allNumLbl);
        formShowParameter.setCustomParam("lbl_fitnum", fitnumlbl);
        formShowParameter.setCustomParam("lbl_fit", fitlbl);
        formShowParameter.setCustomParam("lbl_nofitnum", nofitnumlbl);
        formShowParameter.setCustomParam("lbl_nofit", nofitlbl);
        formShowParameter.setCustomParam("lbl_final", finalbl);
        formShowParameter.setCustomParam("excelname", excelName);
        formShowParameter.setCustomParam("exportdatalist", exportDataList);
        formShowParameter.setCustomParam("headdatalist", headDataList);

        formShowParameter.setCaption(ResManager.loadKDString("批量提交结果", "AssignIndicatorWorkBenchPlugin_6", "opmc-epa-opplugin", new Object[0]));
        // The action id "assindsubmit" routes the close of this dialog back to closedCallBack,
        // which refreshes the batch form.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "assindsubmit"));

        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Runs after the batch result dialog closes. Using the cached success ids, it either switches
     * the whole batch form to view mode or narrows it to the ids that were not submitted.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, "assindsubmit")) {
            //根据提交成功的被考核人成功结果更新制定指标页面
            String successListStr = this.getView().getPageCache().get("submitSuccessList");
            // No cached entry or an empty list means nothing succeeded, so the batch form is left
            // unchanged.
            if (StringUtils.isEmpty(successListStr)) {
                return;
            }
            List<Long> successList = SerializationUtils.fromJsonString(successListStr, List.class);
            if (successList.size() == 0) {
                return;
            }
            List<Long> evalObjIdList = getEvalObjIdList();
            IFormView view = getSubView();
            // Equal counts mean every id succeeded. For a partial success, removeAll leaves only
            // the failed ids, e.g. ids [1, 2, 3] with success [2] leave [1, 3] for the form to
            // reload.
            if (successList.size() == evalObjIdList.size()) {
                //如果提交的记录都操作成功
                view.getPageCache().put("isViewStatus", "true");
                // 修改指标制定页面状态为查看状态
                view.setStatus(OperationStatus.VIEW);
                // 将所有被考核人作为刷新缓存
                view.getFormShowParameter().setCustomParam("evalObjectIdList", evalObjIdList);
                // 隐藏批量提交按钮
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMITBATCH);

            } else {
                //如果只有部分记录操作成功
                //对所有被考核人取差集，取到未操作的被考核人
                evalObjIdList.removeAll(successList);
                //将未操作的被考核人作为刷新缓存
                view.getFormShowParameter().setCustomParam("evalObjectIdList", evalObjIdList);
            }
            // 刷新子页面
            view.updateView();
            // The sub-view's changed status and parameters reach the client only after this form
            // action is sent.
            this.getView().sendFormAction(view);
        }

    }

    /**
     * description:获取批量提交结果展示对话框所需数据
     *
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */

    private List<Map<String, Object>> getExportData(List<Long> objIdList, Map<Long, StringBuilder> failMsgMap) {
        // 根据被考核人id查询被考核人
        DynamicObject[] objects = APP_SERVICE.queryEvaluationObjectById(objIdList);
        List<Map<String, Object>> exportDataList = new ArrayList<>(objIdList.size());
        String yes = ResManager.loadKDString("是", "AssignIndicatorWorkBenchPlugin_7", "opmc-epa-opplugin", new Object[0]);
        String no = ResManager.loadKDString("否", "AssignIndicatorWorkBenchPlugin_8", "opmc-epa-opplugin", new Object[0]);
        for (DynamicObject object : objects) {
            Map<String, Object> exportData = new HashMap<>(16);
            exportData.put("name", object.get("person.name"));
            exportData.put("number", object.get("person.number"));
            exportData.put("assgroup", getFiledLocaleValue(object, "assgroup.name"));
            exportData.put("affiliateadminorg", getFiledLocaleValue(object, "affiliateadminorg.name"));
            exportData.put("pmdperson", getFiledLocaleValue(object, "perffile.pmdperson.name"));
            exportData.put("activity", getFiledLocaleValue(object, "activity.name"));
            // An id with no entry in failMsgMap gets an empty reason and is marked as submitted
            // successfully.
            StringBuilder failMsgSb = failMsgMap.get(object.getLong("id"));
            // 获取失败原因
            String failMsg = failMsgSb == null ? "" : failMsgSb.toString();
            // 是否提交成功字段根据是否有失败信息进行展示
            exportData.put(ISSUCCESS, HRStringUtils.isEmpty(failMsg) ? yes : no);
            // 未通过校验的原因根据失败信息进行展示
            exportData.put(FAILUREREASON, HRStringUtils.isEmpty(failMsg) ? "" : failMsg);
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    /**
     * description:获取批量提交结果展示对话框所需表头
     *
     * @return java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */

    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AssignIndicatorWorkBenchPlugin_9", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AssignIndicatorWorkBenchPlugin_10", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("assgroup", ResManager.loadKDString("考核组", "AssignIndicatorWorkBenchPlugin_11", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("affiliateadminorg", ResManager.loadKDString("挂靠行政组织", "AssignIndicatorWorkBenchPlugin_12", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("pmdperson", ResManager.loadKDString("绩效人员组", "AssignIndicatorWorkBenchPlugin_13", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("activity", ResManager.loadKDString("所属考核活动", "AssignIndicatorWorkBenchPlugin_14", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject(ISSUCCESS, ResManager.loadKDString("是否提交成功", "AssignIndicatorWorkBenchPlugin_15", "opmc-epa-opplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject(FAILUREREASON, ResManager.loadKDString("未通过校验的原因", "AssignIndicatorWorkBenchPlugin_16", "opmc-epa-opplugin", new Object[0])));
        return headDataList;
    }

    /**
     * description:获取多语言字段的当前语言值
     *
     * @return java.lang.String
     */

    private String getFiledLocaleValue(DynamicObject object, String field) {
        // An empty localized value for the field maps to "" so that export cells are never null.
        ILocaleString localeString = object.getLocaleString(field);
        if (ObjectUtils.isEmpty(localeString)) {
            return "";
        }
        return localeString.getLocaleValue();
    }

    /**
     * @return java.util.List<java.lang.Long>
     * @methodName getEvalObjIdList
     * @description 获取当前页面的被考核人id
     */

    private List<Long> getEvalObjIdList() {
        IFormView view = getSubView();
        List<Long> idList = new ArrayList<>(10);
        if (StringUtils.equals(view.getFormShowParameter().getFormId(), "epa_assignind_batch")) {
            // 从批量制定指标获取id缓存
            String evalObjectIdListStr = view.getPageCache().get("evalObjectIdList");
            if (!HRStringUtils.isEmpty(evalObjectIdListStr)) {
                // cache中存储了被考核人id集合的jsonString
                idList = SerializationUtils.fromJsonString(evalObjectIdListStr, List.class);
            }
        } else if (StringUtils.equals(view.getFormShowParameter().getFormId(), "epa_actevalobj_single")) {
            // 从单人制定页面获取被考核人id
            long evalObjId = view.getModel().getDataEntity().getLong("id");
            // Collections.singletonList is immutable, so callers must not modify the list returned
            // for the single form.
            idList = Collections.singletonList(evalObjId);
        }
        return idList;
    }

    /**
     * description:用于批量指标制定页面的呈现
     *
     * @return void
     */

    private void showBatchIndicatorAssign(DynamicObject[] evalObjects, long activityId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId("epa_assignind_batch");
        showParameter.setCustomParam("activityId", activityId);
        List<Long> evalObjectIdList = Arrays.stream(evalObjects).map(evalObject -> evalObject.getLong("id"))
                .collect(Collectors.toList());
        showParameter.setCustomParam("evalObjectIdList", evalObjectIdList);

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("assindworkbenchap");
        this.getView().showForm(showParameter);
        //将打开的页面id存入缓存用于后续操作时使用
        this.getView().getPageCache().put("subViewPageId", showParameter.getPageId());
    }

    /**
     * description:用于单人指标制定页面的呈现
     *
     * @return void
     */

    private void showSingleIndicatorAssign(DynamicObject evalObject) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId("epa_actevalobj_single");
        showParameter.setPkId(evalObject.getPkValue());

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("assindworkbenchap");
        this.getView().showForm(showParameter);
        //这里记录是为了后面的提交使用
        this.getView().getPageCache().put("subViewPageId", showParameter.getPageId());
    }


}
