/*
 * Runs the upgrade page, which lists scheme and activity upgrade records from the
 * dynamic-permission update-record service in two grids and launches the two migrations. The
 * scheme grid loads when the page is created. Either grid reloads on its tab being selected, on
 * its refresh operation, and when the matching background task's window closes. beforeDoOperation
 * gates schemeupgrade and activityupgrade, and afterDoOperation dispatches the task classes for
 * those keys. The record with id 1000000 acts as the shared scheme-migration flag, and its status
 * "1" means done. Clicking a grid row that is not yet upgraded opens that record's details in a
 * modal form.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;
import kd.opmc.epa.business.task.AtivityPermUpdateTask;
import kd.opmc.epa.business.task.DynPermMigrateTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;

/**
 * 升级页面插件类
 */
public class UpgradePagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, RowClickEventListener {

    /**
     * Written to only when reading the deployment flag from the distributed cache throws.
     */
    private static final Log LOG = LogFactory.getLog(UpgradePagePlugin.class);

    /**
     * Shared service that the grid loaders query and the activity-upgrade gate checks against.
     */
    private static final DynPermUpdateRecordEntityService DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE = DynPermUpdateRecordEntityService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();

    /**
     * Status value meaning an upgrade finished. It is compared both with record status and with
     * the result columns the grids copy from it.
     */
    private static final String UPGRADE_SUCCESS_FLAG = "1";


    /**
     * Both grids register the same listener, so entryRowClick tells them apart by entry key.
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        Tab tabAp=this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
        EntryGrid schemeEntryEntity = (EntryGrid) this.getControl("schemeentryentity");
        schemeEntryEntity.addRowClickListener(this);
        EntryGrid activityEntryEntity = (EntryGrid) this.getControl("activityentryentity");
        activityEntryEntity.addRowClickListener(this);
    }

    /**
     * Only the scheme grid is filled up front; the activity grid is filled when its tab is
     * selected.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initSchemeUpdateData();
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // 方案标签页
        if ("schemetab".equals(tabKey)) {
            // Reloading on every selection means switching tabs always shows the current stored
            // state.
            this.initSchemeUpdateData();
            // 活动标签页
        } else if ("activitytab".equals(tabKey)) {
            this.initActivityUpdateData();
        }
    }

    /** 初始化活动升级数据 */
    private void initActivityUpdateData(){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //删除分录中所有行
        model.deleteEntryData("activityentryentity");
        //获取分录数据字段
        final String selectFields = "activity,status";
        // Records with no scheme and a non-zero activity are the per-activity upgrade records.
        QFilter[] qFilters = {new QFilter("scheme", "=", 0L), new QFilter("activity", "!=", 0L)};
        // Rows are grouped by status, and within each status the most recently modified come
        // first.
        String orderBy = "status asc, modifytime desc";
        DynamicObject[] activityUpdateDynObjArr = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.query(selectFields, qFilters, orderBy);
        // 实体标识 = 活动分录实体 activityentryentity
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 根据分录实体中的字段增加自定义参数 activity,activityupgraderesult,activityupdaterecord
        tableValueSetter.addField("activity");
        tableValueSetter.addField("activityupgraderesult");
        tableValueSetter.addField("activityupdaterecord");

        // Values must follow the addField order: activity id, status as the result, and the
        // record's own id. The record id is what entryRowClick later reads through
        // activityupdaterecord.id.
        for (DynamicObject activityUpdateDynObj : activityUpdateDynObjArr){
            // 按行送入分录
            tableValueSetter.addRow(new Object[]{
                    activityUpdateDynObj.getLong("activity.id"),
                    activityUpdateDynObj.getString("status"),
                    activityUpdateDynObj.getLong("id")
            });
        }

        //对实体分录“活动分录实体: activityentryentity”批量创建新分录
        model.batchCreateNewEntryRow("activityentryentity", tableValueSetter);
    }

