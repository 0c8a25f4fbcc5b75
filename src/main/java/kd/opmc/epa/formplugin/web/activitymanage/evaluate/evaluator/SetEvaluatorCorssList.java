/*
 * Drives a list of cross rows used to assign evaluators to the evaluation objects that sit at the
 * node just before the current one. setFilter limits rows to that previous node and turns the
 * "issetted" filter into an "indicator" id filter. The list data provider turns "roleevalperson"
 * filters into row id filters. beforePackageData loads the evaluator text for each page and
 * packageData writes it into the "evaluaties", "roleevalperson" and "issetted" columns. The
 * "seteval" operation runs in two passes: the first opens a modal child form, and closedCallBack
 * stores the returned data in the page cache and invokes "seteval" again so it goes through, after
 * which afterDoOperation refreshes the list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * @Description:设置评估人-设置
 */
public class SetEvaluatorCorssList extends HRDataBaseList {

    /**
     * One static service instance serves every lookup in this plugin: node ids, set or unset ids,
     * evaluator texts, name or number maps and evaluation objects.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Property paths from the cross row to its evaluation object, used to pin that object's flow,
     * node status, node index and node in setFilter and getDefaultFilter.
     */
    private final static String ACTOBJ_DEFPROC = "actevalobj.evalflow";

    private final static String ACTOBJ_NODESTATUS = "actevalobj.nodestatus";

    private final static String ACTOBJ_NODEINDEX = "actevalobj.nodeindex";

    private final static String ACTOBJ_ASSESSNODE = "actevalobj.assessnode";

    /**
     * Column keys that beforeCreateListColumns freezes along with "fseq" and INDCTR_NAME.
     */
    private final static String HEADSCULPTURE = "person.headsculpture";

    private final static String AFFILIATEADMINORG = "actevalobj.affiliateadminorg.name";

    private final static String PERSON_NAME = "actevalobj.perffile.name";

    private final static String PERSON_NUMBER = "person.number";

    private final static String INDCTR_NAME = "indctrname";


    /**
     * Evaluator text keyed by row id. beforePackageData replaces it on each non-empty page and
     * packageData reads it per cell. An empty page keeps the previous map, and before the first
     * page every lookup returns null.
     */
    private Map<Long, String> evaluatorMap = new HashMap<>(16);

