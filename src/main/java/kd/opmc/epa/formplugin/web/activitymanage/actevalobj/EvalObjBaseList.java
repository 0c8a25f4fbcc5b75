/*
 * Drives the list of evaluation objects for one assessment activity, whose id comes from the
 * "activity" custom parameter of the form show parameter. Each handler that needs it reads that id
 * again and loads the activity, so the handlers share no instance state beyond the static service
 * singletons. The activity's assessment groups and its workflow's visible nodes both limit F7
 * lookups and fill the filter combo lists. After operations, "refresh" makes the parent view
 * refresh its counts, and "importindsoi" opens a modal import form with chosen or derived object
 * ids. The handlers also fix the leading columns, set a white list background and turn off custom
 * sums.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class EvalObjBaseList extends HRDataBaseList {

    private static final String PASSESSNODE_CUSTOMNAME = "passessnode.customname";
    private static final String PASSESSNODE_ID = "passessnode.id";
    private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";
    /**
     * Number of the business field that lookups on the performance-management person name are
     * limited to.
     */
    private static final String BUSSINESSFIELD_NUMBER = "105010_S";

    private static final Log LOG = LogFactory.getLog(EvalObjBaseList.class);

    /**
     * Singletons obtained once per class load and shared by every instance of this list.
     */
    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService
            .getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService
            .getInstance();

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService
            .getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
            .getInstance();

    /**
     * Narrows F7 lookup choices from the filter bar by the field being picked, adding QFilters to
     * the event's own list so the base handler's filters are kept.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        if ("assgroup.name".equals(fieldName) || "assgroup.id".equals(fieldName)) {

            // 获取考核方案集合
            List<QFilter> qFilters = args.getQfilters();
            // The "activity" custom parameter must hold a Long or this cast fails.
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // Assessment-group rows with no group set are skipped, so the lookup offers only the
            // groups configured on this activity.
            List<Long> ids = assgroupentry.stream()
                .map(dy -> dy.getDynamicObject("assgroup")).filter(group -> group != null)
                .map(group -> group.getLong("id"))
                .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));

        } else if (PASSESSNODE_CUSTOMNAME.equals(fieldName) || PASSESSNODE_ID.equals(fieldName)) {

            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

            List<QFilter> qFilters = args.getQfilters();
            // The node lookup is limited to rows flagged isshow whose defproc matches the
            // activity's workflow, which are the same nodes buildNodeComboItems puts in the combo
            // list.
            long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
            qFilters.add(new QFilter("isshow", "=", "1"));
            qFilters.add(new QFilter("defproc", "=", perfWorkFlowId));

        } else if (PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            // Lookups on the person name only offer records whose business field number equals
            // BUSSINESSFIELD_NUMBER.
            qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
        }
    }

    /**
     * 过滤器-初始化事件-展示数据
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // Both combo lists are built once per init and then given to both scheme and common filter
        // columns, so each list loads the activity once.
        List<ComboItem> combos = buildComboItems();
        List<ComboItem> nodeCombos = buildNodeComboItems();
        // Every scheme filter column is cast to SchemeFilterColumn; a column of any other type
        // throws ClassCastException here.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
            .map(filterFilterCol -> (SchemeFilterColumn)filterFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                schemeFilterColumn.setComboItems(combos);
            }
            if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
                schemeFilterColumn.setComboItems(nodeCombos);
            }
        }
        // Common filter columns get the same combo lists as scheme columns, so both filter areas
        // show the same options.
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
            .map(commonFilterCol -> (CommonFilterColumn)commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                commonFilterColumn.setComboItems(combos);
            }
            if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
                commonFilterColumn.setComboItems(nodeCombos);
            }
        }
    }

    /**
     * 构建考核方案下拉选择框数据
     */
    private List<ComboItem> buildComboItems() {
        // Initial capacity only; the list grows with the number of configured groups.
        List<ComboItem> combos = new ArrayList<>(10);

        //获取考核方案
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        //取绩效活动配置的方案
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // Null groups stay in this array and are only dropped by the check inside the loop.
        DynamicObject[] assessGroup = assgroupentry.stream()
            .map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        ComboItem item;
        for (DynamicObject group : assessGroup) {
            if (group != null) {
                item = new ComboItem();
                // Both id and value are the group primary key as text, e.g. a key of 123 gives id
                // "123" and value "123", while the caption is the group name.
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * Builds combo items from the entry rows of the workflow configured on the activity, one item
     * per visible node, keyed by the entry row's primary key and captioned with its custom name.
     */
    private List<ComboItem> buildNodeComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        //取绩效活动配置的考核流程
        long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");

        ComboItem item;
        for (DynamicObject group : workEntryEntity) {
            // Hidden or null node rows are skipped, matching the isshow = 1 filter that the F7
            // node lookup applies.
            if (group == null || !group.getBoolean("isshow")) {
                continue;
            }
            item = new ComboItem();
            item.setId(String.valueOf(group.getPkValue()));
            item.setCaption(new LocaleString(group.getString("customname")));
            item.setValue(String.valueOf(group.getPkValue()));
            combos.add(item);
        }
        return combos;
    }


    /**
     * 页面刷新时重新查询数量；引入评分指标时打开引入界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                this.refreshCount();
                break;
            case "importindsoi":
                // The ids are worked out before the form opens and passed to it as "selectIds".
                Object[] selectIds = getImportIds();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_importindsoistart");
                // The runtime metadata of epa_objimportscoreind is read only to pass its localized
                // name as "ListName".
                String id = MetadataDao.getIdByNumber("epa_objimportscoreind", MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
                showParameter.setCustomParam("ListName", formMeta.getName().getLocaleValue());
                showParameter.setCustomParam("formId", "epa_objimportscoreind");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_objimportscoreind");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_objimportscoreind");
                // The activity id is passed on so the import form works on the same activity.
                showParameter.setCustomParam("activity", this.getView().getFormShowParameter().getCustomParam("activity"));
                showParameter.setCustomParam("ServiceAppId", "epa");
                showParameter.setCustomParam("selectIds", selectIds);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the primary keys of the selected rows if any are chosen; otherwise asks the service
     * for all objects of the activity at the node and status implied by which list form is
     * showing.
     */
    private Object[] getImportIds() {
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (!ObjectUtils.isEmpty(primaryKeyValues)) {
            return primaryKeyValues;
        }
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // If the "nodeindex" parameter is absent and the to-be-evaluated branch runs, unboxing it
        // for the decrement throws NullPointerException.
        Integer nodeIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        String nodeStatus;
        String formId = this.getView().getFormShowParameter().getFormId();

        // The default node id is kept for the evaluating and evaluated branches and replaced only
        // in the to-be-evaluated branch.
        Long nodeId = NodeTabMapEnum.EVAL_PROCESS.getNodeId();
        boolean isComplete = false;
        if ("epa_tobeevaltemplate".equals(formId)) {
            //  待评:当前节点之前最后一个被评节点的“被评”状态
            nodeIndex = nodeIndex - 1;
            nodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId, nodeIndex);
            nodeStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId).getStatus();
        } else if ("epa_evallisttemplate".equals(formId)) {
            // 正在评：当前节点的“正在评”状态
            nodeStatus = AssessNodeStatusEnum.EVALUATING.getStatus();
        } else {
            // 已评：当前节点的“完成评”状态
            nodeStatus = AssessNodeStatusEnum.EVALUATED.getStatus();
            // Any form id other than the two above is treated as the evaluated list, and only this
            // branch sets isComplete to true.
            isComplete = true;
        }
        DynamicObject[] actObjIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getActObjIds(activityId
                , nodeIndex, nodeId, nodeStatus, isComplete);
        // Only the primary keys of the returned objects go to the import form.
        return Arrays.stream(actObjIds).map(DataEntityBase::getPkValue).toArray();
    }

    /**
     * 刷新父页面以重新查询数量
     */
    private void refreshCount() {
        // Does nothing when there is no parent view, e.g. when the list is opened standalone.
        IFormView parentView = this.getView().getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            // Runs "refresh" on the parent, and sendFormAction then passes the parent view's
            // resulting actions through this view.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        //设置最左边不缩略的字段
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture", "perffile.name", "perffile.number"
                , "person.name", "person.number", "perffile.billno");
        LOG.info("EvalObjBaseList.beforeCreateListColumns fixedColumnList : {}", fixedColumnList);
        fixedColumnList.forEach(column -> {
            LOG.info("EvalObjBaseList.beforeCreateListColumns  column : {}", column);
            if (args.getListColumn(column) != null) {
                LOG.info("EvalObjBaseList.beforeCreateListColumns  args.getListColumn(column) != null : {}", column);
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The background colour is set before the base data binding runs, on every bind.
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The flag is set to false before the parent handler is called.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }

}