    /** 初始化方案升级数据 */
    private void initSchemeUpdateData(){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //删除分录中所有行
        model.deleteEntryData("schemeentryentity");
        //获取分录数据字段
        final String selectFields = "name,number,status";
        // 排除方案迁移标记记录（id = 1000000），只取非活动的升级记录
        QFilter[] qFilters = {new QFilter("id", "!=", 1000000L), new QFilter("activity", "=", 0L)};
        String orderBy = "status asc, modifytime desc";
        // Uses the same status-then-newest ordering as the activity grid.
        DynamicObject[] schemeUpdateDynObjArr = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.query(selectFields, qFilters, orderBy);
        // 实体标识 = 方案分录实体schemeentryentity
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 根据分录实体中的字段增加自定义参数 schemenumber,schemename,schemeupgraderesult,schemeupdaterecord
        tableValueSetter.addField("schemenumber");
        tableValueSetter.addField("schemename");
        tableValueSetter.addField("schemeupgraderesult");
        tableValueSetter.addField("schemeupdaterecord");

        // Values follow addField order: number, name, status, then the record id that the row
        // click passes to the detail form.
        for (DynamicObject schemeUpdateDynObj : schemeUpdateDynObjArr){
            // 按行送入分录
            tableValueSetter.addRow(new Object[]{
                    schemeUpdateDynObj.getString("number"),
                    schemeUpdateDynObj.getString("name"),
                    schemeUpdateDynObj.getString("status"),
                    schemeUpdateDynObj.getLong("id")
            });
        }
        //对实体分录“方案分录实体：schemeentryentity”批量创建新分录
        model.batchCreateNewEntryRow("schemeentryentity", tableValueSetter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt){
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        // A row index of -1 means no data row was hit, so there is nothing to open.
        if (rowIndex==-1){
            return;
        }
        long updateRecordId;
        //方案页签
        if("schemeentryentity".equals(entryKey)){
            DynamicObject updateDateDynObj = this.getModel().getEntryRowEntity("schemeentryentity", rowIndex);
            //已经升级的行单击后无效果
            if (UPGRADE_SUCCESS_FLAG.equals(updateDateDynObj.getString("schemeupgraderesult"))) {
                return;
            }
            updateRecordId = updateDateDynObj.getLong("schemeupdaterecord.id");
        } else {
            DynamicObject updateDateDynObj = this.getModel().getEntryRowEntity("activityentryentity", rowIndex);
            //已经升级的行单击后无效果
            if (UPGRADE_SUCCESS_FLAG.equals(updateDateDynObj.getString("activityupgraderesult"))) {
                return;
            }
            updateRecordId = updateDateDynObj.getLong("activityupdaterecord.id");
        }
        // Reached only for rows whose result is not "1". The chosen record id goes to the detail
        // form as recordId.
        FormShowParameter formShowParameter=new FormShowParameter();
        //设置打开单据标识
        formShowParameter.setFormId("epa_activityupdateinfo");
        //设置打开形式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置自定义参数
        formShowParameter.setCustomParam("recordId", updateRecordId);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 响应点击事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate op =(AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Three checks run in order, and the first one that fails cancels the operation with a
        // tip. The first check cancels while a scheme-migration flag record exists whose status is
        // not "1".
        if ("activityupgrade".equals(operateKey)) {
            // 【活动迁移】按钮前置判定
            // 1. 方案迁移是否已完成
            QFilter qFilter = new QFilter("status", "!=", UPGRADE_SUCCESS_FLAG);
            qFilter.and(new QFilter("id","=",1000000L));
            if (DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.isExists(qFilter)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("升级考核活动前，请先升级考核计划，谢谢配合。", "UpgradePagePlugin_0", "opmc-epa-formplugin"));
                return;
            }
            // 2. 验证活动升级表数据源不为空（支持重跑）
            QFilter activityFilter = new QFilter("dynamicpermission", "=", 0L);
            // Activities with dynamicpermission 0 are the ones still waiting for migration. If
            // none remain, a rerun has nothing to do and is refused.
            if (!ACTIVITY_ENTITY.isExists(activityFilter)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前业务升级已完成，不支持重复操作。", "UpgradePagePlugin_1", "opmc-epa-formplugin"));
                return;
            }

            // 3. 判断功能实施部署
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            // The flag is kept per tenant in the customRegion cache, and a value of "1" blocks the
            // activity upgrade.
            String key = "isUpdateActivity" + RequestContext.get().getTenantId();
            try {
                if ("1".equals(cache.get(key))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。"
                            , "UpgradePagePlugin_2", "opmc-epa-formplugin"));
                }
            } catch (Exception e) {
                // A cache read failure is only logged; the operation is not cancelled and goes
                // ahead.
                String errorMsg = "cache error, read error: " + e.getMessage();
                LOG.error(errorMsg, e);
            }

        }