    /**
     * Requires the custom params "activity", "flowDefId" and "nodeindex". A null "nodeindex" fails
     * when it is unboxed in nodeIndex - 1, and flowId is parsed from its toString, so it must be
     * numeric text.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = getView().getFormShowParameter().getCustomParam("flowDefId");
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");

        // The list works on the previous node. For example, nodeindex 3 gives lastIndex 2, and the
        // node id and status are resolved for index 2.
        int lastIndex = nodeIndex - 1;
        Long lastNodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId,lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();

        // Cached so that checkActObj later compares selected objects with the same status this
        // filter used.
        getView().getPageCache().put("nodestatus", lastNodeStatus);

        // A row is kept only when it belongs to the activity and flow and its evaluation object is
        // still at the previous node, with that node's id, index and status.
        QFilter qfilter = new QFilter("activity", "=", activityId)
                .and(ACTOBJ_DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(ACTOBJ_NODESTATUS, "=", lastNodeStatus)
                .and(ACTOBJ_ASSESSNODE, "=",lastNodeId )
                .and(ACTOBJ_NODEINDEX, "=", lastIndex);
        List<QFilter> filterList = evt.getQFilters();
        filterList.add(qfilter);

        // "issetted" is not filtered on directly. Its value decides whether the matching ids are
        // kept or excluded through an "indicator" filter. If there are several such filters, the
        // last String-valued one wins.
        QFilter actIdFilter = null;
        for (QFilter filter : filterList) {
            if ("issetted".equals(filter.getProperty())) {
                Object value = filter.getValue();
                if (value instanceof String) {
                    // "1" keeps the ids the service reports (operator "in"). Any other string, for
                    // example "0", excludes them (operator "not in").
                    String qcp = "1".equals(value) ? "in" : "not in";
                    Long nodeDefId = (Long) getView().getFormShowParameter().getCustomParam("flownode");
                    List<Long> ids = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getIdsByIsSetted(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex,nodeDefId);
                    actIdFilter = new QFilter("indicator", qcp, ids);
                }
            }
        }
        // 删除"issetted"字段的过滤器
        filterList.removeIf(filter -> "issetted".equals(filter.getProperty()));
        // The replacement is added only after every "issetted" filter has been removed, so the new
        // "indicator" filter is not touched by removeIf.
        if (actIdFilter != null) {
            filterList.add(actIdFilter);
        }
    }


    /**
     * Freezes the sequence, avatar, name, number, organisation and indicator columns so they stay
     * visible while the other columns scroll.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 列表是否已经构建完成
        List<IListColumn> columns = args.getListColumns();
        // 需要冻结的列
        List<String> fixedColumnList = Arrays.asList("fseq",HEADSCULPTURE,PERSON_NAME,PERSON_NUMBER,AFFILIATEADMINORG,INDCTR_NAME);
        // The columns list is checked inside each iteration, so a null list skips all six keys
        // without failing.
        fixedColumnList.forEach(column -> {
            if (columns != null) {
                // 获取需要冻结的列
                IListColumn fiexdcolumn = args.getListColumn(column);
                // 设置列为冻结
                fiexdcolumn.setFixed(true);
            }
        });

    }

    /**
     * Collects the primary keys of the rows on this page and fetches their evaluator texts in one
     * call, so packageData, which runs once per cell, does not query for each cell.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        if (!pageData.isEmpty()) {
            Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray(Object[]::new);
            Long nodeDefId = (Long) getView().getFormShowParameter().getCustomParam("flownode");
            evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(nodeDefId,ids);
        }

    }

    /**
     * Runs for each cell. The evaluator text is looked up by the row's "id" on every call, even
     * for columns that do not use it.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        DynamicObject rowData = evt.getRowData();
        String evalperson = evaluatorMap.get(rowData.getLong("id"));
        // The DynamicTextColumnDesc test comes first, so a source of that type never reaches the
        // ColumnDesc branch.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if ("evaluaties".equals(columnDesc.getKey())) {
                evt.setFormatValue(evalperson);
            }
        } else if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) source;
            if ("issetted".equals(columnDesc.getKey())) {
                // Derived from the evaluator text: non-blank gives 1 and null or blank gives 0. A
                // row with no entry in evaluatorMap therefore shows 0.
                Integer isSet = StringUtils.isNotBlank(evalperson) ? 1 : 0;
                evt.setFormatValue(isSet);
            }

            // This column shows the same evaluator text as "evaluaties", and it is the column
            // whose filters the data provider rewrites.
            if ("roleevalperson".equals(columnDesc.getKey())) {
                evt.setFormatValue(evalperson);
            }
        }

    }

    /**
     * Sets a white list background and the grip margin through BosListUtil before data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setListBgColor(getView(),"#ffffff");
        BosListUtil.setGripMargin(getView());
    }

    /**
     * Every operation first checks the grandparent view. If that view is gone, or its page cache
     * holds a non-blank "datachange", the operation is cancelled and an OK/Cancel confirm with
     * callback id "closeView" is shown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        // dataChange repeats the null check, so reading the grandparent's page cache cannot throw
        // when nullView is true.
        boolean nullView = getView().getParentView().getParentView() == null;
        boolean dataChange = getView().getParentView().getParentView() != null
                && StringUtils.isNotBlank(getView().getParentView().getParentView().getPageCache().get("datachange"));
        if (nullView || dataChange) {
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "SetEvaluatorCorssList_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("closeView",this));
        }else {
            // First pass: the cache has no "evaluaties", so the operation is cancelled and, if the
            // selection passes checkActObj, the modal child form opens. Second pass:
            // closedCallBack has filled the cache, so the operation runs.
            if ("seteval".equals(key)) {
                String evals = getView().getPageCache().get("evaluaties");
                if (StringUtils.isBlank(evals)) {
                    args.setCancel(true);
                    if (checkActObj()) {
                        Object nodeId = getView().getFormShowParameter().getCustomParam("flownode");
                        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                        //在el表单中打开子表单
                        FormShowParameter showParameter = new FormShowParameter();
                        //主表单标识
                        showParameter.setFormId("epa_setevaluator_corss");
                        //设置子表单展现方式
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        //设置展现状态
                        showParameter.setStatus(OperationStatus.EDIT);
                        // 已选中数据存储在自定义主键中
                        showParameter.setCustomParam("count",getSelectedRows().size());
                        // The child form receives the node definition id and the selected row
                        // keys, plus "count", the number of selected rows.
                        showParameter.setCustomParam("flownode", nodeId);
                        showParameter.setCustomParam("selectIds", primaryKeyValues);
                        //调用回调
                        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_setevaluator_corss"));
                        //打开子页面
                        getView().showForm(showParameter);
                    }
                } else {
                    // For the real run, the operation gets an option with "batchop_batchsize" set
                    // to "0".
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("batchop_batchsize", "0");
                    op.setOption(operateOption);
                    // Clearing the cache here means the next "seteval" click takes the first pass
                    // again and reopens the dialog.
                    getView().getPageCache().remove("evaluaties");
                }
            } else if ("refresh".equals(key)) {
                // A refresh raised by afterDoOperation carries "systeminvoke" = "true" and runs on
                // this list. Any other refresh is cancelled and passed to the parent view instead.
                FormOperate source = (FormOperate) args.getSource();
                String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                args.setCancel(true);
                this.getView().getParentView().invokeOperation("refresh");
                // sendFormAction pushes the actions queued on the parent view to the client,
                // because this call does not come from a request on that view.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }


    /**
     * After "seteval", the list is refreshed with "systeminvoke" set, so beforeDoOperation lets
     * this refresh run here and does not forward it to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("seteval".equals(operateKey)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            getView().invokeOperation("refresh", operateOption);
        }
    }

    /**
     * Acts only when the child form returns non-null data under its own action id. The data is
     * kept as its toString in the cache, and "seteval" is invoked again to start the second pass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData != null && "epa_setevaluator_corss".equals(actionId)) {
            getView().getPageCache().put("evaluaties", returnData.toString());
            getView().invokeOperation("seteval");
        }
    }

    /**
     * Handles the confirm shown by beforeDoOperation. When the result equals Yes, it closes the
     * parent view and sends that view's actions to the client.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    /**
     * 校验选中的数据是否可以执行设置评估对象的业务状态。
     *
     * @return 如果校验通过返回true，否则显示提示信息并返回false。
     */
    private boolean checkActObj() {
        // Reloads the evaluation objects behind the selected cross rows, so the check uses their
        // current state and not the state when the list was loaded.
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryActObjByCrossId(primaryKeyValues);
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
        String nodeStatus = getView().getPageCache().get("nodestatus");
        StringBuilder errorMessage = new StringBuilder();
        for (DynamicObject dy : objects) {
            DynamicObject objDy = dy.getDynamicObject("actevalobj");
            int index = objDy.getInt("nodeindex");
            String status = objDy.getString("nodestatus");
            // An object passes only if it is still at nodeindex - 1 with the cached status. For
            // example, with nodeindex 3 and cached status S, an object at index 2 with S passes,
            // while one at index 3 or with another status fails.
            if (!(index == nodeIndex - 1 && StringUtils.equals(status, nodeStatus))) {
                // Messages are joined with newlines, one line per failing object, showing the
                // person's name and number.
                if (StringUtils.isNotBlank(errorMessage)) {
                    errorMessage.append("\n");
                }
                errorMessage.append(ResManager.loadKDString("评估对象-{0}（{1}）：已不在绩效评估-待启动，不可设置",
                        "SetEvaluatorCorssList_1", "opmc-epa-formplugin", new Object[]{dy.getString("person.name"), dy.getString("person.number")}));
            }
        }
        // Any failure shows one message and returns false, so beforeDoOperation does not open the
        // child form.
        if (StringUtils.isNotBlank(errorMessage)) {
            String title = ResManager.loadKDString("存在不可设置的数据，请关闭弹窗后刷新页面", "SetEvaluatorCorssList_2", "opmc-epa-formplugin", new Object[0]);
            getView().showMessage(title, errorMessage.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Builds the same base condition as setFilter, without the "issetted" handling, and resolves
     * the previous node again on each call. Used to bound the name or number lookup done in the
     * data provider.
     */
    private QFilter getDefaultFilter() {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = getView().getFormShowParameter().getCustomParam("flowDefId");
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
        int lastIndex = nodeIndex - 1;
        Long lastNodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId,lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();

        return new QFilter("activity", "=", activityId)
                .and(ACTOBJ_DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(ACTOBJ_NODESTATUS, "=", lastNodeStatus)
                .and(ACTOBJ_ASSESSNODE, "=",lastNodeId )
                .and(ACTOBJ_NODEINDEX, "=", lastIndex);
    }

    /**
     * 如果过滤的字段是姓名/工号的话，先进行转换成cross表的id，然后构建新的id过滤条件
     *
     * @param args 参数对象
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Read once here and captured by the anonymous provider below for its getAcrossIds calls.
        Long nodeDefId = (Long) getView().getFormShowParameter().getCustomParam("flownode");
        // The provider overrides getQFilters so the "roleevalperson" display column can be
        // filtered, by turning its filters into row id filters.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<QFilter> getQFilters() {
                // Each "roleevalperson" filter is removed and a replacement built from a map of
                // name or number text to row ids. getAcrossIds is called again for each such
                // filter.
                List<QFilter> qFilterList = super.getQFilters();
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter != null) {
                        String property = qFilter.getProperty();
                        if ("roleevalperson".equals(property)) {
                            Map<String, Set<Long>> acrossIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getAcrossIds(getDefaultFilter(), nodeDefId);
                            // Removing shifts the list left, so i is stepped back to keep the next
                            // filter from being skipped. The replacement goes to the end, but its
                            // property is "id", so the loop passes over it.
                            qFilterList.remove(i);
                            i--;
                            QFilter acrossFilter = getPersonToAcrossFilter(qFilter, acrossIds);
                            // A null result, meaning the operator is not handled, drops the
                            // original filter without adding any replacement, so that condition no
                            // longer restricts rows.
                            if (acrossFilter != null) {
                                qFilterList.add(acrossFilter);
                            }
                        }
                    }
                }
                return qFilterList;
            }

            // The operator is lowercased first, so for example "LIKE" and "like" both go to
            // like(). Operators not listed in the switch return null.
            private QFilter getPersonToAcrossFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberAcrossMap) {
                String cp = qFilter.getCP();
                cp = cp.toLowerCase();
                QFilter evalQFilter = null;
                switch (cp) {
                    case "like":
                        evalQFilter = like(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "not like":
                        evalQFilter = notLike(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "=":
                        evalQFilter = equalsValue(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "!=":
                        evalQFilter = notEqualsValue(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "in":
                        evalQFilter = inValues(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "not in":
                        evalQFilter = notInValues(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "is not null":
                        evalQFilter = notNullValue(nameOrNumberAcrossMap);
                        break;
                    default:
                        break;
                }
                return evalQFilter;
            }

            // Uses the wildcard flags of the LikeHint. Both flags mean contains, left only means
            // endsWith and right only means startsWith. For example, "Li" with both flags matches
            // the key "Zhang Li". With no hint, no flags or a non-String value, the set stays
            // empty and the filter matches no id.
            private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                QFilterHint qFilterHint = qFilter.getQFilterHint();
                Set<Long> queryAcrossIds = new HashSet<>(16);
                if ((Object) qFilterHint instanceof LikeHint) {
                    boolean hasLeftPercent = ((LikeHint) (Object) qFilterHint).isAppendLeftPercent();
                    boolean hasRightPercent = ((LikeHint) (Object) qFilterHint).isAppendRightPercent();
                    Object value = qFilter.getOriginValue();
                    if (value instanceof String) {
                        nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                            if (hasLeftPercent && hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.contains((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            } else if (hasLeftPercent && !hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.endsWith((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            } else if (!hasLeftPercent && hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.startsWith((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            }
                        });
                    }
                }

                return new QFilter("id", "in", queryAcrossIds);
            }

            // The hint is ignored here, so any key containing the value is excluded. For example,
            // "Li" removes the rows under both "Li" and "Zhang Li".
            private QFilter notLike(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.contains((String) value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }

            // Text values must match a key exactly. A QEmptyValue matches keys that are empty
            // strings. Any other value gives an empty "in" set, so no rows match.
            private QFilter equalsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.equals(value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                } else if (value instanceof QEmptyValue) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && HRStringUtils.isEmpty(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Excludes the rows under the key that equals the text exactly. A non-String value
            // leaves the set empty, so "not in" excludes nothing.
            private QFilter notEqualsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.equals(value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }

            // Keeps only the rows under keys with non-empty text. The filter's own value is not
            // used.
            private QFilter notNullValue( Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                    if (nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)) {
                        queryAcrossIds.addAll(acrossIds);
                    }
                });
                return new QFilter("id", "in", queryAcrossIds);
            }

            // The original value must be a List. A key is selected when the List contains it by
            // equals, so values of any other type in the List never match the String keys.
            private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Uses the same List membership test as inValues but excludes the collected ids. A
            // value that is not a List excludes nothing.
            private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }
        });
    }


}
