/*
 * Shows a confirmation dialog before an evaluation task is submitted, and performs the submit.
 * Before binding, it builds one row per area subtotal from the JSON custom parameter
 * "areaSubTotalList" and formats the total score, adding the level when allowed. Clicking the OK
 * button submits the task named by the "taskId" custom parameter through the shared application
 * service. On success it asks each child page listed in "subEvalRecordPageList" to sync
 * indicators, marks the task's indicator records as not editable, releases the task lock,
 * refreshes the parent (and the grandparent when it is the cross-process list) and closes. On any
 * failure it shows a tip and stays open; every input comes from the show parameter's custom params
 * or the parent's page cache.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.EvalSubmitShowInfoDto;

/**
 * @Description 评价记录提示确认页面
 */
public class EvaluateSubmitTipsDynamicPlugin extends AbstractFormPlugin {
    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";

    private static final Log LOG = LogFactory.getLog(EvaluateSubmitTipsDynamicPlugin.class);

    /**
     * Singleton service shared by all instances; it performs both the submission and the four
     * editability updates.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * Key of the confirm button; registerListener and click both match on this value, so the
     * control key and this constant must agree.
     */
    public static final String BTNOK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The dynamic rows and total label are built before data binding so the generated controls
        // exist when the form first renders.
        this.setEntryAndTextData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() never receives events from the OK button.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the OK button triggers work; clicks from any other control fall through to the
        // empty default.
        switch (key){
            case BTNOK:
                submitTask();
                break;
            default:
                break;
        }
    }

    /**
     * Submits, then runs the follow-up steps only when submitSuccess is still true; the false
     * result and both catch blocks all leave it false, so the dialog stays open with a tip.
     */
    public void submitTask(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 考核评估任务ID
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        // 提交成功标识
        boolean submitSuccess = true;
        try {
            long submitStart = System.currentTimeMillis();
            // A false return is treated as a failure without an exception and gets the generic
            // localized tip below.
            submitSuccess = APP_SERVICE.submitEvalTask(taskId);
            // 1.2 提交任务
            if (submitSuccess) {
                // 通知子页面同步指标数据
                syncIndicatorDataInfo(formShowParameter);
            } else {
                String tips = ResManager.loadKDString("提交失败，请联系管理员查看。",
                        "EvaluateSubmitTipsDynamicPlugin_0", "opmc-epa-opplugin");
                this.getView().showTipNotification(tips);
            }
            // The measured time covers the service call plus child syncing, and is logged only
            // when no exception was thrown.
            long submitEnd = System.currentTimeMillis();
            long submitCost = submitEnd - submitStart;
            StringBuilder submitTimeLog = new StringBuilder();
            submitTimeLog.append("EvaluateSubmitTipsDynamicPlugin submitEvalTask use time:").append(submitCost).append("ms");
            LOG.error(submitTimeLog.toString());
        } catch (KDBizException bizException) {
            String message = bizException.getMessage();
            this.getView().showTipNotification(message);
            submitSuccess = false;
        } catch (Exception e){
            submitSuccess = false;
            LOG.error("evasubmit task error：", e);
            String tips = ResManager.loadKDString("提交失败，请联系管理员查看。",
                    "EvaluateSubmitTipsDynamicPlugin_0", "opmc-epa-opplugin");
            this.getView().showTipNotification(tips);
        }
        // 3.提交成功后，关闭页面；失败不关闭，停留在当前页面
        if(submitSuccess){
            // 3.1 更新【明细指标项】列表的指标项'可填报'字段为否
            updateIsCanEdit(taskId);
            // 3.2 关闭明细评价页面，将行数据数据回写到列表
            long refreshStart = System.currentTimeMillis();
            // Releases the lock held under entity "epa_actevalobj_eval" and group "nodeview" for
            // this task ID; the result is only logged, so a failed release does not stop the
            // refresh or close.
            boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId); // 提交后解除
            LOG.info("acteval mutex release taskid:{},release:{}", taskId, release);
            // The parent is switched to view status before its refresh, so the reloaded page is
            // read-only after submission.
            this.getView().getParentView().setStatus(OperationStatus.VIEW);
            OperateOption option = OperateOption.create();
            // Every operation this dialog invokes on other views (refresh, syncindicator, save)
            // carries the same "ishasright" variable.
            option.setVariableValue("ishasright","true");
            this.getView().getParentView().invokeOperation("refresh",option);
            // Sends the parent view's pending actions through this view, so the parent's refresh
            // reaches the client in this response.
            this.getView().sendFormAction(this.getView().getParentView());
            long refreshEnd = System.currentTimeMillis();
            long refreshCost = refreshEnd - refreshStart;
            StringBuilder refreshTimeLog = new StringBuilder();
            refreshTimeLog.append("EvaluateSubmitTipsDynamicPlugin REFRESH use time:").append(refreshCost).append("ms");
            LOG.error(refreshTimeLog.toString());
            // 上上级页面为跨流程评估列表时，同样刷新该列表
            long parentRefreshStart = System.currentTimeMillis();
            // When there is no grandparent, or it is not the cross-process list, only the direct
            // parent is refreshed.
            if(this.getView().getParentView().getParentView() != null){
                String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                if("epa_actevalobj_eval_multi".equals(parentViewEntityId)){
                    // "isEmptyPage" is "true" only for the duration of the refresh call and is
                    // reset to "false" right after, so the order put, invoke, put must be kept for
                    // the list to see the flag during its refresh.
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage","true");
                    OperateOption option1 = OperateOption.create();
                    option1.setVariableValue("ishasright","true");
                    this.getView().getParentView().getParentView().invokeOperation("refresh",option1);
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage","false");
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    long parentRefreshEnd = System.currentTimeMillis();
                    StringBuilder parentRefreshTimeLog = new StringBuilder();
                    parentRefreshTimeLog.append("EvaluateSubmitTipsDynamicPlugin REFRESH2 use time:").append(parentRefreshEnd - parentRefreshStart).append("ms");
                    LOG.error(parentRefreshTimeLog.toString());
                }
            }
            // Closing comes last, after every refresh has been issued; failure paths never reach
            // it.
            this.getView().close();
        }
    }

    /**
     * 根据考核评估任务ID更新【明细指标项】列表的指标项'可填报'字段为否
     *
     * @param taskId 考核评估任务ID
     */
    private void updateIsCanEdit(String taskId) {
        // A null or blank taskId skips all updates; any other value must parse as a long, or
        // parseLong throws NumberFormatException.
        if(null == taskId || "".equals(taskId.trim())){
            return;
        }
        List<Long> taskIds = new ArrayList<>(10);
        taskIds.add(Long.parseLong(taskId));
        // The four update calls each receive the same single-ID list with false, so every listed
        // record kind of this task becomes non-editable.
        APP_SERVICE.updateGenIndRecordCanEditByTask(taskIds,false);
        APP_SERVICE.updateAddSubIndRecordCanEditByTask(taskIds,false);
        APP_SERVICE.updateAttachIndRecordCanEditByTask(taskIds,false);
        APP_SERVICE.updateCustomRecordCanEditByTask(taskIds,false);
    }

    /**
     * 通知各子页面执行指标同步操作
     * @param formShowParameter
     */
    private void syncIndicatorDataInfo(FormShowParameter formShowParameter){
        // 获取subEvalRecordPageList的参数
        String subEvalRecordPageListStr = (String) formShowParameter.getCustomParam("subEvalRecordPageList");
        // A blank parameter means there are no child pages to sync.
        if (!HRStringUtils.isBlank(subEvalRecordPageListStr)) {
            // 获取子页面的列表
            List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
            if(subEvalRecordPageList != null){
                for (String subEvalRecordPage : subEvalRecordPageList) {
                    // 获取子页面
                    IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                    // 调用子页面的指标同步操作
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright","true");
                    // Pages are synced one at a time in list order, each by its own
                    // "syncindicator" operation.
                    subAreaPage.invokeOperation("syncindicator",option);
                }
            }
        }
    }

    /**
     * 调用子页面数据保存的方法
     */
    protected void invokeSaveOp() {
        // The "isInvokeOperation" flag is written to the parent cache before save is invoked, so
        // it is present while the parent's save runs.
        this.getView().getParentView().getPageCache().put("isInvokeOperation","true");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        this.getView().getParentView().invokeOperation("save",option);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 根据传入的参数生成动态明细项
     */
    private void setEntryAndTextData() {
        // Reads subtotal rows, the total score, rounding settings and display flags from the
        // custom params, then rebuilds the row panel and the total label.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String jsonStr =  (String)formShowParameter.getCustomParam("areaSubTotalList");
        List<EvalSubmitShowInfoDto> list = new ArrayList<>(10);
        // A blank parameter leaves the list empty, which shows the tips panel and produces no
        // rows.
        if(!HRStringUtils.isBlank(jsonStr)){
            list = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(jsonStr, EvalSubmitShowInfoDto.class);
        }
        // The tips panel is hidden by default and shown only when no subtotal rows arrive.
        this.getView().setVisible(false, new String[] {"tipsflex"});
        if(list == null || list.isEmpty()){
            this.getView().setVisible(true, new String[] {"tipsflex"});
        }
        // 1.流式布局
        FlexPanelAp listApFlex = new HRFlexPanelAp.Builder("arealistap")
                .setDirection("column").setAlignItems("flex-start")
                .setJustifyContent("stretch").setWrap(false).setPaddingTop("6px")
                .setPaddingBottom("6px").setGrow(1).setShrink(1)
                .build();
        // 1.列表的每一行都用流式布局
        if(list != null){
            for (int i = 0; i < list.size(); i++){
                // Keys are built from the index: row 0 gets "arealistitemap0" with labels
                // "arealistitemap0_name" and "arealistitemap0_val". Row 1 gets "arealistitemap1",
                // so the keys stay unique within the panel.
                String areaItem = "arealistitemap" + i;
                String paddingRight = "40px";
                // Right padding narrows from 40px to 32px at four or more rows, e.g. 3 rows keep
                // 40px and 5 rows use 32px.
                if(list.size() >= 4){
                    paddingRight = "32px";
                }
                FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(areaItem)
                        .setDirection("row").setJustifyContent("space-between").setAlignItems("center")
                        .setWrap(false).setWidth("100%").setHeight("auto")
                        .setMarginTop("6px").setMarginBottom("6px").setPaddingLeft("4px")
                        .setPaddingRight(paddingRight).setGrow(0).setShrink(0)
                        .setBackColor("#ffffff")
                        .build();
                EvalSubmitShowInfoDto infoDto = list.get(i);
                // 2.1 创建明细项指标名称label
                String name = infoDto.getName();
                LabelAp nameAp = new LabelAp();
                String nameId = areaItem + "_name";
                nameAp.setId(nameId);
                nameAp.setKey(nameId);
                nameAp.setName(new LocaleString(name));
                nameAp.setFontSize(12);
                nameAp.setWidth(new LocaleString("260px"));
                nameAp.setForeColor("#212121");
                nameAp.setFontWeight("400");
                nameAp.setAutoTextWrap(false);
                nameAp.setParentId(areaItem);
                tableItemAp.getItems().add(nameAp);
                // 2.2 创建明细项指标值label
                String score = String.valueOf(infoDto.getScore());
                LabelAp valueAp = new LabelAp();
                String valueId = areaItem + "_val";
                valueAp.setId(valueId);
                valueAp.setKey(valueId);
                valueAp.setFontSize(14);
                valueAp.setFontWeight("600");
                valueAp.setWidth(new LocaleString("60px"));
                valueAp.setTextAlign("right");
                valueAp.setForeColor("#ff991c");
                valueAp.setName(new LocaleString(score));
                valueAp.setAutoTextWrap(false);
                valueAp.setParentId(areaItem);
                tableItemAp.getItems().add(valueAp);
                listApFlex.getItems().add(tableItemAp);
            }
        }
        // The rows exist only in this generated metadata and are rebuilt each time beforeBindData
        // runs.
        getView().updateControlMetadata(listApFlex.getKey(), listApFlex.createControl());
        // 页签数据
        // 小数点位数，默认2
        Integer numAccuracy = formShowParameter.getCustomParam("numAccuracy")==null ? Integer.valueOf(2):(Integer)formShowParameter.getCustomParam("numAccuracy");
        // 舍入类型，默认四舍五入
        Integer scaleType = formShowParameter.getCustomParam("scaleType")==null ? Integer.valueOf(4):(Integer)formShowParameter.getCustomParam("scaleType");

        BigDecimal totalScore = getTotalScore(formShowParameter);
        // With the defaults, 85.456 becomes 85.46; stripTrailingZeros then turns 90.00 into 9E+1,
        // and toPlainString prints it as "90".
        totalScore = totalScore.setScale(numAccuracy, scaleType);
        String totalLevel = (String) formShowParameter.getCustomParam("totalLevel");
        StringBuilder builder = new StringBuilder();
        if (null != totalScore) {
            // 去掉后面所有的0
            builder.append(totalScore.stripTrailingZeros().toPlainString());
        }
        // The level is appended only when present and when the parent's "ole" display setting is
        // true. Since a missing total becomes zero, the text reads e.g. "90/A" or "0/A".
        if (!HRStringUtils.isBlank(totalLevel) && isDisplayOle()) {
            if (!HRStringUtils.isBlank(builder.toString())) {
                builder.append("/");
            }
            builder.append(totalLevel);
        }
        Boolean isShowInFlow = formShowParameter.getCustomParam("isShowInFlow")==null ?Boolean.FALSE:(Boolean)formShowParameter.getCustomParam("isShowInFlow");
        // 跨流程评价且不显示总分等级
        Boolean isCrossEvaluate = formShowParameter.getCustomParam("isCrossEvaluate")==null ?Boolean.FALSE:(Boolean)formShowParameter.getCustomParam("isCrossEvaluate");
        // The label and its caption are shown only for non-empty text when isShowInFlow is true
        // and isCrossEvaluate is false; in every other case both are hidden.
        if (!HRStringUtils.isBlank(builder.toString()) && isShowInFlow && !isCrossEvaluate) {
            this.getView().setVisible(true, new String[]{"labelap","totalscore"});
            Label control = this.getControl("totalscore");
            control.setText(builder.toString());
        }else{
            this.getView().setVisible(false, new String[]{"labelap","totalscore"});
        }

    }

    /**
     * Parses the "sumPermSetting" JSON from the parent's page cache and returns its
     * ole.displayItem value; a missing cache entry or missing "ole" key gives false.
     */
    private Boolean isDisplayOle() {
        boolean flag =  false;
        String sumPermSettingStr = this.getView().getParentView().getPageCache().get("sumPermSetting");
        if(sumPermSettingStr != null){
            HashMap<String, Object> sumPermSetting = (HashMap<String, Object>)SerializationUtils.fromJsonString(sumPermSettingStr,HashMap.class);
            if(sumPermSetting.get("ole") != null){
                HashMap<String,Object> oleMap = (HashMap<String, Object>) sumPermSetting.get("ole");
                flag = (Boolean)oleMap.get("displayItem");
            }
        }
        return flag;
    }

    /**
     * Converts Integer, Long or String values to BigDecimal by their text form and casts any other
     * value directly; e.g. "87.5" gives 87.5, and a missing value gives BigDecimal.ZERO.
     */
    private static BigDecimal getTotalScore(FormShowParameter formShowParameter)
    {
        Object totalScoreObj = formShowParameter.getCustomParam("totalScore");
        BigDecimal totalScore;
        if (totalScoreObj instanceof Integer || totalScoreObj instanceof Long) {
            totalScore = new BigDecimal(totalScoreObj.toString());
        } else if (totalScoreObj instanceof String) {
            totalScore = new BigDecimal((String)totalScoreObj);
        } else {
            totalScore = (BigDecimal)totalScoreObj;
        }

        if (null==totalScore) {
            totalScore = BigDecimal.ZERO;
        }
        return totalScore;
    }
}
