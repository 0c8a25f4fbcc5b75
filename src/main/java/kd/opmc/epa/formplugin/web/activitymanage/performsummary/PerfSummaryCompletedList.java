/*
 * Lists the evaluation objects of one activity whose performance summary is already complete, and
 * lets the user reset summaries, open a result dialog and export results. Nearly every hook reads
 * the activity id from the show parameter's custom param "activity". setFilter limits rows to
 * summarized object ids, while beforeCreateListDataProvider and beforeCreateListColumns hand that
 * id to ListUtil for score, level and decimal handling. Export needs a fixed order:
 * beforeDoOperation stores activityId and exportSource in the page cache, beforeShowConfirmMessage
 * reads them back as JSON ext params, and beforeWriteData delegates row assembly. The reset
 * operation ends by invoking "refresh", whose afterDoOperation branch updates summary counts in
 * the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

/**
* <p>已考核对象</p>
*/
public class PerfSummaryCompletedList extends EvalObjBaseList implements HRExportPlugin {
    /**
     * Service singletons are held in static fields and shared by every instance of this plugin.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();
    private static final ActEvalObjAdjApplicationService ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE = ActEvalObjAdjApplicationService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();


    /**
     * Loads the full evaluation objects for the rows selected in the list, used by the reset
     * operation.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Each primary key is turned into text and parsed, so a key whose text is not a whole
        // number throws NumberFormatException.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    //已考核绩效汇总，设置分级分档结果和等级结果
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The cast needs "activity" stored as a Long; any other boxed type throws
        // ClassCastException.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ListUtil.setScoreAndLevel(args, activityId);

    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
            String fieldName = args.getFieldName();
            // Only the group-name filter F7 is narrowed; the other fields keep the base class
            // filters.
            if ("mpgroup.name".equals(fieldName)) {
                List<QFilter> qFilters = args.getQfilters();
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_mpgroup");
                // Reads the ids of the epa_mpgroup records tied to this activity, so the F7 offers
                // only this activity's groups.
                DynamicObject[] groupibjs = baseServiceHelper.queryOriginalArray("id", new QFilter[]{new QFilter("activity", "=", activityId)});
                List<Long> id = Stream.of(groupibjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("id","in",id));
            }
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Asks the adjustment service which objects of the activity are summarized; the id filter
        // then hides every other object.
        List<Long> objIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryPerfSummaryedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        filterEvent.getQFilters().add(filter);

        //默认排序 根据绩效汇总时间、绩效档案的所属调整部门进行排序、绩效档案的编号
        filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the reset and template-export keys get extra handling; other keys pass through
        // after the base class hook.
        switch (operateKey) {
            case "donothing_resetsumresult":
                this.resetEvalPerfSum(args);
                break;
            case "export_from_impttpl_hr":
                IPageCache pageCache = this.getView().getPageCache();
                Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // String.valueOf turns a missing activity into the text "null" rather than
                // failing.
                pageCache.put("activityId", String.valueOf(activity));
                // For this key the stored value is "epa_tobeperfsum_export_from_impttpl_hr", which
                // the result service later receives as a parameter.
                pageCache.put("exportSource", "epa_tobeperfsum" + "_" + operateKey);
                break;
            default:

                 break;
            }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "refresh":
                // Unlike "activity", "prenode" must arrive as an Integer, and it is widened to
                // Long here.
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                ActManageUtils.refreshPerformSummaryCount(this.getView(), this.getView().getParentView(), prenode, activityId);
                break;
            default: break;
        }
    }

    /**
     * Resets the summary of the selected objects for the current node and reports the result, then
     * refreshes the list.
     */
    private void resetEvalPerfSum(BeforeDoOperationEventArgs args) {
        DynamicObject[] evalDyArr = this.getEvaluationObjects();
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();

        // Unboxing to int means a missing "nodeindex" throws NullPointerException.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The domain service appends failure details to message and returns how many objects
        // failed.
        int failureCount = PERF_SUM_DOMAIN_SERVICE.dealResetEvalSum(message, evalDyArr,nodeIndex,activityId);
        //展示操作结果
        if (failureCount > 0) {
            // With 5 rows selected and 2 failures, the title reads as total 5, success 3, failure
            // 2, and the failure details form the message body.
            String title = ResManager.loadKDString("共{0}条：成功{1}条，失败{2}条", "PerfSummaryCompletedList_0", "opmc-epa-formplugin",
                    totalCount, totalCount - failureCount, failureCount);

            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            // Both branches invoke refresh, which reloads the list and passes through
            // afterDoOperation to update the parent view counts.
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "PerfSummaryCompletedList_1", "opmc-epa-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // The export page id resolves the list view without plugins, so the values cached in
        // beforeDoOperation can be read back.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get("activityId");
        String exportSource = pageCache.get("exportSource");
        // Capacity 2 fits the two export parameters.
        Map<String, String> params = new HashMap<>(2);
        params.put("activityId",activityId);
        params.put("exportSource",exportSource);
        // The parameters travel to the export as one JSON string; a key that was never cached is
        // carried as null.
        args.setExtParams(SerializationUtils.toJsonString(params));
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // When there are no template rows, nothing is passed to the result service.
        if (tplDataRows.isEmpty()) {
            return;
        }
        PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args, tplDataRows);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        switch (fieldName){
            // Only the archive name link opens the result dialog; other links do nothing here.
            case "perffile_name" : this.ShowResultForm();
                break;
            default:break;
        }
        // The click is cancelled for every field, so the list's default hyperlink navigation never
        // runs.
        args.setCancel(true);
    }

    private void ShowResultForm() {
        Object focusRowPkId = this.getFocusRowPkId();
        // The focused row's key is parsed as a Long to load the evaluation object.
        DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(Long.parseLong(focusRowPkId.toString()));
        // A filled mprealrule reference decides whether there is a summary result to show.
        boolean existRule = actEvalObj.getDynamicObject("mprealrule") != null;
        //查询结果汇总记录
        if (existRule) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_mpresultdialog");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.VIEW);
            // The dialog receives the focused row's key object unchanged under "actObjId".
            formShowParameter.setCustomParam("actObjId", focusRowPkId);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("无结果汇总记录。", "PerfSummaryCompletedList_2", "opmc-epa-formplugin"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // ListUtil formats the decimal display of the "mpsop" column using settings from this
        // activity.
        ListUtil.decimalDisplayeFormatHandle(args,activityId,"mpsop");
    }


    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom summing is switched off before the base class hook runs.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }


}
