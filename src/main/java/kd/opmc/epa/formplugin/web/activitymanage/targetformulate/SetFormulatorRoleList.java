/*
 * Backs a query list of evaluation-object roles for one activity, flow definition and node
 * sequence, limited to rows whose assessment status is "joined". Rows are read through a custom
 * KSQL data provider, which turns any user filter on the "evalpersonshow" column into a filter on
 * role ids. For each page, beforePackageData loads role-to-formulator text into evaluatorMap once,
 * and packageData then reads it per cell, so the first must run before the second. Setting
 * formulators is a round trip: a user "sethandler" click opens a modal, closedCallBack validates
 * the chosen users and re-invokes "sethandler" marked as a system call, and afterDoOperation then
 * refreshes the list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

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
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.LikeHint;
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
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * Reads its context from the custom params "activity", "flowDefId", "seq" and "flownode" of the
 * form show parameter, so the opener must supply them.
 */
public class SetFormulatorRoleList extends QueryListPlugin {
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Dotted property paths used in setFilter; the prefix is the related entity the query reaches
     * through.
     */
    private static final String ACTIVITY = "epa_actevalobj.activity";

    private static final String DEFPROC = "epa_actevalobj.formulateflow";

    private static final String INDEX = "pbs_flowrunode.index";

    private static final String ASSESSSTAUS = "epa_actevalobj.assessstaus";

    private static final String FORMULATOR = "formulator";

    /**
     * Maps role id to formulator display text for the page being packaged; it is replaced in
     * beforePackageData and only read in packageData. An empty page leaves the previous page's map
     * in place.
     */
    private Map<Long, String> evaluatorMap = new HashMap<>(16);


