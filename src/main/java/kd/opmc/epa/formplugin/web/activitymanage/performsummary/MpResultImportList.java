/*
 * Restricts the list to rows awaiting performance summary for the activity and node index passed
 * in by the opening page, optionally narrowed to the selected ids. It then carries export
 * parameters across two export callbacks. When the export operation starts, beforeDoOperation
 * stores the activity id and an export source in the list's page cache. beforeShowConfirmMessage
 * later reads both back through the page id and serializes them as ext params. beforeWriteData
 * hands non-empty template rows to the domain service to fill. The cache values exist only if
 * beforeDoOperation ran for that page first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * <p> 指标结果导入导出--列表插件
 */
public class MpResultImportList extends HRDataBaseList implements HRExportPlugin {

    /**
     * One service instance is shared by the list filter and the export row assembly.
     */
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();
    /**
     * These keys name both the page-cache entries and the ext-param entries, so the params map
     * mirrors the cache one to one.
     */
    final static String ACTIVITY_ID = "activityId";
    final static String EXPORT_SOURCE = "exportSource";

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // 获取表单显示参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //从上一页面获取活动
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        //活动节点
        int nodeIndex = (int) formShowParameter.getCustomParam("nodeindex");
        // 所有待绩效汇总过滤条件
        QFilter commonFilter = PERF_SUM_RESULT_DOMAIN_SERVICE.getToBePerfSumCommonFilter(nodeIndex);
        //将当前活动过滤条件加入
        commonFilter.and("activity", "=", activityId);
        // 获取勾选的人员
        JSONArray selectdIds = (JSONArray) formShowParameter.getCustomParam("selectIds");
        // With no selection, or an empty one, the filter covers every awaiting row of the
        // activity; the empty check keeps an empty "in" clause out of the query.
        if (selectdIds != null) {
            List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
            if (selectedIdList.size() > 0) {
                commonFilter.and("id", "in", selectedIdList);
            }
        }
        // The combined filter holds the node's common condition, the activity and the optional id
        // list, all joined with AND.
        filterEvent.getQFilters().add(commonFilter);
        // 列表排序规则
        filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        IPageCache pageCache = getView().getPageCache();
        // Only the export operation stores parameters; every other operation falls through to
        // default and leaves the cache unchanged.
        switch (operateKey) {
            // 导出
            case "export_from_impttpl_hr":
                // 获取表单传入的活动参数
                Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
                // 参数缓存
                pageCache.put(MpResultImportList.ACTIVITY_ID, String.valueOf(activity));
                // The source is the operation key with a fixed prefix, for example
                // "epa_tobeperfsum_export_from_impttpl_hr".
                pageCache.put(MpResultImportList.EXPORT_SOURCE, "epa_tobeperfsum_" + operateKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // The export framework supplies the list's page id. A plugin-free view is enough here,
        // because only its page cache, filled earlier by beforeDoOperation, is needed.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        // 从页面缓存获取导出参数
        String activityId = pageCache.get(MpResultImportList.ACTIVITY_ID);
        String exportSource = pageCache.get(MpResultImportList.EXPORT_SOURCE);
        Map<String, String> params = new HashMap<>(2);
        params.put(MpResultImportList.ACTIVITY_ID, activityId);
        params.put(MpResultImportList.EXPORT_SOURCE, exportSource);
        // The two cache values travel to the export framework as one JSON object string.
        args.setExtParams(SerializationUtils.toJsonString(params));
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        // 执行接口默认实现的逻辑
        HRExportPlugin.super.beforeWriteData(args);
        // 获取导出行数据
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // An empty export writes nothing extra, and the domain service is not called.
        if (tplDataRows.isEmpty()) {
            return;
        }
        // 组装导出数据
        PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args, tplDataRows);
    }

}
