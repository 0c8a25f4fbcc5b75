/*
 * Lists the evaluation objects of one activity that have reached the confirmed stage, and fills in
 * their confirmation times and an operation link text. setFilter picks the rows: it uses the
 * object's completed status once the process query reports its first flag, and otherwise uses the
 * ids of objects whose evaluation records sit at the confirmed node. For each page,
 * beforePackageData loads those records into activityRecordMap, and packageData then reads that
 * map cell by cell, so the two must run in that order for the same page. Operations are blocked
 * when the permission check returns a message, and a refresh also refreshes the confirm count.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

public class ConfirmedList extends EvalObjBaseList {

    /**
     * Used once per page in beforePackageData to fetch the evaluation records of the visible rows.
     */
    private final static ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE =
            ActivityEvaluationObjectApplicationService.getInstance();
    /**
     * 操作
     */
    private static final String OPERATION = "operation";
    /**
     * 评估记录服务
     */
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY =
            ActivityObjRecordEntityService.getInstance();
    /**
     * 流程当前节点执行服务
     */
    private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE =
            ProcessExecuteApplicationService.getInstance();


    /**
     * Holds evaluation records grouped by evaluation object id, for the current page only.
     * beforePackageData replaces it, and setActRecordFormatValue reads it. It starts empty, so
     * cells packaged before any page load find no records and keep their default values.
     */
    private Map<Long, List<DynamicObject>> activityRecordMap = new HashMap<>(16);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListUtils.filterContainerInit(this.getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        ListUtils.specialFilterHandle(this.getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.CFLOP.getCode());
        // The activity id comes from the form's custom parameter "activity" and scopes both
        // branches below.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 流程节点是否跳至已确认 或 已完成
        Tuple<Boolean, Boolean> lastNodeEndState = PROCESS_EXECUTE_APPLICATION_SERVICE
                .queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.CONFIRMED);
        // When item1 is true, rows are chosen by the object's own completed status within the
        // activity. Otherwise rows are chosen through the confirmed-node records. Both branches
        // use the same ordering: newest modification first, then file bill number.
        if (lastNodeEndState.item1) {
            List<QFilter> qFilters = filterEvent.getQFilters();
            QFilter qFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
            qFilter.and(new QFilter("activity", "=", activityId));
            qFilters.add(qFilter);
            filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
        } else {
            // 获取 评估记录 的 评估节点是'已确认'的 评估对象id
            List<Long> objIds = ACTIVITY_RECORD_ENTITY.queryEvalObjIdByActivityIdAndNode(
                    activityId, AssessNodeStatusEnum.CONFIRMED);
            QFilter filter = new QFilter("id", "in", objIds);
            filterEvent.getQFilters().add(filter);
            filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // Only the ids on the current page are collected, so the map never holds records for rows
        // outside this page.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        activityRecordMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // The event source is treated as the column being packaged. Columns other than the three
        // keys below keep their unchanged value.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) source;
        switch (columnDesc.getKey()) {
            // The end-time column shows the record's endtime, while the start-time column shows
            // its createtime.
            case "assessendtime":
                setActRecordFormatValue("endtime", evt);
                break;
            case "assessstarttime":
                setActRecordFormatValue("createtime", evt);
                break;
            case OPERATION:
                setOperationFormatValue(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ListUtils.listGradeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.CFSOP.getCode(),
                AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListUtils.decimalDisplayeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.CFSOP.getCode());
        ListUtils.cycleTypeHandle(args, this.getView());
    }

    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = activityRecordMap.get(actEvalObj.getLong("id"));
        // An object without records leaves the time cell as it was.
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        // Takes the first record, in the order the service returned them, that is at the confirmed
        // node and whose node status is either CONFIRMED or END_CONFIRM. Any later matching
        // records are ignored.
        actRecords.stream().filter(actRecord -> {
                    return actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMED.getNodeId();
                })
                .filter(actRecord ->
                        HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMED.getStatus()) ||
                                HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.END_CONFIRM.getStatus()))
                .findFirst().ifPresent(actRecord -> dataEvent.setFormatValue(DateUtils.formatTimeUser(actRecord.getDate(key))));
    }

    private void setOperationFormatValue(PackageDataEvent dataEvent) {
        // Every row's operation column shows the same localized text, "查看确认记录", loaded by resource
        // key ConfirmedList_0.
        dataEvent.setFormatValue(ResManager.loadKDString("查看确认记录", "ConfirmedList_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListUtils.billListHyperLinkClick(args, this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // An empty message lets the operation go ahead. Any other message is shown as an error,
        // and the operation is cancelled.
        String resultMsg = ListUtils.permCheck();
        if (HRStringUtils.isEmpty(resultMsg)) {
            return;
        }
        getView().showErrorNotification(resultMsg);
        args.setCancel(true);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only "refresh" is handled here. Every other operation key does nothing after the
        // operation.
        switch (operateKey) {
            case "refresh":
                ActManageUtils.refreshConfirmCount(this.getView());
        }
    }
}
