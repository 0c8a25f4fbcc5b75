/*
 * Lists the interview objects that have joined one interview activity at one flow node, and lets
 * the user set their handlers. setFilter limits rows using the interact, flowDefId and seq custom
 * parameters. beforePackageData loads handler text for the current page into handlerMap, and
 * packageData writes that text into the evalpersonshow column. The sethandler operation runs in
 * two passes: the user's click is cancelled and opens the epa_setinterviewer dialog;
 * closedCallBack then checks the chosen users and re-invokes sethandler with systeminvoke set to
 * true, so it goes through, and afterDoOperation refreshes the list. A custom KSQL provider turns
 * filters on evalpersonshow into filters on row id.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * @Description 已加入人员-设置处理人
 */
public class InterviewSetHandlerList extends QueryListPlugin {
    private static final Log LOG = LogFactory.getLog(InterviewSetHandlerList.class);

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Row id to handler display text for the page being packaged. beforePackageData replaces it
     * each page, but it keeps the previous page's contents when the page is empty or all rows are
     * selected.
     */
    private Map<Long, String> handlerMap = new HashMap<>(16);

    /**
     * 面谈活动
     */
    private static final String INT_ACTIVITY = "epa_interobj.interact";
    /**
     * 定义流程明细的ID
     */
    private static final String DEFPROC = "epa_interobj.interflow";
    /**
     * 节点键
     */
    private static final String INDEX = "pbs_flowrunode.index";
    /**
     * 面谈状态
     */
    private static final String INTER_STATUS = "epa_interobj.interstatus";
    private static final String FORMULATOR = "formulator";

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // The custom parameters must be present: interact must be a Long, and flowDefId must be
        // non-null and parse as a long, or the cast or parse throws.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = this.getView().getFormShowParameter().getCustomParam("seq");
        // A row qualifies only if it belongs to this activity, has JOINED interview status, is at
        // node index seq, and is on flow definition flowDefId.
        QFilter filter = new QFilter(INT_ACTIVITY, QCP.equals, activityId)
                .and(INTER_STATUS, QCP.equals, InterStatusEnum.JOINED.getStatus())
                .and(INDEX, QCP.equals, seq)
                .and(DEFPROC, QCP.equals, Long.parseLong(flowId.toString()));
        evt.getQFilters().add(filter);
        // Puts the most recently modified rows first.
        evt.setOrderBy("modifytime desc");//按修改日期降序
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Without process permission, every operation on this list is cancelled, not just
        // sethandler.
        boolean hasPermission = InterViewObjUtils.checkInterViewProcessPermission(this.getView());
        if (!hasPermission){
            args.setCancel(true);
            return;
        }
        // A missing grandparent view means the hosting page is out of date. The operation is
        // blocked and the user is asked to close; confirmCallBack handles the closeView answer.
        if(null == this.getView().getParentView().getParentView()){
            args.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("面谈活动执行过程管理页面已更新，请关闭页面并重新打开", "InterviewSetHandlerList_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The variable defaults to "false" for a user click. closedCallBack sets it to "true", so
        // the second pass skips this block and the operation actually runs.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        String operateKey = source.getOperateKey();
        if ("sethandler".equals(operateKey) && !HRStringUtils.equals(systemInvoke, "true")) {
            // Stops before opening the dialog when any selected row no longer exists in the
            // backend.
            if(this.validateDataChange()){
                args.setCancel(true);
                return;
            }
            // 指明处理人
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setinterviewer");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCaption(ResManager.loadKDString("设置处理人", "InterviewSetHandlerList_1", "opmc-epa-formplugin", new Object[0]));
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // The dialog gets the number of selected rows and their primary keys, as evaluaties.
            baseShowParameter.setCustomParam("count", primaryKeyValues.length);
            baseShowParameter.setCustomParam("evaluaties", primaryKeyValues);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_setinterviewer"));
            this.getView().showForm(baseShowParameter);
            // Cancelling here stops the first pass from running sethandler itself; the real run
            // starts from closedCallBack once the dialog returns.
            args.setCancel(true);
        }
    }

    private boolean validateDataChange() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Selected primary keys are turned into longs through their string form, and are used as
        // the role ids to look up.
        Long[] roleIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        DynamicObject[] ruRoleId = INTERVIEW_OBJ_APPLICATION.queryFLowRuRoleById(roleIdList);
        // Example: if rows 5 and 7 are selected and the query returns only id 5, then 7 is
        // missing. A tip is shown and true is returned, which cancels the operation.
        Set<Long> roleId = Arrays.stream(ruRoleId).map(row -> (row.getLong("id"))).collect(Collectors.toSet());
        for (Long id : roleIdList) {
            if(!roleId.contains(id)){
                String msg = ResManager.loadKDString("页面数据已变更，请手动刷新页面后重新操作", "InterviewSetHandlerList_2", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Only a successful sethandler refreshes the list, so the grid shows the new handlers. In
        // practice this is the system-invoked second pass.
        if ("sethandler".equals(key) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object childMap = closedCallBackEvent.getReturnData();
        // Empty return data, such as a dialog closed without confirming, ends the flow without
        // running the operation.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        if ("epa_setinterviewer".equals(actionId)) {
            // The dialog's result is expected to be a map whose "handlers" key holds the chosen
            // user ids.
            Map<String, List<Long>> handlers = (Map<String, List<Long>>) childMap;
            List<Long> userIds = handlers.get("handlers");
            //校验处理人是否有效
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            // The first result with code "-1" shows its message and stops, so sethandler is not
            // invoked for any of the users.
            for(FlowCommonResultBo flowCommonResultBo : flowCommonResultBos){
                if("-1".equals(flowCommonResultBo.getCode())){
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    return;
                }
            }
            OperateOption setHandler = OperateOption.create();
            // The whole returned map is passed to the operation as a Base64 string in return_str.
            // OP_SOURCE marks which dialog it came from.
            String returnStr = SerializationUtils.serializeToBase64(childMap);
            setHandler.setVariableValue("return_str",returnStr);
            setHandler.setVariableValue("systeminvoke","true");
            setHandler.setVariableValue("OP_SOURCE", "epa_setinterviewer");
            this.getView().invokeOperation("sethandler", setHandler);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        // When all rows are selected, the handler query is skipped and handlerMap is left as it
        // was.
        boolean selectedAllRows = ((ListModel) event.getSource()).isSelectedAllRows();
        if (!pageData.isEmpty() && !selectedAllRows) {
            List<Long> roleIds = pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            handlerMap = INTERVIEW_OBJ_APPLICATION.queryHandler(roleIds);
        }
    }


    /**
     * Uses the same custom parameters as setFilter to fetch the role ids under the list's default
     * filter. These are the candidate rows that evalpersonshow filters are matched against.
     */
    private List<Long> getDefaultList() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = this.getView().getFormShowParameter().getCustomParam("seq");
        return INTERVIEW_OBJ_APPLICATION.queryFormulatorByListDefaultFilter(activityId, seq, Long.parseLong(flowId.toString()));
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // If no release info exists for epa_interrolequery, the platform's default data provider
        // is kept.
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName("epa_interrolequery");
        if (Objects.isNull(entityReleaseInfo)) {
            return;
        }
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        // FULLSQL is used unless the entity's ksqlquerytype is IDQUERY, which maps to PKSQL.
        String queryType = "FULLSQL";
        if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
            queryType = "PKSQL";
        }
        KsqlConfig ksqlConfig = this.setCustomKSqlConfig();
        if (ksqlConfig == null) {
            ksqlConfig = new KsqlConfig();
        }
        args.setListDataProvider(new KsqlListDataProvider(this.getView(), ksqlConfig, queryType, ksqlUseUnion, true) {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilterList = super.getQFilters();
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter != null) {
                        String property = qFilter.getProperty();
                        // evalpersonshow holds handler text filled in by packageData, so a filter
                        // on it is resolved in memory. Names and numbers are mapped to role ids,
                        // and the result becomes an id filter.
                        if ("evalpersonshow".equals(property)) {
                            List<Long> roleList = getDefaultList();
                            Map<String, Set<Long>> nameOrNumRoleSetMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryNameOrNumRoleSetMap(roleList);
                            // Removing the filter and stepping i back keeps the next filter, which
                            // shifts into slot i, from being skipped. The appended replacement is
                            // on "id", so the loop leaves it alone.
                            qFilterList.remove(i);
                            i--;
                            QFilter roleFilter = getPersonToRoleFilter(qFilter, nameOrNumRoleSetMap);
                            // A null replacement, from an unknown operator or a negated match with
                            // no hits, drops the condition entirely, so it no longer restricts the
                            // rows.
                            if (roleFilter != null) {
                                qFilterList.add(roleFilter);
                            }
                        }
                    }
                }
                return qFilterList;
            }
        });
    }

    /**
     * Turns a LIKE on handler text into an id-in filter. The LikeHint wildcard flags choose the
     * match: both flags mean contains, left only means endsWith, right only means startsWith. With
     * neither flag set, nothing matches.
     */
    private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        QFilterHint qFilterHint = qFilter.getQFilterHint();
        Set<Long> queryRoleIds = new HashSet<>(16);
        // Without a LikeHint, or with a non-string value, no ids are collected and the id-in
        // filter has an empty set.
        if (qFilterHint instanceof LikeHint) {
            boolean hasLeftPercent = ((LikeHint) qFilterHint).isAppendLeftPercent();
            boolean hasRightPercent = ((LikeHint) qFilterHint).isAppendRightPercent();
            Object value = qFilter.getOriginValue();
            if (value instanceof String) {
                // Example: with value "Li" and both wildcards, a key "Li Ming" mapped to roles
                // {3,4} adds 3 and 4. A role found under several keys is added only once, because
                // the result is a set.
                nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                    if (hasLeftPercent && hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.contains((String) value)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    } else if (hasLeftPercent && !hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.endsWith((String) value)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    } else if (!hasLeftPercent && hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.startsWith((String) value)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    }
                });
            }

        }
        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * Collects roles whose name or number contains the value, whatever the wildcard flags are, and
     * excludes them with "not in".
     */
    private QFilter notLike(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && nameOrNum.contains((String) value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        // When nothing matches, null is returned so the caller drops the condition and every row
        // stays.
        if (queryRoleIds.size() == 0) {
            return null;
        }
        return new QFilter("id", "not in", queryRoleIds);
    }

    /**
     * Exact string equality adds a key's roles. An empty-value search instead picks roles under
     * keys that HRStringUtils treats as empty.
     */
    private QFilter equalsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && nameOrNum.equals(value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        } else if (value instanceof QEmptyValue) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && HRStringUtils.isEmpty(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * Roles whose name or number equals the value exactly are excluded. No match returns null,
     * which leaves all rows.
     */
    private QFilter notEqualsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && nameOrNum.equals(value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        if (queryRoleIds.size() == 0) {
            return null;
        }
        return new QFilter("id", "not in", queryRoleIds);
    }

    /**
     * Keeps roles that have at least one non-empty name or number key.
     */
    private QFilter notNullValue(Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
            if (nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)) {
                queryRoleIds.addAll(roleIds);
            }
        });
        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * The filter value must be a List. A key equal to any element adds its roles; any other value
     * type gives an empty id set.
     */
    private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof List) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * Excludes roles whose key appears in the value list. Null is returned when no key matches.
     */
    private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof List) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        if (queryRoleIds.size() == 0) {
            return null;
        }
        return new QFilter("id", "not in", queryRoleIds);
    }

    private QFilter getPersonToRoleFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        String cp = qFilter.getCP();
        // Lower-casing lets operators in any case reach the same branch. Operators not listed fall
        // to default and return null.
        cp = cp.toLowerCase();
        QFilter roleQFilter = null;
        switch (cp) {
            case "like": roleQFilter =  like(qFilter, nameOrNumberRoleMap); break;
            case "not like": roleQFilter =  notLike(qFilter, nameOrNumberRoleMap); break;
            case "=": roleQFilter =  equalsValue(qFilter, nameOrNumberRoleMap); break;
            case "!=": roleQFilter =  notEqualsValue(qFilter, nameOrNumberRoleMap); break;
            case "in": roleQFilter =  inValues(qFilter, nameOrNumberRoleMap); break;
            case "not in": roleQFilter =  notInValues(qFilter, nameOrNumberRoleMap); break;
            case "is not null": roleQFilter =  notNullValue(nameOrNumberRoleMap); break;
            default: break;
        }
        return roleQFilter;
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) source;
            // Only evalpersonshow cells are overwritten, with the text loaded for this row's id.
            // If the id is not in handlerMap, the cell is set to null.
            if ("evalpersonshow".equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                String evalPersonShow = handlerMap.get(rowData.getLong("id"));
                evt.setFormatValue(evalPersonShow);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These columns are pinned when they exist in the list. Absent ones are skipped by the
        // null check.
        List<String> fixedColumnList = Arrays.asList("fseq", "epa_interobj.person.headsculpture", "epa_interobj.perffile.name", "epa_interobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The scheme-specific F7 filtering is applied before the base plugin's handling.
        InterviewSchemeSearchUtils.filterF7Select(this.getView(), args);
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(HRStringUtils.equals(callBackId,"closeView")){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // On a Yes answer, this list and its parent are closed. The parent view is then sent
            // the pending actions so the close takes effect there.
            if(MessageBoxResult.Yes == result){
                this.getView().close();
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }
    }
}