    // 屏蔽无效数据
    @Override
    public void setFilter(SetFilterEvent e) {
        // The activity param is cast straight to Long, so it must be passed as a Long. flowDefId
        // is parsed from its string form, so either a number or a numeric string works.
        super.setFilter(e);
        // 获取活动ID,执行流程ID，节点编号，查询已加入的状态
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = this.getView().getFormShowParameter().getCustomParam("seq");
        // 设置查询条件
        QFilter filter = new QFilter(ACTIVITY, "=", activityId)
                .and(INDEX, "=", seq)
                .and(DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(ASSESSSTAUS, "=", AssessStausEnum.JOINED.getStatus());
        // Added next to the filters already in the event, so the list is narrowed further, never
        // widened; newest modified rows come first.
        e.getQFilters().add(filter);
        e.setOrderBy("modifytime desc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        if (!pageData.isEmpty()) {
            // Collects every id on the page so the formulator text for the whole page comes from
            // one service call instead of one per row.
            List<Long> roleIds = pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaluator(roleIds);
        }
    }

    /**
     * 初始化 ListDataProvider
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // 获取ksql使用配置
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(
                "epa_formulaterolequery");
        // With no release info for the query entity, no provider is set here and the list keeps
        // whatever provider it already has.
        if(Objects.isNull(entityReleaseInfo)){
            return;
        }
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        // 默认执行SQL模式
        String queryType = "FULLSQL";
        // Only an exact "IDQUERY" switches to primary-key mode; any other value, including null,
        // stays in full-SQL mode.
        if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
            queryType = "PKSQL";
        }
        // The custom config may be null, so an empty default config is used then.
        KsqlConfig ksqlConfig = this.setCustomKSqlConfig();
        if (ksqlConfig == null) {
            ksqlConfig = new KsqlConfig();
        }
        // Subclassed so getQFilters can rewrite the person filter before the query runs; all other
        // filters pass through unchanged.
        args.setListDataProvider(new KsqlListDataProvider(getView(), ksqlConfig, queryType, ksqlUseUnion, true) {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilterList = super.getQFilters();
                // Uses an index loop because the list is changed while walking it: removal plus
                // i-- keeps the element shifted into slot i from being skipped. Replacement
                // filters are appended at the end with property "id", so the loop meets them but
                // never rewrites them.
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter == null) {
                        continue;
                    }
                    String property = qFilter.getProperty();
                    if ("evalpersonshow".equals(property)) {
                        // 1. 将用户名称/用户编码 转换成 制定人，再加上默认过滤条件，转换成角色集合
                        List<Long> roleList = getDefaultList();
                        Map<String, Set<Long>> nameOrNumRoleSetMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryNameOrNumRoleSetMap(roleList);
                        // 2. 将 【用户名称或用户编码】过滤字段 转换成 【角色】id 过滤
                        qFilterList.remove(i);
                        i--;
                        // A null result means the comparison is not handled, and the user's person
                        // condition is then simply dropped rather than kept.
                        QFilter roleFilter = getPersonToRoleFilter(qFilter, nameOrNumRoleSetMap);
                        if (roleFilter != null) {
                            qFilterList.add(roleFilter);
                        }
                    }

                }
                return qFilterList;
            }

            private QFilter getPersonToRoleFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
                // Lower-cased so "LIKE" and "like" take the same branch. Comparisons not listed,
                // for example "is null", reach default and return null.
                String cp = qFilter.getCP();
                cp = cp.toLowerCase();
                QFilter roleQFilter = null;
                switch (cp) {
                    case "like":
                        roleQFilter = this.like(qFilter, nameOrNumberRoleMap);
                        break;
                    case "not like":
                        roleQFilter = this.notLike(qFilter, nameOrNumberRoleMap);
                        break;
                    case "=":
                        roleQFilter = this.equalsValue(qFilter, nameOrNumberRoleMap);
                        break;
                    case "!=":
                        roleQFilter = this.notEqualsValue(qFilter, nameOrNumberRoleMap);
                        break;
                    case "in":
                        roleQFilter = this.inValues(qFilter, nameOrNumberRoleMap);
                        break;
                    case "not in":
                        roleQFilter = this.notInValues(qFilter, nameOrNumberRoleMap);
                        break;
                    case "is not null":
                        roleQFilter = this.notNullValue(nameOrNumberRoleMap);
                        break;
                    default:
                        break;
                }
                return roleQFilter;
            }

            // Chooses the string test from the like hint: both percent flags give contains, left
            // only gives endsWith, right only gives startsWith. For example, with the value "ab",
            // the key "xaby" matches only the contains case, and the key "xab" matches both
            // contains and endsWith. With neither flag set, or with a non-LikeHint or non-String
            // value, the set stays empty and the filter matches no rows.
            private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
                QFilterHint qFilterHint = qFilter.getQFilterHint();
                Set<Long> queryRoleIds = new HashSet<>(16);
                if (qFilterHint instanceof LikeHint) {
                    boolean hasLeftPercent = ((LikeHint) qFilterHint).isAppendLeftPercent();
                    boolean hasRightPercent = ((LikeHint) qFilterHint).isAppendRightPercent();
                    Object value = qFilter.getOriginValue();
                    if (value instanceof String) {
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
                // A role listed under both its name key and its number key is added if either key
                // matches; the set removes the duplicate.
                return new QFilter("id", "in", queryRoleIds);
            }

            // Always tests with contains, whatever the like hint says. A role is excluded when any
            // of its keys contains the value, and a non-String value excludes nothing.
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
                return new QFilter("id", "not in", queryRoleIds);
            }

            // Collects roles whose key equals the value exactly, so partial text matches nothing.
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

            // Excludes roles whose key equals the String value. Any other value type leaves the
            // set empty, so no role is excluded.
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
                return new QFilter("id", "not in", queryRoleIds);
            }

            // Keeps roles that have at least one non-empty key. The filter's own value is not
            // read.
            private QFilter notNullValue(Map<String, Set<Long>> nameOrNumberRoleMap) {
                Set<Long> queryRoleIds = new HashSet<>(16);
                nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                    if (nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)) {
                        queryRoleIds.addAll(roleIds);
                    }
                });
                return new QFilter("id", "in", queryRoleIds);
            }

            // Matches by list membership. For example, the list ["A001", "B"] collects roles whose
            // name or number is exactly "A001" or "B"; a non-List value yields an empty set and
            // therefore no rows.
            private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if (nameOrNum != null && ((List<?>) value).contains(nameOrNum)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryRoleIds);
            }

            // Same membership test as inValues, but the collected roles are excluded. A non-List
            // value excludes nothing.
            private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
                Set<Long> queryRoleIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                        if (nameOrNum != null && ((List<?>) value).contains(nameOrNum)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryRoleIds);
            }

        });
    }

    /**
     * Reads the same three params as setFilter, so the person mapping works on the same role scope
     * as the visible list.
     */
    private List<Long> getDefaultList() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq = this.getView().getFormShowParameter().getCustomParam("seq");
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFormulatorByListDefaultFilter(activityId, seq,
                Long.parseLong(flowId.toString()));
    }

