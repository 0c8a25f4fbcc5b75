/*
 * Runs a popup form where the user picks a year, an assessment scheme and an execute plan for a
 * new evaluation activity, then sends the chosen plan id and year back to the parent view. The two
 * picker fields are routed to beforeF7Select. That method narrows the plan list by year validity,
 * the chosen scheme and org permission, and narrows the scheme list by org permission.
 * afterBindData and propertyChanged disable the plan field while scheme or year is empty and clear
 * it when either changes. On the "donothing_ok" operation, beforeDoOperation can cancel, and
 * afterDoOperation returns data only when the operation result is successful.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * @className AddEvaluationActivityPlugin
 * @description 添加考核活动插件
 */
public class AddEvaluationActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AddEvaluationActivityPlugin.class);

    /**
     * Shared singleton used both to build the plan picker filter and to check for an existing
     * activity before confirming.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APP = AssessActivityApplicationService.getInstance();

    // 方案应用服务
    private static final AssessSchemeApplicationService SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    // 年度
    private static final String DATE_FIELD = "datefield";
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // 添加字段注册
        final BasedataEdit executeScheme = (BasedataEdit) this.getControl("executescheme");
        // Both pickers report to this plugin, so beforeF7Select must branch on the field key to
        // tell them apart.
        executeScheme.addBeforeF7SelectListener(this);
        final BasedataEdit scheme = (BasedataEdit) this.getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
    }

    /**
     * 数据绑定完毕后
     * @param e EventObject
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final Object scheme = this.getModel().getValue("scheme");
        // 初始状态 参数方案为空 控制考核执行计划置灰
        if (scheme == null) {
            // Only the empty case is handled here; when a scheme is already bound, the plan field
            // keeps the state the form gives it.
            this.getView().setEnable(Boolean.FALSE, "executescheme");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 年度
        String dateField = e.getProperty().getName();
        // Year change. An empty-to-set change enables the plan field, and a change from a set
        // value clears the plan, because the old plan may not fit the new year. The disable check
        // runs last, so clearing a year (for example 2023 to empty) both clears the plan and
        // disables the field.
        if (DATE_FIELD.equals(dateField)) {
            // Only the first entry of the change set is read for the old and new values.
            ChangeData[] changeSet = e.getChangeSet();
            // 更改前的值
            Object oldValue = changeSet[0].getOldValue();
            // 更改后的值
            Object newValue = changeSet[0].getNewValue();
            // 原来值为空 则启用考核执行计划 否则清空考核执行计划
            if (oldValue == null) {
                // 设置 考核执行计划 字段为可编辑
                this.getView().setEnable(Boolean.TRUE, "executescheme");
            } else {
                // 让用户重新选择考核执行计划
                this.getModel().setValue("executescheme", null);
            }
            // 如果新值为空 停用 考核执行计划
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, "executescheme");
            }
        }

        // 方案
        dateField = e.getProperty().getName();
        // Scheme change, with the same enable, clear and disable steps as the year. A set new
        // value that differs from the old one also clears the plan. For example, empty to scheme A
        // enables the field and clears the plan, and scheme A to scheme B clears it while the
        // field stays enabled.
        if ("scheme".equals(dateField)) {
            ChangeData[] changeSet = e.getChangeSet();
            // 更改前的值
            Object oldValue = changeSet[0].getOldValue();
            // 更改后的值
            Object newValue = changeSet[0].getNewValue();
            // 原来值为空 则启用考核执行计划 否则清空考核执行计划
            if (oldValue == null) {
                // 设置 考核执行计划 字段为可编辑
                this.getView().setEnable(Boolean.TRUE, "executescheme");
            } else {
                // 更改参数方案 让用户重新选择考核执行计划
                this.getModel().setValue("executescheme", null);
            }
            // 如果新值为空 停用 考核执行计划
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, "executescheme");
            } else {
                // 参数方案的值有变化 清空考核执行计划 让用户重新选择
                if (!newValue.equals(oldValue)) {
                    this.getModel().setValue("executescheme", null);
                }
            }
        }
    }

    /**
     * F7过滤
     *
     * @param event 下拉参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取下拉字段的字段标识
        String name = event.getProperty().getName();
        // 获取年度数据
        Object dateField = this.getModel().getValue(DATE_FIELD);
        // The plan list is narrowed to the year only when a year is set; the scheme and org
        // filters are added either way.
        if ("executescheme".equals(name)) {
            // 获取过滤参数
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // 获取过滤实体
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            // Year filter. Plans are taken from what queryExecuteSchemeByPeriod returns for the
            // selected year, loaded in full, then kept by their scheme's start and end years.
            // setFilter replaces any filter already on the list, so only plans in the resulting id
            // set can be shown. If no plan passes, the "in" set is empty.
            if (dateField != null) {
                // 数据库中的年度时间
                Date dateTime = this.getModel().getDataEntity().getDate(DATE_FIELD);
                // 取出年份
                int year = HRDateTimeUtils.getYear(dateTime);
                // 拿到已使用的考核执行计划dy集合 其中包含对应的考核方案dy
                DynamicObjectCollection executeSchemeDynObjColl = ASSESS_ACTIVITY_APP.queryExecuteSchemeByPeriod(String.valueOf(year));
                // 拿到考核执行计划dy集合中的考核执行计划id集合
                List<Long> executedSchemeIdList = executeSchemeDynObjColl.stream().map(dynObj -> dynObj.getLong("executescheme.id")).collect(Collectors.toList());
                // 考核执行计划数组
                DynamicObject[] executeSchemeArr = ASSESS_ACTIVITY_APP.queryAssessSchemeArr(executedSchemeIdList);
                // 考核执行计划id set
                Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
                // A plan is kept only when both year checks pass. Plans without a scheme are never
                // added.
                for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                    // 考核执行方案
                    if (executeSchemeDynObj.getDynamicObject("scheme") != null) {
                        // 方案里的开始生效年度
                        Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                        // 方案里的终止生效年度
                        Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                        // 选择的年度大于等于开始年度
                        if (dateTime.compareTo(startYear) >= 0) {
                            // The plan is added when the selected year is on or after its scheme's
                            // start year, and taken out again below when it is after the end year.
                            executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                        }
                        // 结束年度不为空 且选择的年度大于结束年度 则不可选
                        if (endYear != null && dateTime.compareTo(endYear) > 0) {
                            // Removal follows the add, so a plan survives only if the selected
                            // year lies within start year and end year, with an empty end year
                            // meaning no upper bound. For example, a 2024 year with a scheme valid
                            // 2022 to 2023 is added and then removed.
                            executeSchemeIdSet.remove(executeSchemeDynObj.getLong("id"));
                        }
                    }
                }
                // 按符合年度条件的考核执行计划过滤
                listFilterParameter.setFilter(new QFilter("id", "in", executeSchemeIdSet));
            }
            // When a scheme is chosen, the plan list is also limited to plans that belong to that
            // scheme's id.
            if (this.getModel().getValue("scheme") != null) {
                // Appended to the list's filter collection next to the year filter. The picked
                // scheme value is cast to a DynamicObject and its id compared with each plan's
                // scheme id.
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=",
                        ((DynamicObject) this.getModel().getValue("scheme")).getLong("id")));
            } else {
                // 参数方案为空 什么都过滤不出来
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=", 0L));
            }

            // 引用数据权限 只展示当前用户有权限的考核执行计划
            String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
            // The plan picker looks up its org view scheme for the entity, while the scheme picker
            // below passes a fixed value instead.
            String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get()
                    .getCurrUserId(), orgViewType, appId, "epa_activity", "47150e89000000ac");
            // A user with permission on all orgs gets no org restriction. Otherwise plans are
            // limited to those whose scheme belongs to a permitted org.
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.getQFilters().add(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
        }

        // 方案权限过滤 只展示当前人员有权限查看的方案
        if ("scheme".equals(name)) {
            // 获取过滤参数
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // 获取过滤实体
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            // 引用数据权限 只展示当前用户有权限的方案
            String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get()
                    .getCurrUserId(), "36", appId, "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                // The scheme list uses setFilter, replacing any existing filter, and restricts
                // schemes by their own org rather than through a plan.
                listFilterParameter.setFilter(new QFilter("org", "in", result.getHasPermOrgs()));
            }
        }
    }

    /**
     * 确定前校验所选的考核执行计划
     * @param args ..
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first; the checks below only add cancellation on top of it.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // 操作标识
        String operateKey = operate.getOperateKey();
        // Confirm operation. The duplicate check and the empty check run independently, so both
        // messages can appear, and either one cancels the operation.
        if ("donothing_ok".equals(operateKey)) {
            long executeSchemeId = this.getModel().getDataEntity().getLong("executescheme.id");
            // Looks up activities for the single chosen plan and the form's year date. Any
            // returned row means an activity already exists for that pair.
            DynamicObject[] activityDynObjArr = ASSESS_ACTIVITY_APP.queryActivityByExecuteSchemeIdList(Collections.singletonList(executeSchemeId), this.getModel().getDataEntity().getDate(DATE_FIELD));
            if (!HRArrayUtils.isEmpty(activityDynObjArr)) {
                // The plan's name is inserted into the localized template so the user sees which
                // plan is already used.
                String errorNotification = String.format(ResManager.loadKDString("%s-已生成考核活动。", "AddEvaluationActivityPlugin_0", "opmc-epa-formplugin", new Object[0]), this.getModel().getDataEntity().getString("executescheme.name"));
                this.getView().showErrorNotification(errorNotification);
                args.setCancel(true);
            }
            // 考核执行计划为空时不允许创建
            Object executeScheme = this.getModel().getDataEntity().get("executescheme");
            // The plan is read as a raw object so an unselected plan shows up as null here.
            if (executeScheme == null) {
                String  tipNotificationMsg = ResManager.loadKDString("请按要求填写“考核执行计划”。", "AddEvaluationActivityPlugin_1", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(tipNotificationMsg);
                args.setCancel(true);
            }
        }
    }

    /**
     * 在添加的考核活动界面中确定后返回所选的 考核执行计划
     * @param args ..
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // The null check on the result comes before isSuccess, so a missing result skips the
        // return instead of failing.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("donothing_ok".equals(operateKey)) {
                // The parent receives two keys: "executescheme" holds the plan id as a long, and
                // "year" holds the year value as stored on the form. The same map is set as the
                // parent's return data and passed to returnDataToParent.
                Map<String, Object> executeSchemeMap = new HashMap<>(16);
                // 考核执行计划数据
                executeSchemeMap.put("executescheme", this.getModel().getDataEntity().getLong("executescheme.id"));
                // 年度
                executeSchemeMap.put("year", this.getModel().getDataEntity().get(DATE_FIELD));
                // 给父窗体一个返回值
                this.getView().getParentView().setReturnData(executeSchemeMap);
                // 将数据返回给父页面
                this.getView().returnDataToParent(executeSchemeMap);
            }
        }
    }

}