        // The flag record's status drives the outcome. If the record is missing, it is created
        // with id 1000000 and the run proceeds. Status "1" cancels because the upgrade is done.
        // Any other non-empty status, such as a failure, is reset to "" and the run proceeds. A
        // null or empty status counts as a run in progress and cancels.
        if ("schemeupgrade".equals(operateKey)){
            // 【方案迁移】按钮前置校验数据源是否已完成升级
            DynamicObject flagLogObj = BusinessDataServiceHelper.loadSingle("epa_dynpermupdaterecord", new QFilter[] { new QFilter("id", "=", 1000000L) });
            // 数据为空 升级记录id = 1000000 写入"方案迁移"升级记录
            if (flagLogObj == null) {
                // 初始化数据动态实体
                flagLogObj = BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
                // 升级记录id = 1000000
                flagLogObj.set("id", 1000000L);
                // 写入数据
                SaveServiceHelper.save(new DynamicObject[] { flagLogObj });
            } else {
                // 判断当次方案迁移是否已成功，已成功则弹出提示并阻止重复请求
                if (UPGRADE_SUCCESS_FLAG.equals(flagLogObj.getString("status"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成升级，请勿重复操作！"
                            , "UpgradePagePlugin_3", "opmc-epa-formplugin"));
                    // 阻止
                    args.setCancel(true);
                } else {
                    // An empty status is the in-progress marker, so clearing a failed status both
                    // permits the rerun and marks it as running.
                    if (flagLogObj.getString("status") != null && !"".equals(flagLogObj.getString("status"))) {
                        // 允许重跑的话需要将已升级失败的状态置为""，不然进度条任务失败会一直停留在此页面
                        flagLogObj.set("status", "");
                        SaveServiceHelper.save(new DynamicObject[] { flagLogObj });
                    } else {
                        // 当前有方案迁移则弹出提示并阻止重复请求
                        this.getView().showTipNotification(ResManager.loadKDString("升级中，请勿重复操作！"
                                , "UpgradePagePlugin_4", "opmc-epa-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }

    }

    /**
     * 响应操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("activityupgrade".equals(operateKey)) {
            // 按钮【activityupgrade】活动迁移
            // 活动迁移任务调度方法
            Map<String, Object> params=new HashMap<>(16);
            // The map is empty, so the task gets no extra parameters. The operation key is passed
            // as the last argument, and closedCallBack matches that same string as the action id.
            ActivityDispatchUtils.dispatch(this, params, AtivityPermUpdateTask.class.getName(),
                    ResManager.loadKDString("升级活动", "UpgradePagePlugin_5", "opmc-epa-formplugin"), true, "activityupgrade");

        }
        if ("schemeupgrade".equals(operateKey)) {
            // 按钮【schemeupgrade】方案迁移
            // 方案迁移任务调度方法
            Map<String, Object> params=new HashMap<>(16);
            // Same dispatch pattern as the activity upgrade, with the scheme key as the final
            // argument.
            ActivityDispatchUtils.dispatch(this, params, DynPermMigrateTask.class.getName(),
                    ResManager.loadKDString("权限迁移", "UpgradePagePlugin_6", "opmc-epa-formplugin"), true, "schemeupgrade");

        }

        // Both refresh operations rebuild their grid from stored records without dispatching
        // anything.
        if ("refreshscheme".equals(operateKey)) {
            this.initSchemeUpdateData();
        }
        if ("refreshactivity".equals(operateKey)) {
            this.initActivityUpdateData();
        }

    }

    /**
     * 响应回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        // 获取关闭回调区域标识
        final String actionId = event.getActionId();
        // The rows are queried again so the grid shows the finished task's results, and updateView
        // then pushes the rebuilt entry to the client.
        if ("activityupgrade".equals(actionId)) {
            // Rows are queried again so the grid shows the results of the finished task.
            this.initActivityUpdateData();
            this.getView().updateView("activityentryentity");
        }

        if ("schemeupgrade".equals(actionId)) {
            // Mirrors the activity case, reloading and pushing the scheme grid after the scheme
            // task closes.
            this.initSchemeUpdateData();
            this.getView().updateView("schemeentryentity");
        }
    }


}
