/*
 * Shows evaluation objects for one evaluation node, using the custom parameters "nodeId",
 * "activity" and "evalflow" that the opening page passes in. setFilter limits rows to that node,
 * activity and flow in the evaluating state, and sets the sort order. The assessment-group filter
 * offers only the groups listed in the activity's "assgroupentry": filterContainerInit fills the
 * combo items with them, and filterContainerBeforeF7Select restricts F7 selection to their ids. A
 * "refresh" operation also refreshes the parent view. Before any operation, beforeDoOperation
 * checks that the grandparent view still exists and, if it is gone, asks the user to close;
 * confirmCallBack then closes the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

public abstract class EvalObjBaseList extends HRDataBaseList {



    /**
     * Shared singleton used by both group-filter paths to load the activity record, including its
     * "assgroupentry" rows.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    @Override
    public void setFilter(SetFilterEvent event) {
        // 添加当前评估节点过滤条件
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // Matches against the flow node definition of the object's current node in its evaluation
        // flow instance, so only objects now sitting at this node are listed.
        QFilter nodeFilter = new QFilter("evalflowins.currentnode.flownodedef", "=", nodeId);
        // 添加当前考核活动过滤条件
        Long activityId =(Long)  this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        // 添加当前评估流程过滤条件
        Long evalFlowId =(Long)  this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter = new QFilter("evalflow", "=", evalFlowId);
        // 添加当前评估节点的评估中状态过滤条件
        QFilter evalNodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.EVALUATING.getNodeId());
        QFilter evalStatusFilter = new QFilter("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus());
        event.getQFilters().add(nodeFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(evalNodeFilter);
        event.getQFilters().add(evalStatusFilter);
        super.setFilter(event);
        // Applied after the call to super, so any order the base class put on the event is
        // replaced: newest modification first, then admin org descending, then group ascending.
        event.setOrderBy("modifytime desc,affiliateadminorg desc,assgroup asc");


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a refresh here, the parent view is refreshed too, so its counts stay in step with
        // this list.
        if("refresh".equals(args.getOperateKey())){
            this.getView().getParentView().invokeOperation("refresh");
            // The parent's refresh is issued during this child's request, so sendFormAction is
            // needed to deliver the parent's actions to the client.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The group field can arrive keyed by name or by id, and both get the same restriction.
        if (HRStringUtils.equals("assgroup.name", fieldName)
                || "assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long activityId =(Long)  this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // Entries without a group are dropped. For example, entries holding groups 101, none
            // and 102 give [101, 102] for the "in" filter.
            List<Long> ids = assgroupentry.stream().map(dy -> {
                DynamicObject group = dy.getDynamicObject("assgroup");
                return group == null ? null : group.getLong("id");
            }).filter(id -> id != null).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {



        // Built once and shared, so the scheme filter and the common filter offer the same group
        // list.
        List<ComboItem> groupCombos = buildAssGroupComboItems();
        // Each scheme column is cast to SchemeFilterColumn, so every column supplied here must be
        // of that type.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterFilterCol -> ((SchemeFilterColumn)filterFilterCol))
                .collect(Collectors.toList());
        for(SchemeFilterColumn schemeFilterColumn : schemeFilterCols){
            String fieldName = schemeFilterColumn.getFieldName();
            if ( HRStringUtils.equals(fieldName, "assgroup.name")) {

                schemeFilterColumn.setComboItems(groupCombos);

            }
        }

        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> (CommonFilterColumn)commonFilterCol)
                .collect(Collectors.toList());

        for(CommonFilterColumn commonFilterColumn : commonFilterCols){
            String fieldName = commonFilterColumn.getFieldName();
            if ( HRStringUtils.equals(fieldName, "assgroup.name")) {

                commonFilterColumn.setComboItems(groupCombos);

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 父页面已不存在时取消操作，提示关闭页面并重新打开
        if (getView().getParentView().getParentView() == null) {
            args.setCancel(true);
        // The callback id "closeView" routes the user's answer to confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "EvalObjBaseList_0", "opmc-epa-formplugin",
                new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the "closeView" prompt is handled here, and only a Yes result closes the parent.
        // sendFormAction then pushes the close to the client.
        if (HRStringUtils.equals(callBackId, "closeView")) {

        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes == result) {
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }}
    }

   /**
    * Lists the activity's assessment groups in entry order as combo items and skips empty entries.
    * A group with primary key 101 becomes id "101", value "101", with its "name" as the caption.
    */
   private List<ComboItem> buildAssGroupComboItems() {
            List<ComboItem> combos = new ArrayList<>(10);

       Long activityId =(Long)  this.getView().getFormShowParameter().getCustomParam("activity");
       DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
       DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
       DynamicObject[] groups = assgroupentry.stream().map(dy -> {
           return dy.getDynamicObject("assgroup");
       }).toArray(DynamicObject[]::new);

        for(DynamicObject group : groups){
                if (group != null) {
        ComboItem item = new ComboItem();
        item.setId(String.valueOf(group.getPkValue()));
        item.setCaption(new LocaleString(group.getString("name")));
        item.setValue(String.valueOf(group.getPkValue()));
        combos.add(item);}
            }
            return combos;
    }



    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These columns are pinned when the list has them. Keys the list lacks return null and are
        // skipped.
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture",
                "perffile.name", "perffile.number",
                "person.name", "person.number",
                "perffile.billno");
        fixedColumnList.forEach(column -> {
            if(args.getListColumn(column)!= null ){
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