    /**
     * 包装列表数据
     * 制定人 格式化字段
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        // Both checks test the same event source. For either formulator column the text comes from
        // evaluatorMap, and a role missing from the map is formatted as null.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if (FORMULATOR.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                String formulator = evaluatorMap.get(rowData.getLong("id"));
                evt.setFormatValue(formulator);
            }
        }
        if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) source;
            if ("evalpersonshow".equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                String evalPersonShow = evaluatorMap.get(rowData.getLong("id"));
                evt.setFormatValue(evalPersonShow);
            }
        }

    }

    /**
     * 设置列表背景色
     * 减少列表间距
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Forces a white list background and shrinks the grid grip and margins before binding.
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

    /**
     * 上级页面已关闭时取消操作并提示重新打开；设置制定人时弹出设置界面；刷新时转交父页面刷新
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 上级页面已关闭时取消操作，提示关闭页面
        if (this.getView().getParentView().getParentView() == null) {
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "SetFormulatorRoleList_0",
                    "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        // "systeminvoke" is set only by the re-invocation in closedCallBack. A user click opens
        // the modal and is cancelled here, while the system call passes through and the operation
        // actually runs.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        String operateKey = source.getOperateKey();
        if ("sethandler".equals(operateKey) && !HRStringUtils.equals(systemInvoke, "true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            // 列表选择之后跳转的动态表单
            baseShowParameter.setFormId("epa_setformulator");
            // 窗口类型
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 表单页面的操作状态
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // 动态表单标题
            baseShowParameter.setCaption(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                    ResManager.getLocaleString("设置制定人", "SetFormulatorRoleList_1", "opmc-epa-formplugin").getLocaleValue()));
            // 列表被选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Sends the count and the primary keys of the selected rows; with nothing selected the
            // modal gets 0 and an empty array.
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            // 跳转动作标识
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_setformulator"));
            // 显示动态表单视图
            this.getView().showForm(baseShowParameter);

            args.setCancel(true);
        } else if("refresh".equals(operateKey)){
            // A refresh flagged "system_refresh" (set in afterDoOperation) runs on this list. A
            // user refresh is cancelled here and sent to the parent view instead, and
            // sendFormAction pushes that parent action to the client.
            String systemRefresh = source.getOption().getVariableValue("system_refresh", "false");
            if(HRStringUtils.equals(systemRefresh, "true")){
                return;
            }
            args.setCancel(true);
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 设置制定人成功后刷新列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Runs only after the system-invoked sethandler succeeds. The system_refresh flag keeps
        // beforeDoOperation from sending this refresh to the parent.
        if ("sethandler".equals(key) && args.getOperationResult().isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("system_refresh", "true");
            this.getView().invokeOperation("refresh", operateOption);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object childMap = closedCallBackEvent.getReturnData();
        // 跳转到设置制定人form之后,如果childMap为空，直接返回不走后续逻辑
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }

        if ("epa_setformulator".equals(actionId)) {
            // Expects a map whose "handlers" key holds the chosen user ids.
            Map<String, List<Long>> handlers = (Map<String, List<Long>>) childMap;
            List<Long> userIds = handlers.get("handlers");
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(
                    userIds);
            // The first result with code "-1" shows its message and aborts, so no formulator is
            // set when any user is invalid.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    return;
                }
            }
            OperateOption setHandler = OperateOption.create();
            // The whole return map travels to the operation as a Base64 string under "return_str".
            // The "systeminvoke" flag lets it past beforeDoOperation this time.
            String returnStr = SerializationUtils.serializeToBase64(childMap);
            setHandler.setVariableValue("return_str", returnStr);
            setHandler.setVariableValue("systeminvoke", "true");
            setHandler.setVariableValue("OP_SOURCE", "epa_sethandler");
            this.getView().invokeOperation("sethandler", setHandler);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Limits the role-name lookup in the filter panel to roles of the node passed as
        // "flownode".
        if ("flowdefrole.rolename".equals(fieldName)) {
            Object nodeId = this.getView().getFormShowParameter().getCustomParam("flownode");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("defnode", "=", nodeId));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the "closeView" prompt from beforeDoOperation is handled. A Yes result closes the
        // parent page and pushes that close to the client.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}
