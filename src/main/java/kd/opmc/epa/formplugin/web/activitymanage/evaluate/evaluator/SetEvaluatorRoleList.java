/*
 * Lists the evaluation objects whose assessment node is the one before the current node of an
 * activity's evaluation flow, so a user can set evaluators for each role. setFilter and
 * getDefaultList take the same view custom parameters (activity, flowDefId, seq, nodeindex) and
 * limit rows to node index nodeindex minus one, that node's id and its status. The list data
 * provider rewrites a filter on the evalpersonshow column into an id filter, using a map from
 * evaluator name or number to role ids. beforePackageData loads evaluator display text for the
 * page into evaluatorMap, and packageData reads it for each row. Setting evaluators takes two
 * passes of the seteval operation: a modal dialog, then the cached result, then a refresh marked
 * as a system call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSON;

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
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

public class SetEvaluatorRoleList extends QueryListPlugin {
    // 评估对象服务
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Property paths used by setFilter: INDEX is on pbs_flowrunode, and the others are on the
     * epa_actevalobj reference of each row.
     */
    private static final String ACTIVITY = "epa_actevalobj.activity";

    private static final String DEFPROC = "epa_actevalobj.evalflow";

    private static final String INDEX = "pbs_flowrunode.index";

    private static final String NODESTATUS = "epa_actevalobj.nodestatus";

    private static final String ASSESSNODE = "epa_actevalobj.assessnode";

    private static final String NODEINDEX = "epa_actevalobj.nodeindex";

    /**
     * Key of the tips element passed to showListColumnTips for the issethandler column.
     */
    private static final String CHECKBOXLISTCOLUMNAP = "checkboxlistcolumnap";

    // 被评估人头像
    private static final String HEADSCULPTURE = "epa_actevalobj.person.headsculpture";
    // 被评估人所属行政组织名称
    private static final String AFFILIATEADMINORG = "epa_actevalobj.affiliateadminorg.name";
    // 被评估人姓名
    private static final String PERSON_NAME = "epa_actevalobj.perffile.name";
    // 被评估人编号
    private static final String PERSON_NUMBER = "epa_actevalobj.perffile.billno";

    /**
     * Used both as a fixed column and as the filter field whose F7 role picker is limited to the
     * current flow node.
     */
    private static final String FLOWDEFROLE = "flowdefrole.rolename";

    /**
     * Row id to evaluator display text for the page being packaged. beforePackageData replaces it
     * only when the page has rows, and packageData reads it.
     */
    private Map<Long, String> evaluatorMap = new HashMap<>(16);

    @Override
    public void setFilter(SetFilterEvent evt) {
       super.setFilter(evt);
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = getView().getFormShowParameter().getCustomParam("seq");
        // nodeindex must be present, because unboxing a null Integer throws. For example,
        // nodeindex 3 gives lastIndex 2, and the node id and its status are then looked up for
        // index 2.
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
        int lastIndex = nodeIndex - 1;
        Long lastNodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId, lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();

        // Keeps only the objects of this activity, sequence and flow whose current assessment node
        // is that previous node, at that node's status and index.
        QFilter filter = new QFilter(ACTIVITY, QCP.equals, activityId)
                .and(INDEX, QCP.equals, seq)
                .and(DEFPROC, QCP.equals, Long.parseLong(flowId.toString()))
                .and(NODESTATUS, QCP.equals, lastNodeStatus)
                .and(ASSESSNODE, QCP.equals, lastNodeId)
                .and(NODEINDEX, QCP.equals, lastIndex);
        evt.getQFilters().add(filter);
        // Newest modified objects come first, then issethandler ascending, then person number
        // descending.
        evt.setOrderBy("epa_actevalobj.modifytime desc,issethandler asc,epa_actevalobj.personnumber desc");
    }

    /**
     * Repeats setFilter's derivation of the previous node and asks the service for the role ids
     * that meet the same six conditions. A search on the evaluator column therefore only looks at
     * roles inside this list's default scope. It is called once for each evalpersonshow condition
     * found in getQFilters.
     */
    private List<Long> getDefaultList(){
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = getView().getFormShowParameter().getCustomParam("seq");
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
        int lastIndex = nodeIndex - 1;
        Long lastNodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId, lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByListDefaultFilter(activityId, seq, Long.parseLong(flowId.toString()),
                                                                          lastNodeStatus, lastNodeId, lastIndex);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 是否使用ksql
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName("epa_evalobjrolequery");
        // With no release info for epa_evalobjrolequery, the platform's default provider stays in
        // place and no evalpersonshow condition is rewritten.
        if(Objects.isNull(entityReleaseInfo)){
            return;
        }
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        // IDQUERY maps to PKSQL; any other value, null included, gives FULLSQL.
        String queryType = "FULLSQL";
        if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
            queryType = "PKSQL";
        }
        KsqlConfig ksqlConfig = setCustomKSqlConfig();
        // setCustomKSqlConfig may return null, so a default KsqlConfig is used instead.
        if (ksqlConfig == null) {
            ksqlConfig = new KsqlConfig();
        }

        args.setListDataProvider(new KsqlListDataProvider(getView(), ksqlConfig, queryType, ksqlUseUnion, true) {

            @Override
            public List<QFilter> getQFilters() {
                // evalpersonshow is a display-only column filled in packageData, so its conditions
                // cannot be queried directly and are swapped for filters on role id.
                List<QFilter> qFilterList = super.getQFilters();
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter != null) {
                        String property = qFilter.getProperty();
                        if ("evalpersonshow".equals(property)) {
                            // The name/number map is rebuilt from the default role scope each time
                            // such a condition is met, and each key maps to the role ids whose
                            // evaluator has that name or number.
                            List<Long> roleList = getDefaultList();
                            Map<String, Set<Long>> nameOrNumRoleSetMap
                                    = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryNameOrNumRoleSetMap(roleList);

                            //移除原评估人过滤条件
                            qFilterList.remove(i);
                            // Stepping back keeps the element that shifted into slot i from being
                            // skipped. The replacement is appended at the end, and the loop will
                            // reach it, but its property is "id", so it is not rewritten again.
                            i--;
                            //增加对应的filter
                            QFilter roleFilter = getPersonToRoleFilter(qFilter, nameOrNumRoleSetMap);
                            // A null result means the operator is unsupported or a negated
                            // operator found nothing to exclude. The original condition is then
                            // dropped and adds no restriction.
                            if(roleFilter != null) {
                                qFilterList.add(roleFilter);
                            }
                        }
                    }
                }
                return qFilterList;
            }

            private QFilter getPersonToRoleFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                String cp = qFilter.getCP();
                // Matching is case-insensitive on the operator text. Any operator not listed, such
                // as "is null", falls to default and returns null.
                cp = cp.toLowerCase();
                QFilter roleQFilter = null;
                switch(cp){
                    case "like":
                        roleQFilter = like(qFilter, nameOrNumberRoleMap);
                        break;
                    case "not like":
                        roleQFilter = notLike(qFilter, nameOrNumberRoleMap);
                        break;
                    case "=":
                        roleQFilter = equalsValue(qFilter, nameOrNumberRoleMap);
                        break;
                    case "!=":
                        roleQFilter = notEqualsValue(qFilter, nameOrNumberRoleMap);
                        break;
                    case "in":
                        roleQFilter = inValues(qFilter, nameOrNumberRoleMap);
                        break;
                    case "not in":
                        roleQFilter = notInValues(qFilter, nameOrNumberRoleMap);
                        break;
                    case "is not null":
                        roleQFilter = notNullValue(nameOrNumberRoleMap);
                        break;
                    default:
                        break;
                }
                return roleQFilter;
            }

            // The LikeHint percent flags choose the text test against each map key. Both flags set
            // means contains; left only means endsWith, so "ab" matches "cab" but not "abc"; right
            // only means startsWith. With neither flag, or no LikeHint, nothing is collected and
            // an id-in filter over an empty set is returned.
            private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                QFilterHint qFilterHint = qFilter.getQFilterHint();
                Set<Long> queryRoleIds = new HashSet<>(16);
                if (qFilterHint instanceof LikeHint) {
                    boolean hasLeftPercent = ((LikeHint) qFilterHint).isAppendLeftPercent();
                    boolean hasRightPercent = ((LikeHint) qFilterHint).isAppendRightPercent();
                    Object value = qFilter.getOriginValue();
                    if(value instanceof String) {
                        nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                            if(hasLeftPercent && hasRightPercent){
                                if(nameOrNum != null && nameOrNum.contains((String)value)){
                                    queryRoleIds.addAll(roleIds);
                                }
                            }else if(hasLeftPercent && !hasRightPercent){
                                if(nameOrNum != null && nameOrNum.endsWith((String)value)){
                                    queryRoleIds.addAll(roleIds);
                                }
                            }else if(!hasLeftPercent && hasRightPercent){
                                if(nameOrNum != null && nameOrNum.startsWith((String)value)){
                                    queryRoleIds.addAll(roleIds);
                                }
                            }
                        });
                    }
                }
                return new QFilter("id", "in", queryRoleIds);
            }

            // Ignores the like hint and always tests contains. Every role whose name or number
            // contains the text is excluded, and when nothing matches, null drops the condition.
            private QFilter notLike(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if(value instanceof String) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if(nameOrNum != null && nameOrNum.contains((String)value)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                if(queryRoleIds.size() == 0) {
                    return null;
                }
                return new QFilter("id", "not in", queryRoleIds);
            }

            // A plain string must equal a key exactly. A QEmptyValue collects the roles whose key
            // is a non-null empty string.
            private QFilter equalsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if(value instanceof String) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if(nameOrNum != null && nameOrNum.equals(value)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }else if(value instanceof QEmptyValue){
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if(nameOrNum != null && HRStringUtils.isEmpty(nameOrNum)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryRoleIds);
            }

            // Only string values are handled. A QEmptyValue collects nothing and so yields null,
            // which drops the condition.
            private QFilter notEqualsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if(value instanceof String) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if(nameOrNum != null && nameOrNum.equals(value)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                if(queryRoleIds.size() == 0) {
                    return null;
                }
                return new QFilter("id", "not in", queryRoleIds);
            }

            // Collects the roles with at least one non-empty name or number. A role listed under
            // both keys is added once, because the result is a set.
            private QFilter notNullValue(Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                    if(nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)){
                        queryRoleIds.addAll(roleIds);
                    }
                });
                return new QFilter("id", "in", queryRoleIds);
            }

            private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if(value instanceof List) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        // List.contains uses equals, so only String elements can match the String
                        // keys.
                        if(nameOrNum != null && ((List)value).contains(nameOrNum)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryRoleIds);
            }

            private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap){
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if(value instanceof List) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        // Same matching as inValues, but the matched roles are excluded. An empty
                        // match returns null instead of an empty not-in filter.
                        if(nameOrNum != null && ((List)value).contains(nameOrNum)){
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }

                if(queryRoleIds.size() == 0) {
                    return null;
                }
                return new QFilter("id", "not in", queryRoleIds);
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        if(!pageData.isEmpty()){
            // Gathers the ids of every row on the page so the evaluator text comes from one
            // service call for the page instead of one call per row.
            List<Long> roleIds = pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaluator(roleIds);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if(source instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc) source;
            // Only the evalpersonshow column is formatted here. A row id missing from evaluatorMap
            // gets a null format value.
            if("evalpersonshow".equals(columnDesc.getKey())){
                DynamicObject rowData = evt.getRowData();
                String evalPersonShow = evaluatorMap.get(rowData.getLong("id"));
                evt.setFormatValue(evalPersonShow);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
        List<IListColumn> columns =args.getListColumns();
        for (IListColumn listColumn : columns) {
            DynamicObject dy = this.getModel().getDataEntity();
            // Attaches the configured tips to the issethandler header. Only ListColumn instances
            // can take the tips.
            if (StringUtils.equals("issethandler", listColumn.getListFieldKey())) {
                if (listColumn instanceof ListColumn) {
                    ListColumn boxColumn = (ListColumn) listColumn;
                    ShowConfigTipsUtils.showListColumnTips(boxColumn, CHECKBOXLISTCOLUMNAP,
                            "epa_evalobjrolequery", dy);
                }
            }
        }

        List<String> fixedColumnList = Arrays.asList(
                "fseq",
                HEADSCULPTURE,
                PERSON_NAME,
                PERSON_NUMBER,
                AFFILIATEADMINORG,
                FLOWDEFROLE);
        // Pins the sequence, avatar, name, number, admin org and role columns so they stay visible
        // while the list scrolls sideways.
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setListBgColor(getView(), "#ffffff");
        BosListUtil.setGripMargin(getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String key = op.getOperateKey();
            // The grandparent view is the execution process page. If it is gone, or its page cache
            // holds a datachange flag, this list is out of date, so every operation is cancelled
            // and the user is asked to close the page.
            boolean nullView = getView().getParentView().getParentView() == null;
            boolean dataChange = getView().getParentView().getParentView() != null
                    && StringUtils.isNotBlank(getView().getParentView().getParentView().getPageCache().get("datachange"));
            if (nullView || dataChange) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                                "SetEvaluatorRoleList_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            } else {
                if ("seteval".equals(key)) {
                    String evals = getView().getPageCache().get("evaluaties");
                    // First pass: with no cached result, the operation is cancelled and the
                    // evaluator dialog opens with the selected row count and primary keys. Its
                    // close callback caches the result and invokes seteval again.
                    if (StringUtils.isBlank(evals)) {
                        args.setCancel(true);
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("epa_setevaluator");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setStatus(OperationStatus.EDIT);
                        showParameter.setCustomParam("count", getSelectedRows().size());
                        showParameter.setCustomParam("evaluaties", getSelectedRows().getPrimaryKeyValues());
                        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_setevaluator"));
                        getView().showForm(showParameter);
                    } else {
                        // Second pass: the cached evaluator JSON and a batch size of "0" go to the
                        // operation as options. The cache entry is then removed so the next
                        // seteval opens the dialog again.
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("batchop_batchsize", "0");
                        operateOption.setVariableValue("evaluaties", evals);
                        op.setOption(operateOption);
                        getView().getPageCache().remove("evaluaties");
                    }
                } else if ("refresh".equals(key)) {
                    FormOperate source = (FormOperate) args.getSource();
                    // A refresh started by afterDoOperation carries systeminvoke "true" and runs
                    // on this list. A refresh the user starts is cancelled here and run on the
                    // parent view instead.
                    String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                    if (HRStringUtils.equals(systemInvoke, "true")) {
                        return;
                    }
                    args.setCancel(true);
                    getView().getParentView().invokeOperation("refresh");
                    // Sends the parent view's queued actions to the client so its refresh takes
                    // effect.
                    getView().sendFormAction(getView().getParentView());
                }
            }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Marks the refresh as a system call so beforeDoOperation lets it run on this list instead
        // of passing it to the parent.
        if ("seteval".equals(operateKey)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                getView().invokeOperation("refresh", operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Null return data, such as when the dialog closes without returning a result, ends the
        // flow and seteval is not invoked again.
        if (returnData != null && "epa_setevaluator".equals(actionId)) {
            String json = JSON.toJSONString(returnData);
            getView().getPageCache().put("evaluaties", json);
            getView().invokeOperation("seteval");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Only a Yes result closes the parent view. Any other result leaves both pages open.
            if (MessageBoxResult.Yes == result) {
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
       super.filterContainerBeforeF7Select(args);
       String fieldName = args.getFieldName();
       // Limits the role picker in the filter panel to the roles of the flow node passed in as the
       // flownode custom parameter.
       if(FLOWDEFROLE.equals(fieldName)){
           Object nodeId = getView().getFormShowParameter().getCustomParam("flownode");
           List<QFilter> qFilters = args.getQfilters();
           qFilters.add(new QFilter("defnode", QCP.equals, nodeId));
       }
    }
}
