/*
 * Backs the list of dynamic-permission upgrade records for assessment activities and launches the
 * activity upgrade. The list is filtered to records with no scheme. Cells whose value formats to
 * "1" lose their link, and clicking a linked status cell opens a modal detail form with the record
 * id. Before activity_update runs, beforeDoOperation blocks it in three cases: a scheme lacks an
 * upgrade record with status "1", no activity still has dynamicpermission 0, or a tenant-wide
 * cache flag is set. afterDoOperation then dispatches AtivityPermUpdateTask only when the
 * operation succeeded.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService;
import kd.opmc.epa.business.task.AtivityPermUpdateTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;

/**
 * 升级活动信息列表插件
 */
public class EpaActivityDynPermRecordListPlugin extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(EpaActivityDynPermRecordListPlugin.class);
    private final static SchemeBaseInfoEntityService SCHEME_BASE_INFO_ENTITY_SERVICE = SchemeBaseInfoEntityService.getInstance();
    private final static DynPermUpdateRecordEntityService DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE = DynPermUpdateRecordEntityService.getInstance();
    private final static AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
    /**
     * Operation key checked in both beforeDoOperation and afterDoOperation, so the two handlers
     * react to the same operation.
     */
    private final static String ACTIVITY_UPDATE = "activity_update";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "status":
                // Cancelling stops the platform's default link handling so only the custom detail
                // form opens.
                args.setCancel(true);
                this.showPage(args);
                break;
            default:
                break;
        }
    }

    /**
     * 重写打包事件方法
     *
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        evt.getSource();
        Object formatValue = evt.getFormatValue();
        // Cells formatted as "1" have their column key added to the no-link set, so those cells
        // show plain text and never reach billListHyperLinkClick.
        if (formatValue != null && formatValue.toString().equals("1")) {
            evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getKey());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 显示异常信息
     *
     * @param args
     */
    private void showPage(HyperLinkClickArgs args) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_activityupdateinfo");
        // The id comes from the list's current selected row rather than from the click arguments,
        // and the cast expects a Long primary key.
        Long recordId = (Long) ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        //以模态窗口打开
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // EpaActivityFailInfoPlugin reads this same "recordId" parameter to load the record's
        // trace id and exception text.
        formShowParameter.setCustomParam("recordId", recordId);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void setFilter(SetFilterEvent evt) {
        //1.默认过滤
        super.setFilter(evt);
        //1.1筛选数据为考核活动数据
        QFilter qFilter = new QFilter("scheme", "=", 0L);
        // A scheme of 0 means the record references no scheme, which keeps this list to
        // activity-level records.
        evt.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        //操作标识
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case ACTIVITY_UPDATE:
                //判断是否存在未升级的数据（1.存在未升级的考核计划，不允许考核升级；2.不存在未升级的考核计划，但存在未升级的考核活动，不允许升级考核活动。3.不存在未升级的考核计划，且不存在未升级的考核活动，允许升级）
                //1.查询升级记录中的考核计划id列表
                QFilter qFilter = new QFilter("activity", "=", 0L);
                qFilter.and(new QFilter("status", "=", "1"));
                DynamicObject[] dyns = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.query("scheme", new QFilter[]{qFilter});
                List<Long> schemeIds = Arrays.stream(dyns).map(data -> data.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());
                //2.判断未升级的考核计划是否存在
                QFilter schemeQFilter = new QFilter("id", "not in", schemeIds);
                boolean exists = SCHEME_BASE_INFO_ENTITY_SERVICE.isExists(schemeQFilter);
                if (exists) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("升级考核活动前，请先升级考核计划，谢谢配合。", "EpaActivityDynPermRecordListPlugin_0",
                            "opmc-epa-formplugin",
                            new Object[0]));
                    return;
                }
                //3.判断是否存在未升级的考核活动
                QFilter qFilter6 = new QFilter("dynamicpermission", "=", 0L);
                boolean existActivity = ACTIVITY_ENTITY.isExists(qFilter6);
                if (!existActivity) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务升级已完成，不支持重复操作。", "EpaActivityDynPermRecordListPlugin_1",
                            "opmc-epa-formplugin",
                            new Object[0]));
                    return;
                }
                //并且判断缓存中是否标记为"正在升级"
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                // The key includes the tenant id, so an in-progress flag set for one tenant does
                // not block another tenant sharing the cache region.
                String key = "isUpdateActivity" + RequestContext.get().getTenantId();
                try {
                    // Only the exact text "1" blocks; a missing or different value lets the
                    // operation proceed.
                    if ("1".equals(cache.get(key))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。", "EpaActivityDynPermRecordListPlugin_2",
                                "opmc-epa-formplugin",
                                new Object[0]));
                        return;
                    }
                } catch (Exception e) {
                    String errorMsg = "cache error, read error: " + e.getMessage();
                    LOG.error(errorMsg, e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        this.getSelectedRows();
        // An empty operation result counts as a failure, so no task is dispatched.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        switch (operateKey) {
            case ACTIVITY_UPDATE:
                if (!isSuccess) {
                    break;
                }
                // The upgrade task receives an empty parameter map and is identified by class
                // name. It runs only when the operation key matches and the operation succeeded.
                Map<String, Object> params = new HashMap<>(16);
                // The task is named by its class name and is passed a localized title, a true flag
                // and the operation key; how these are used is decided inside
                // ActivityDispatchUtils.
                ActivityDispatchUtils.dispatch(this, params, AtivityPermUpdateTask.class.getName(), ResManager.loadKDString("升级活动", "EpaActivityDynPermRecordListPlugin_3",
                                "opmc-epa-formplugin", new Object[0]),
                        true, ACTIVITY_UPDATE);
                break;
            default:
                break;
        }
    }

}
