/*
 * Static helpers for the result-confirmation list and its forms. They adjust list filters, columns
 * and row values using the activity and the page cache, start and end confirmation for evaluation
 * objects, and build field-visibility settings for a flow node. Starting confirmation in bulk runs
 * from doStartConfirm through splitBatchHandle, which cuts the objects into batches of 200 and
 * runs several batches on a shared pool. Each batch then goes to saveEvaluationObject and
 * doStartConfirmBatch, which either submits a workflow operation or sends messages. Permission
 * settings are built as a map under the three key constants, and the view-based getters read that
 * map back as JSON from a form's PERM_MAP custom parameter. Apart from the service singletons and
 * the thread pool, the class holds no state.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp.MpInfoHelper;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;

public class ListUtils {

    /**
     * All members are static, so the class is never instantiated.
     */
    private ListUtils() {
    }

    private static final Log log = LogFactory.getLog(ListUtils.class);

    /**
     * Activity lookups shared by filterContainerInit, cycleTypeHandle and both permission-setting
     * queries.
     */
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    protected static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * 非年度绩效时，从过滤器中移除周期类型过滤项
     *
     * @param view
     * @param args
     */
    public static void filterContainerInit(IFormView view, FilterContainerInitArgs args) {
        // The activity custom parameter must hold a Long; it is passed as-is to queryOne.
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        // A missing activity is handled like a non-yearly one, so the period-category filter is
        // removed in both cases.
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOne("mpsopcategory,isgenextmpsop,isneedmpgenway", activityId);
        List<FilterColumn> schemeFilterCols = args.getSchemeFilterColumns();
        Iterator<FilterColumn> iterator = schemeFilterCols.iterator();
        while (iterator.hasNext()) {
            // Every scheme filter column is cast to SchemeFilterColumn to read its field name.
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) iterator.next();
            String fieldName = schemeFilterColumn.getFieldName();
            // 非年度绩效的周期类型过滤条件在过滤器中不显示
            if (HRStringUtils.equals(fieldName, "activity.mpsopcategory")
                    && (activityDyn == null || !MpInfoHelper.isYearMp(activityDyn))) {
                // Removing through the iterator keeps the scan over the same list valid while it
                // shrinks.
                iterator.remove();
            }
        }
    }

    /**
     * @param view     结果确认列表页面
     * @param qFilters 过滤条件集合
     * @param lopKey   字段级标记
     */
    public static void specialFilterHandle(IFormView view, List<QFilter> qFilters, String lopKey) {
        // First pass: rename and prune. It must come before the value-mapping pass so that renamed
        // confirmstatus filters also get their values translated below.
        Iterator<QFilter> iterator = qFilters.iterator();
        // 映射确认状态属性，并删除 is not null 的过滤条件
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();

            // The list exposes a confirmstatus field, but the stored property is nodestatus, so
            // the filter is pointed at the real column.
            if (StringUtils.equals("confirmstatus", property)) {
                qFilter.__setProperty("nodestatus");
            }
            String cp = qFilter.getCP();
            // Any condition using the "is not null" operator is dropped entirely. For example,
            // "confirmstatus is not null" is first renamed, then removed.
            if (StringUtils.equals("is not null", cp)) {
                iterator.remove();
            }
        }

        // Second pass: every remaining filter gets its value set again; filters that are not
        // nodestatus get their original value back unchanged.
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            Object originValue = qFilter.getOriginValue();

            // 其他特殊的映射处理
            if (StringUtils.equals("nodestatus", property)) {
                // Maps display text to stored status code for the four statuses a user can pick.
                // It is rebuilt for each nodestatus filter.
                Map<String, String> assessNodeStatusMap = new HashMap<>(16);
                assessNodeStatusMap.put(AssessNodeStatusEnum.CONFIRMING.getText(),
                        AssessNodeStatusEnum.CONFIRMING.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.TO_BE_APPEAL.getText(),
                        AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.APPEALING.getText(),
                        AssessNodeStatusEnum.APPEALING.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.TERMINATE.getText(),
                        AssessNodeStatusEnum.TERMINATE.getStatus());
                // For example, a single selected text is swapped for its status code, and a list
                // of texts is mapped element by element.
                originValue = getFilterRealValue(assessNodeStatusMap, originValue);
            }
            qFilter.__setValue(originValue);
        }
    }

    /**
     * Translates filter values through map. A String is replaced only when map has a non-empty
     * entry for it. A List becomes a new list with each element mapped or kept, so ["X","Y"] with
     * only X mapped to "c" gives ["c","Y"]. Other value types, an empty map or an empty list come
     * back unchanged.
     */
    private static Object getFilterRealValue(Map<String, String> map, Object originValue) {
        Object result = originValue;
        if (!HRMapUtils.isEmpty(map)) {
            if (originValue instanceof String) {
                String value = (String) originValue;
                String realValue = map.get(value);
                if (HRStringUtils.isNotEmpty(realValue)) {
                    result = realValue;
                }
            } else if (originValue instanceof List) {
                // The unchecked cast assumes the filter value list holds Strings.
                List<String> valueList = (List) originValue;
                if (CollectionUtils.isNotEmpty(valueList)) {
                    List<String> realList = new ArrayList<>(10);
                    for (String value : valueList) {
                        String realValue = map.get(value);
                        if (HRStringUtils.isNotEmpty(realValue)) {
                            realList.add(realValue);
                        } else {
                            realList.add(value);
                        }
                    }
                    result = realList;
                }
            }
        }
        return result;
    }

    /**
     * 列表页,根据等级代号和等级等级展示格式展示LOP,以及等级的格式
     *
     * @param args
     * @param view
     * @param sopKey         字段级标记
     * @param lopKey         字段级标记
     * @param lopPerfLevelKey 字段级标记
     */
    public static void listGradeFormatHandle(BeforeCreateListDataProviderArgs args, IFormView view, String sopKey, String lopKey, String lopPerfLevelKey) {
        // 等级等级Id -> 等级代号 -> 等级序号/等级名称
        long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        // Nested lookup: performance level ID, then level code, then the display label built from
        // the seq and levelname columns. It is read once and captured by the data provider below.
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
        // 是否应该展示sop,展示精度缓存
        ScoreAndLevelUtils.cacheScoreConfig(view, activityId);
        // cacheScoreConfig has just filled these page-cache entries for this activity. When either
        // one is empty, the score column is left unrounded.
        final String numAccuracy = view.getPageCache().get("numAccuracy");
        final String scaleType = view.getPageCache().get("scaleType");
        // Wraps the default provider so that only the rows of each requested page are
        // post-processed after loading.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Work is limited to the page asked for (start, limit), so the cost follows the
                // page size, not the total row count.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (!rows.isEmpty()) {
                    for (DynamicObject row : rows) {
                        String lop = row.getString(lopKey);
                        long perfLevelId = row.getLong(lopPerfLevelKey);
                        // 翻译等级
                        if (HRStringUtils.isNotEmpty(lop) && perfLevelIdLevelSeqLevelNameMap.containsKey(perfLevelId)) {
                            // The stored level code is replaced by its label only when the row has
                            // a code and its level ID is in the lookup. For example, code "A" with
                            // level ID 10 becomes the entry for "A" under 10.
                            row.set(lopKey, perfLevelIdLevelSeqLevelNameMap.get(perfLevelId).get(lop));
                        }
                        if (HRStringUtils.isNotEmpty(numAccuracy) && HRStringUtils.isNotEmpty(scaleType)) {
                            BigDecimal sop = row.getBigDecimal(sopKey);
                            // numAccuracy "2" turns 85.456 into a two-decimal value. The rounding
                            // mode comes from ScalaTypeEnum for the cached scaleType.
                            sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                            row.set(sopKey, sop);
                        }
                    }
                }
                return rows;
            }
        });
    }

    /**
     * 列表页 设置数字字段 的显示格式
     *
     * @param args 参数
     * @param view 列表、业务处理界面均可，任何填充pageCache的界面均可
     * @param sopKey 字段级标记
     */
    public static void decimalDisplayeFormatHandle(BeforeCreateListColumnsArgs args, IFormView view, String sopKey) {
        // Reads the precision cached in the page by any earlier score-config step. When it is
        // absent, the column keeps its default format.
        String numAccuracy = view.getPageCache().get("numAccuracy");
        if (HRStringUtils.isNotEmpty(numAccuracy)) {
            int numAccuracyInt = Integer.parseInt(numAccuracy);
            // Builds a pattern with one '#' per decimal place: 0 gives "#", 2 gives "#.##", 3
            // gives "#.###". The dot is added only before the first decimal '#'.
            StringBuilder displayFormatStr = new StringBuilder("#");
            for (int i = 0; i < numAccuracyInt; i++) {
                if (i == 0) {
                    displayFormatStr.append(".");
                }
                displayFormatStr.append("#");
            }
            // The cast assumes the sop column is a decimal column. When no column with that key
            // exists, nothing is changed.
            DecimalListColumn listColumn = (DecimalListColumn) args.getListColumn(sopKey);
            if (listColumn != null) {
                listColumn.setDisplayFormatString(displayFormatStr.toString());
            }
        }

    }

    /**
     * 根据绩效周期类型隐藏/显示-周期类型列
     *
     * @param args listView
     * @param view 列表、业务处理界面均可，任何保存有activity的界面都可
     */
    public static void cycleTypeHandle(BeforeCreateListColumnsArgs args, IFormView view) {
        // 如果不是年度绩效
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        // As in filterContainerInit, an activity that is missing or not yearly hides the
        // period-category column.
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOne("mpsopcategory,isgenextmpsop,isneedmpgenway", activityId);
        if (activityDyn == null || !MpInfoHelper.isYearMp(activityDyn)) {
            // The lookup by key only decides whether a scan is needed. The scan then removes every
            // column with that list field key.
            IListColumn listColumn = args.getListColumn("activity.mpsopcategory");
            if (listColumn != null) {
                List<IListColumn> listColumns = args.getListColumns();
                Iterator<IListColumn> iterator = listColumns.iterator();
                while (iterator.hasNext()) {
                    IListColumn next = iterator.next();
                    if (HRStringUtils.equals(next.getListFieldKey(), "activity.mpsopcategory")) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Message template ID passed to sendMessageWithUrl for the confirmation-start notice when no
     * workflow is enabled.
     */
    private static final Long EPA_CONFIRM_START = 1802961363883146240L;

    /**
     * Used to check whether platform users are enabled, one at a time or in bulk.
     */
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE =
            FlowHandlerDomainService.getInstance();

    /**
     * 是否启用结果确认工作流
     *
     * @return boolean
     */
    public static boolean isWorkFlow() {
        // True when at least one enabled process definition exists for the epa_actevalobj_confirm
        // entity. This decides between the submit path and the message path.
        List<Map<String, Object>> enabledProcDefByEntityNumberList = WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
        return !ObjectUtils.isEmpty(enabledProcDefByEntityNumberList);
    }

    /**
     * 单据发起流程
     *
     * @param evalObj    评估对象
     * @param isWorkFlow 存在工作流
     * @param userId     消息接收用户
     */
    public static OperationResult doStartConfirm(DynamicObject evalObj, boolean isWorkFlow, Long userId) {
        // Workflow path: the submit operation on the confirm entity starts the process for this
        // one object.
        if (isWorkFlow) {
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            // Runs locally with only the object's ID. The returned result carries any validation
            // or operation errors to the caller.
            return operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", new Object[]{evalObj.getLong("id")}, OperateOption.create());
        } else {
            // Message path: no operation runs, so nothing comes back to report.
            log.info("无工作流，发送消息启动-----------");
            // 无工作流 发送消息
            sendMessageWithUrl(EPA_CONFIRM_START,
                    evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动", "ListUtils_0", "opmc-epa-formplugin"));
            // A freshly built result is returned. It holds nothing from the message send.
            return new OperationResult();
        }
    }

    /**
     * 批量处理启动结果确认流程
     *
     * @param evaluationObjects  评估对象数组
     * @param validateFunction   校验方法
     * @param updateEvalObjConsumer 更新评估对象方法
     * @return Map<Long, String> 失败返回的对象ID以及校验失败的消息
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] evaluationObjects,
                                                   Function<DynamicObject, String> validateFunction,
                                                   Consumer<DynamicObject> updateEvalObjConsumer) {
        // Concurrent map, because several batches write their failures to it from pool threads at
        // the same time.
        Map<Long, String> errorMap = new ConcurrentHashMap<>(16);
        if (!ObjectUtils.isEmpty(evaluationObjects)) {
            // Checked once for the whole call, so every batch takes the same path.
            boolean isWorkFlow = isWorkFlow();
            Map<Long, Long> personIdUserIdMap = new HashMap<>(16);
            Map<Long, Boolean> userEnableMap = new HashMap<>(16);
            // Person-to-user and user-enabled lookups are needed only for messages. On the
            // workflow path both maps stay empty.
            if (!isWorkFlow) {
                // 无工作流 发送消息
                List<Long> personIdList = new ArrayList<>(10);
                for (DynamicObject evalObj : evaluationObjects) {
                    personIdList.add(evalObj.getLong("person.id"));
                }
                // One remote call resolves users for all persons before batching, instead of one
                // call per batch.
                personIdUserIdMap = getBosUserIdsByPersonIds(personIdList);
                userEnableMap = batchQueryUserIsEnable(new ArrayList<>(personIdUserIdMap.values()));
            }

            // Effectively final copies so the batch lambda can capture them.
            Map<Long, Long> finalPersonIdUserIdMap = personIdUserIdMap;
            Map<Long, Boolean> finalUserEnableMap = userEnableMap;
            // Batches of 200: for example, 450 objects become 200, 200 and 50, run concurrently,
            // and the call returns once all three finish.
            splitBatchHandle(Arrays.asList(evaluationObjects), 200,
                    subList -> {
                        List<DynamicObject> passValidateEvalObjList = new ArrayList<>(10);
                        DynamicObject[] evalObjs = subList.toArray(new DynamicObject[0]);
                        for (DynamicObject evalObj : evalObjs) {
                            long evaObjId = evalObj.getLong("id");
                            // The caller's validator returns a failure message, or an empty one
                            // when the object passes.
                            String failedMes = validateFunction.apply(evalObj);
                            if (!isWorkFlow) {
                                Long userId = finalPersonIdUserIdMap.get(evalObj.getLong("person.id"));
                                // A person with no user maps to a null key, and a user missing
                                // from the enabled map reads as null. Boolean.TRUE.equals treats
                                // both cases as disabled.
                                if (!Boolean.TRUE.equals(finalUserEnableMap.get(userId))) {
                                    String userNotExistMsg = ResManager.loadKDString("员工已在平台禁用。", "ListUtils_1", "opmc-epa-formplugin");
                                    failedMes += userNotExistMsg;
                                }
                            }
                            if (HRStringUtils.isNotEmpty(failedMes)) {
                                errorMap.put(evaObjId, failedMes);
                            } else {
                                // The update consumer mutates the object in memory only. Saving
                                // happens once for the whole batch below.
                                updateEvalObjConsumer.accept(evalObj);
                                passValidateEvalObjList.add(evalObj);
                            }
                        }

                        DynamicObject[] passValidateEvalObjs = passValidateEvalObjList.toArray(new DynamicObject[0]);
                        // The submit operation receives only IDs, so the updated objects and their
                        // activity records are saved before the flow is started.
                        saveEvaluationObject(passValidateEvalObjs);
                        OperationResult operationResult = doStartConfirmBatch(passValidateEvalObjs, isWorkFlow, finalPersonIdUserIdMap);
                        // When the start fails, every object that passed validation in this batch
                        // gets the same error message, because submit ran for them together.
                        if (!operationResult.isSuccess()) {
                            String errMsg = getOperationResultErrorMes(operationResult);
                            Arrays.stream(passValidateEvalObjs).forEach(evalObj -> {
                                String s = errorMap.put(evalObj.getLong("id"), errMsg);
                            });
                        }
                    }, subList -> subList.stream().forEach(
                            evalObj -> {
                                // Exception handler: any exception thrown in the batch marks all
                                // of its objects with a generic message, replacing any validation
                                // message they already had.
                                String s = errorMap.put(evalObj.getLong("id"),
                                        ResManager.loadKDString("未知异常，请联系管理员。", "ListUtils_2", "opmc-epa-formplugin"));
                            }
                    ));

        }
        // An empty map means every object started. An empty or null input also returns an empty
        // map.
        return errorMap;
    }

    /**
     * Batch form of doStartConfirm. It reuses the person-to-user map resolved once by the caller.
     */
    public static OperationResult doStartConfirmBatch(DynamicObject[] evalObjs, boolean isWorkFlow, Map<Long, Long> personIdUserIdMap) {
        if (isWorkFlow) {
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            // All IDs go into one submit call, so one OperationResult covers the whole batch.
            List<Long> evalObjList = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
            return operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", evalObjList.toArray(new Long[0]), OperateOption.create());
        } else {
            log.info("无工作流，发送消息启动-----------");
            for (DynamicObject evalObj : evalObjs) {
                Long userId = personIdUserIdMap.get(evalObj.getLong("person.id"));
                // Objects whose person has no user get no message. In doStartConfirm these have
                // already failed the enabled check.
                if (userId != null) {
                    sendMessageWithUrl(EPA_CONFIRM_START,
                            evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动", "ListUtils_0", "opmc-epa-formplugin"));
                }
            }
            // As in the single form, a new result is returned without any outcome from the message
            // sends.
            return new OperationResult();
        }
    }

    /**
     * 查询用户是否启用
     *
     * @param userId 用户ID
     * @return boolean
     */
    public static boolean queryUserIsEnable(Long userId) {
        // Delegates to the flow-handler domain service for a single user.
        return FLOW_HANDLER_DOMAIN_SERVICE.queryUserIsEnable(userId);
    }

    /**
     * 批量查询用户是否启用
     *
     * @param userIds 用户ID
     * @return 用户ID -> 是否启用
     */
    public static Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // Delegates to the domain service. The returned map is keyed by user ID, and IDs it lacks
        // are treated as disabled by doStartConfirm.
        return FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(userIds);
    }

    /**
     * 无工作流  发送消息
     *
     * @param templateId     模板id
     * @param evalObj 评估对象
     * @param userIds        消息发送人员
     * @param tag            标签
     */
    public static void sendMessageWithUrl(Long templateId, DynamicObject evalObj,
                                          List<Long> userIds, String tag) {
        // The form ID and primary key let the message link open this object's confirm bill.
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(16);
        urlParams.put("formId", "epa_actevalobj_confirm");
        urlParams.put("pkId", String.valueOf(evalObj.getLong("id")));
        MsgSendDomainService.getInstance().sendMessageWithUrl(templateId, userIds, evalObj, urlParams, tag);
    }

    /**
     * 批量根据人员id查询用户id
     *
     * @param personIds 人员id列表
     * @return HashMap
     */
    public static Map<Long, Long> getBosUserIdsByPersonIds(List<Long> personIds) {
        // The result is keyed by person ID, with the platform user ID as value.
        Map<Long, Long> personIduserIdMap = new HashMap<>(16);
        //获取用户信息
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        // Calls the hrpi person service. The response is a map with "success" and "data" entries.
        Map<String, Object> userIdMaps = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                "getUserIdByPersonInfo", new Object[]{idMaps});
        // Only an explicit false stops here. A response with no success entry still goes on to
        // read data.
        if (Boolean.FALSE.equals(userIdMaps.get("success"))) {
            return personIduserIdMap;
        }
        // data is keyed by person ID, and each value is a map whose "user" entry holds the user
        // ID.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userIdMaps.get("data");
        if (data == null) {
            return personIduserIdMap;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : data.entrySet()) {
            Long personId = entry.getKey();
            // A person whose entry has no user is stored with a null value.
            Long userId = (Long) entry.getValue().get("user");
            personIduserIdMap.put(personId, userId);
        }
        return personIduserIdMap;
    }

    /**
     * 返回OperationResult的错误消息的字符串
     *
     * @param operationResult 结果
     * @return 错误消息
     */
    public static String getOperationResultErrorMes(OperationResult operationResult) {
        // Returns an empty string when the operation succeeded.
        String errMsg = "";
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // Detailed validation errors are used only when the collection, its error list and its
            // message are all non-empty. Then the first info of the first error is taken.
            if (!ObjectUtils.isEmpty(validateResult) && !ObjectUtils.isEmpty(validateResult.getValidateErrors())
                    && !ObjectUtils.isEmpty(validateResult.getMessage())) {
                errMsg = validateResult.getValidateErrors().get(0).getAllErrorInfo().get(0).toString();
            } else {
                // Otherwise the operation's own message is used.
                errMsg = operationResult.getMessage();
            }
        }
        return errMsg;
    }

    /**
     * Saves the activity records produced alongside each evaluation-object save.
     */
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    /**
     * Form ID of the modal that lists per-object results of a batch action.
     */
    private static final String EPA_CONFIRMTPL = "epa_confirmtpl";

    /**
     * 保存评估对象并生成活动记录
     *
     * @param evaluationObjects 评估对象数组
     */
    public static void saveEvaluationObject(DynamicObject[] evaluationObjects) {
        // A null or empty array saves nothing.
        if(ObjectUtils.isEmpty(evaluationObjects)){
            return;
        }
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        for (DynamicObject evaluationObject : evaluationObjects) {
            // The record is built before the status is changed below, so it keeps the node status
            // the object had on entry, such as END_CONFIRM.
            DynamicObject activityRecord = generateActivityRecord(evaluationObject);
            activityRecordList.add(activityRecord);
            String nodeStatus = evaluationObject.getString("nodestatus");
            // Both the confirmed status and the end-confirmation status end up stored as
            // CONFIRMED.
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus) || AssessNodeStatusEnum.END_CONFIRM.getStatus().equals(nodeStatus)) {
                evaluationObject.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
                int nodeIndex = evaluationObject.getInt("nodeindex");
                DynamicObjectCollection timeplanEntry = evaluationObject.getDynamicObjectCollection("activity.timeplanentry");
                // The object is on the last node when its node index equals the number of
                // time-plan entries. For example, with 3 entries, index 3 is last and index 2 is
                // not.
                boolean isLastNode = timeplanEntry.size() == nodeIndex;
                if (isLastNode) {
                    // On the last node the assessment is finished: node fields are cleared and the
                    // assessment status becomes COMPLETED.
                    evaluationObject.set("nodestatus", null);
                    evaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evaluationObject.set("assessnode", null);
                    evaluationObject.set("nodeindex", null);
                    // The completion time is the object's modify time, which updateEvalObj sets,
                    // not the time of saving.
                    evaluationObject.set("completetime", evaluationObject.get("modifytime"));
                }
            }
        }
        // Objects are saved first, then their records, with one call each for the whole array.
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evaluationObjects);
        ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 生成评估对象的绩效活动记录
     *
     * @param evaluationObj 评估对象
     * @return 评估对象记录
     */
    private static DynamicObject generateActivityRecord(DynamicObject evaluationObj) {
        log.info(" ----------【构建评估对象的绩效活动记录】开始----------");
        // Copies node, period and score state from the evaluation object into a new, unsaved
        // activity record.
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", evaluationObj.get("assessnode"));
        activityRecord.set("nodestatus", evaluationObj.get("nodestatus"));
        activityRecord.set("nodeindex", evaluationObj.get("nodeindex"));
        // endtime, createtime and modifytime all take the object's modifytime, so the record is
        // timestamped when the change was made.
        activityRecord.set("endtime", evaluationObj.get("modifytime"));
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        // ose and ole hold the confirmed score and level that updateEvalObj writes under the CFSOP
        // and CFLOP codes.
        activityRecord.set("ose", evaluationObj.get(AssessScoreAbbrEnum.CFSOP.getCode()));
        activityRecord.set("ole", evaluationObj.get(AssessScoreAbbrEnum.CFLOP.getCode()));
        activityRecord.set("creator", evaluationObj.get("modifier"));
        activityRecord.set("createtime", evaluationObj.get("modifytime"));
        activityRecord.set("modifier", evaluationObj.get("modifier"));
        activityRecord.set("modifytime", evaluationObj.get("modifytime"));
        log.info(" ----------【构建评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * 处理批量操作返回信息
     *
     * @param view           列表视图
     * @param validateMap    校验失败信息
     * @param operationType  操作类型
     * @param successTip     成功提示
     */
    public static void batchResponseHandle(IFormView view, Map<Long, String> validateMap, String operationType, String successTip) {
        // The view must be a list view; its selected rows define the total count of the batch.
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        // Primary keys are parsed from their string form into Longs.
        Long[] evalObjectIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        // A null or empty failure map means everything succeeded: a success toast is shown and the
        // list refreshed.
        if (validateMap == null || validateMap.isEmpty()) {
            // 直接页面提示成功 并刷新列表 即可
            view.showSuccessNotification(successTip);
            view.invokeOperation("refresh");
        } else {
            // With one selected row, its own failure message is shown inline instead of opening
            // the result form.
            if (evalObjectIds.length == 1) {
                view.showErrorNotification(validateMap.get(evalObjectIds[0]));
            } else {
                //进入结果展示
                showConfirmTplForm(view, validateMap, evalObjectIds, operationType);
            }
        }
    }

    /**
     * Opens the result form as a modal and passes the counts and messages under "resultDate", with
     * the operation type.
     */
    private static void showConfirmTplForm(IFormView view, Map<Long, String> validateMap, Long[] evalObjectIds, String operationType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CONFIRMTPL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> resultMap = buiderResult(validateMap, evalObjectIds);
        showParameter.setCustomParam("resultDate", resultMap);
        showParameter.setCustomParam("operationType", operationType);
        view.showForm(showParameter);
    }

    /**
     * Counts come from the selection and the failure map. For example, 10 selected and 3 failures
     * give totalcount 10, sucesscount 7 and failcount 3.
     */
    private static Map<String, Object> buiderResult(Map<Long, String> validateMap, Long[] evalObjectIds) {
        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", evalObjectIds.length);
        message.put("sucesscount", evalObjectIds.length - validateMap.size());
        message.put("failcount", validateMap.size());
        message.put("id", evalObjectIds);
        message.put("failMessageMap", validateMap);
        resultMap.put("data", message);
        return resultMap;
    }


    /**
     * Domain service used to load and save evaluation objects.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * 获取评估对象数组
     *
     * @param selectedRows 选中行
     * @return 评估对象数组
     */
    public static DynamicObject[] getEvaluationObjects(ListSelectedRowCollection selectedRows) {
        // Loads the full evaluation objects for the selected list rows by their primary keys.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 获取评估对象数组-带分值
     *
     * @param selectedRows 选中行
     * @return 评估对象数组
     */
    public static DynamicObject[] getEvalObjsWithScore(ListSelectedRowCollection selectedRows) {
        // Same as getEvaluationObjects, but loads the score fields too.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }



    /**
     * Entity helper for the flow permission setting read by queryPermSetting.
     */
    private static final HRBaseServiceHelper perService = new HRBaseServiceHelper("epa_processpermsetting");

    /**
     * Custom-parameter key under which a form carries the permission map. The three keys below
     * name its entries.
     */
    public static final String PERM_MAP = "permMap";

    public static final String NOT_SHOW_AREA_SET = "notShowAreaSet";

    public static final String SHOW_AREA_NOT_SHOW_FIELDS_MAP = "showAreaNotShowFieldsMap";

    public static final String SCORE_SHOW_MAP = "scoreShowMap";

    /**
     * 根据人员ID查询流程权限设置信息
     *
     * @param personId 人员ID
     * @param activityId 活动ID
     * @param nodeId     节点ID
     * @return 流程权限设置信息
     */
    public static Map<String, Object> queryPermSettingByPersonId(Long personId, Long activityId, Long nodeId){
        // When the person is not the current user, the result is an empty map with none of the
        // three keys.
        Map<String, Object> result = new HashMap<>(16);
        if(isCurrentUser(personId)){
            return queryPermSettingNew(activityId, nodeId);
        }
        return result;
    }

    /**
     * True only when the person resolves to a platform user whose ID equals the current user's ID.
     */
    public static boolean isCurrentUser(Long personId) {
        boolean result = false;
        Map<Long, Long> personIdUserIdMap = getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        if(userId != null && userId == UserServiceHelper.getCurrentUserId()){
            result = true;
        }
        return result;
    }

    /**
     * 根据活动ID-查询流程权限设置信息
     *
     * @param activityId 活动ID
     * @param nodeId 阶段ID
     * @return 流程权限设置信息
     */
    public static Map<String, Object> queryPermSettingNew(Long activityId, Long nodeId){
        // Always returns a map with the three keys. Each entry is empty when the activity has no
        // dynamic-permission configuration for the node.
        Map<String, Object> result = new HashMap<>(16);
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        Map<String, String> scoreShowMap = new HashMap<>(16);
        // Reads only the dynamic-permission reference of the activity.
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOriginalOne("dynamicpermission.id", activityId);
        if (!ObjectUtils.isEmpty(activityDyn)) {
            long dynamicPermissionId = activityDyn.getLong("dynamicpermission.id");
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // Configuration is requested for just this node. The area and scope maps in it are
            // keyed by node ID.
            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, Collections.singletonList(nodeId));
            if(!ObjectUtils.isEmpty(dynamicPermissionConfigVO)) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(nodeId);
                if (CollectionUtils.isNotEmpty(contentAreaEntries)) {
                    // All registered area fields are loaded as ID to number, so field entries can
                    // be reported by number.
                    Map<Long, String> areaFieldIdNumberMap = queryIdNumberMap("epa_areafieldreg");
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        Long areaPageId = contentAreaEntry.getAreapageId();
                        Long areaPageInsid = contentAreaEntry.getAreapageInsId();
                        boolean areaDisplayItem = contentAreaEntry.getAreaDisplay();
                        // A hidden area is recorded by instance ID, and its fields are skipped. A
                        // hidden area without an instance ID goes on to field processing.
                        if (!areaDisplayItem && areaPageInsid != null) {
                            notShowAreaSet.add(areaPageInsid);
                            continue;
                        }
                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        if (CollectionUtils.isNotEmpty(fieldEntries)) {
                            Set<String> notShowFieldSet = new HashSet<>(16);
                            for (ContentFieldEntry fieldEntry : fieldEntries) {
                                // A null field-display flag counts as shown. Only an explicit
                                // false hides the field.
                                Boolean fieldDisplay = fieldEntry.getFieldDisplay();
                                if (fieldDisplay != null && !fieldDisplay) {
                                    // Field IDs missing from the registration lookup are ignored.
                                    if (areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId()) != null) {
                                        notShowFieldSet.add(areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId()));
                                    }
                                }
                            }
                            // The hidden-field set is stored under the area's instance ID. For
                            // page IDs 5 and 1, the same set is also stored under the page ID, so
                            // either key finds it.
                            showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                            if (areaPageId == 5) {
                                showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                            } else if (areaPageId == 1) {
                                showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                            }
                        }
                    }
                }
                Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(nodeId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    // Score content and show-area IDs are turned into numbers through full-table
                    // lookups.
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        // An entry is kept only when both its content and its show area resolve to
                        // numbers.
                        if (scoreContentIdNumberMap.get(scoreContentId) != null
                                && scoreShowAreaIdNumberMap.get(scoreShowAreaId) != null) {
                            scoreShowMap.put(scoreContentIdNumberMap.get(scoreContentId), scoreShowAreaIdNumberMap.get(scoreShowAreaId));
                        }
                    }
                }
            }
        }
        // The map shape is the same as in queryPermSetting, so the getters below work with either.
        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);
        return result;
    }

    /**
     * Loads every row of the entity as ID to number, with no filter.
     */
    private static Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[]{});
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * 根据活动ID查询流程权限设置信息
     *
     * @param activityId 活动ID
     * @param nodeId     节点ID
     * @return 流程权限设置信息
     */
    public static Map<String, Object> queryPermSetting(Long activityId, Long nodeId) {
        // Builds the same three-entry map from the activity's process permission setting,
        // filtering entries by flow node inside this method.
        Map<String, Object> result = new HashMap<>(16);
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        Map<String, String> scoreShowMap = new HashMap<>(16);
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOne("processpermsetting.id", activityId);
        if (!ObjectUtils.isEmpty(activityDyn)) {
            long processPermSettingId = activityDyn.getLong("processpermsetting.id");
            QFilter idFilter = new QFilter("id", "=", processPermSettingId);
            String selectProps = "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, " +
                    "contentareaentry.areadisplayitem, contentareaentry.pflowdefnode," +
                    "contentareaentry.contentfieldentry,contentfieldentry.areafield, contentfieldentry.fielddisplayitem," +
                    "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode";
            // One query loads the setting with both its content-area and scope-area entries.
            DynamicObject processPermSettingDyn = perService.queryOne(selectProps, new QFilter[]{idFilter});
            if (!ObjectUtils.isEmpty(processPermSettingDyn)) {
                DynamicObjectCollection contentAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("contentareaentry");
                if (contentAreaEntrys != null && !contentAreaEntrys.isEmpty()) {
                    for (DynamicObject contentAreaEntry : contentAreaEntrys) {
                        // Only content entries whose node equals nodeId are used.
                        if (!nodeId.equals(contentAreaEntry.getLong("pflowdefnode"))) {
                            continue;
                        }
                        long areaPageId = contentAreaEntry.getDynamicObject("areapage").getLong("id");
                        long areaPageInsid = contentAreaEntry.getLong("areapageinsid");
                        boolean areaDisplayItem = contentAreaEntry.getBoolean("areadisplayitem");
                        // A hidden area contributes only its instance ID, and its field entries
                        // are ignored.
                        if (!areaDisplayItem) {
                            notShowAreaSet.add(areaPageInsid);
                        } else {
                            DynamicObjectCollection contentFieldEntrys = contentAreaEntry.getDynamicObjectCollection("contentfieldentry");
                            if (contentFieldEntrys != null && !contentFieldEntrys.isEmpty()) {
                                Set<String> notShowFieldSet = new HashSet<>(16);
                                for (DynamicObject contentFieldEntry : contentFieldEntrys) {
                                    boolean fieldDisplayItem = contentFieldEntry.getBoolean("fielddisplayitem");
                                    if (!fieldDisplayItem) {
                                        notShowFieldSet.add(contentFieldEntry.getDynamicObject("areafield").getString("number"));
                                    }
                                }
                                // The same dual keying applies: by instance ID always, and also by
                                // page ID for pages 5 and 1.
                                showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                                if (areaPageId == 5L) {
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                                } else if (areaPageId == 1L) {
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                                }
                            }
                        }
                    }
                }
                DynamicObjectCollection scopeAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("scopeareaentry");
                if (scopeAreaEntrys != null && !scopeAreaEntrys.isEmpty()) {
                    for (DynamicObject scopeAreaEntry : scopeAreaEntrys) {
                        // Only scope entries for this node are used. A later entry with the same
                        // score content replaces an earlier one.
                        if (!nodeId.equals(scopeAreaEntry.getLong("aflowdefnode"))) {
                            continue;
                        }
                        String scoreContent = scopeAreaEntry.getDynamicObject("scorecontent").getString("number");
                        String scoreShowArea = scopeAreaEntry.getDynamicObject("scoreshowarea").getString("number");
                        scoreShowMap.put(scoreContent, scoreShowArea);
                    }
                }
            }
        }
        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);
        return result;
    }

    /**
     * 获取不可显示的区域Set
     *
     * @param view 视图
     * @return 不可显示的区域Set
     * key：区域实例ID
     */
    public static Set<Long> getNotShowAreaSet(IFormView view) {
        // Defaults to an empty set when the parameter or the entry is missing or of another type.
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        // The permission map arrives in form parameters as a fastjson JSONObject, not as the
        // original Java map.
        if (permMap instanceof JSONObject) {
            Object notShowAreaSetJsonArray = ((JSONObject) permMap).get(NOT_SHOW_AREA_SET);
            if (notShowAreaSetJsonArray instanceof JSONArray) {
                // JSON numbers are converted back to Long to match area instance IDs.
                notShowAreaSet = new HashSet<>(((JSONArray) notShowAreaSetJsonArray).toJavaList(Long.class));
            }
        }
        return notShowAreaSet;
    }

    /**
     * 根据区域实例ID获取区域下不显示的字段
     *
     * @param formView       视图
     * @param areaPageInsId  区域实例ID
     * @return 不显示的字段
     */
    public static Set<String> getShowAreaNotShowFieldSet(IFormView formView, Long areaPageInsId){
        Set<String> showAreaNotShowFieldsSet = new HashSet<>(16);
        // A null instance ID returns an empty set without reading the parameter.
        if(areaPageInsId == null){
            return showAreaNotShowFieldsSet;
        }
        Object permMap = formView.getFormShowParameter().getCustomParam(PERM_MAP);
        if (permMap instanceof JSONObject) {
            Object showAreaNotShowFieldsMapJsonObject = ((JSONObject) permMap).get(SHOW_AREA_NOT_SHOW_FIELDS_MAP);
            if (showAreaNotShowFieldsMapJsonObject instanceof JSONObject) {
                // JSON object keys are strings, so the Long instance ID is looked up by its string
                // form.
                Object showAreaNotShowFieldsJsonArray = ((JSONObject)showAreaNotShowFieldsMapJsonObject).get(areaPageInsId.toString());
                if(showAreaNotShowFieldsJsonArray instanceof JSONArray){
                    showAreaNotShowFieldsSet = new HashSet<>(((JSONArray) showAreaNotShowFieldsJsonArray).toJavaList(String.class));
                }
            }
        }
        return showAreaNotShowFieldsSet;
    }

    /**
     * 获取分数的展示位置的Map
     *
     * @param view 视图
     * @return 分数的展示位置Map
     * key：ScoreContent.Number
     * value：ScoreShowArea的Area
     */
    public static Map<String, String> getScoreShowMap(IFormView view) {
        // Defaults to an empty map when the parameter or the entry is missing or of another type.
        Map<String, String> scoreShowMap = new HashMap<>(16);
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        if (permMap instanceof JSONObject) {
            Object scoreShowMapJsonObject = ((JSONObject) permMap).get(SCORE_SHOW_MAP);
            if(scoreShowMapJsonObject instanceof JSONObject){
                // Converts the JSON object into a Map from score content number to show-area
                // number.
                scoreShowMap = ((JSONObject)scoreShowMapJsonObject).toJavaObject(Map.class);
            }
        }
        return scoreShowMap;
    }

    /**
     * 根据活动ID查询流程权限设置信息-获取区域下不显示的字段
     *
     * @param permSettingMap 流程权限设置信息
     * @param areaPageInsid  区域实例ID
     * @return 不显示的字段
     */
    public static Set<String> getShowAreaNotShowFieldSet(Map<String, Object> permSettingMap, Long areaPageInsid) {
        // Reads the Java map directly, as queryPermSetting or queryPermSettingNew built it. An
        // instance ID with no entry gives null.
        Map<Long, Set<String>> showAreaNotShowFieldsMap = (Map<Long, Set<String>>) permSettingMap.get(SHOW_AREA_NOT_SHOW_FIELDS_MAP);
        return showAreaNotShowFieldsMap.get(areaPageInsid);
    }

    /**
     * 根据活动ID查询流程权限设置信息-获取不可显示的区域Set
     *
     * @param permSettingMap 流程权限设置信息
     * @return 不可显示的区域Set
     * key：区域实例ID
     */
    public static Set<Long> getNotShowAreaSet(Map<String, Object> permSettingMap) {
        // Returns the set stored in the map itself, not a copy.
        return (Set<Long>) permSettingMap.get(NOT_SHOW_AREA_SET);
    }

    /**
     * 根据活动ID查询流程权限设置信息-获取分数的展示位置的Map
     *
     * @param permSettingMap 流程权限设置信息
     * @return 分数的展示位置Map
     * key：ScoreContent.Number
     * value：ScoreShowArea的Area
     */
    public static Map<String, String> getScoreShowMap(Map<String, Object> permSettingMap) {
        // Returns the score-show map stored in the permission map itself.
        return (Map<String, String>) permSettingMap.get(SCORE_SHOW_MAP);
    }

    /**
     * 权限校验
     *
     * @return String 权限校验信息
     */
    public static String permCheck(){

        // The activity form's localized caption is inserted into the denial message.
        String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // Both permission items on epa_activity in the epa app are required. Either one missing
        // denies access.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        boolean view = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "47150e89000000ac");
        // An empty string means access is allowed, which billListHyperLinkClick tests with
        // isEmpty.
        if(processManage && view){
            // 表示有权限
            return "";
        }else{
            return String.format(ResManager.loadKDString("需“%s”的“查询”和“执行过程管理”权限，请联系管理员。", "ListUtils_3", "opmc-epa-formplugin"), caption);
        }
    }

    /**
     * 单据列表超链接点击侦听，校验权限后打开确认单据或确认记录
     *
     * @param args     超链接点击事件
     * @param formView 视图
     */
    public static void billListHyperLinkClick(HyperLinkClickArgs args, IFormView formView) {
        // The permission check runs before any link field is handled, so a denial cancels every
        // hyperlink click.
        String resultMsg = permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            formView.showErrorNotification(resultMsg);
            args.setCancel(true);
            return;
        }
        // Clicking the archive name opens the confirm bill read-only in a new main tab.
        if (formView instanceof IListView && HRStringUtils.equals(args.getFieldName(), "perffile_name")) {
            args.setCancel(true);
            IListView listView = (IListView) formView;
            // The focused row's primary key is cast to Long.
            Long actEvalObjId =  (Long) listView.getFocusRowPkId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_actevalobj_confirm");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(actEvalObjId);
            // The page ID is built from the list page, a marker and the object ID, so clicking the
            // same row again uses the same page ID.
            showParameter.setPageId(listView.getPageId() + "confirmlist" + actEvalObjId);
            formView.showForm(showParameter);
        }else if(formView instanceof IListView && HRStringUtils.equals(args.getFieldName(), "operation")){
            args.setCancel(true);
            IListView listView = (IListView) formView;
            Long actEvalObjId =  (Long) listView.getFocusRowPkId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_confirm_record");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("actevalobj", actEvalObjId);
            showParameter.setPageId(listView.getPageId() + "confirmlistrecord" + actEvalObjId);
            formView.showForm(showParameter);
        }
    }


    /**
     *
     * 更新评估对象
     *
     * @param evalObj  评估对象
     * @param score    SOP
     * @param level    LOP
     * @param assessNodeStatusEnum 评估状态枚举
     */
    public static void updateEvalObj(DynamicObject evalObj, BigDecimal score, String level, AssessNodeStatusEnum assessNodeStatusEnum){
        // Logs the new score, level and status before the object is changed.
        log.info(" ----------【变更评估对象】CFSOP.getCode():{},CFLOP.getCode():{},NODESTATUS:{}----------", new Object[]{score, level, assessNodeStatusEnum.getStatus()});
        // Node status and current node both come from the given enum value.
        evalObj.set("nodestatus", assessNodeStatusEnum.getStatus());
        evalObj.set("assessnode", assessNodeStatusEnum.getNodeId());
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), score);
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), level);
        // The final score and level are set to the confirmed values, and fsopsource records the
        // confirmed score as their source.
        evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
        evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        evalObj.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());
        // Records the archive's source version on the object.
        evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
        long userId = UserServiceHelper.getCurrentUserId();
        evalObj.set("modifier", userId);
        // Changes stay in memory only. A caller must save, for example through
        // saveEvaluationObject, which uses this modifytime for the record and the completion time.
        evalObj.set("modifytime", new Date());
    }

    /**
     * Saves the per-object score records written when confirmation ends.
     */
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    /**
     *
     * 结束确认
     *
     * @param formView      当前视图
     * @param evalObjCollection 评估对象集合
     * @param setScoreRecordCollection 打分记录集合
     */
    public static void doEndConfirm(IFormView formView, DynamicObjectCollection evalObjCollection,
                                    DynamicObjectCollection setScoreRecordCollection) {
        // Score records and evaluation objects are saved inside one required transaction, so a
        // failure in either one rolls back both.
        TXHandle txHandle = TX.required();
        try {
            // Score records are saved first, then the objects together with their activity
            // records.
            OBJSET_SCORERECORD_ENTITY_SERVICE.save(setScoreRecordCollection);
            saveEvaluationObject(evalObjCollection.toArray(new DynamicObject[0]));
            IFormView parentView = formView.getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("已结束确认","ListUtils_4", "opmc-epa-formplugin"));
            parentView.invokeOperation("refresh");
            // Changes are made on the parent view from this child form, so its pending actions are
            // sent back to the client.
            formView.sendFormAction(parentView);
        }catch (KDBizException e) {
            log.error(e);
            // A business exception's own message is shown to the user after the transaction is
            // marked for rollback.
            txHandle.markRollback();
            IFormView parentView = formView.getParentView();
            parentView.showErrorNotification(e.getMessage());
            formView.sendFormAction(parentView);
        }catch (Exception e) {
            log.error(e);
            // Any other failure shows a generic message, and the detail is only logged.
            txHandle.markRollback();
            IFormView parentView = formView.getParentView();
            parentView.showErrorNotification(ResManager.loadKDString("结束确认失败","ListUtils_5", "opmc-epa-formplugin"));
            formView.sendFormAction(parentView);
        }finally {
            // Closing the handle ends the transaction: it commits unless a rollback was marked.
            txHandle.close();
        }
    }

    /**
     * 视图界面关闭前触发操作
     *
     * @param e             视图界面关闭事件
     * @param view          视图
     * @param confirmCallBack 回调
     * @param isSingle       是否是单条
     */
    public static void beforeClosed(BeforeClosedEvent e, IFormView view, IConfirmCallBack confirmCallBack, boolean isSingle) {
        IDataModel model = view.getModel();
        // The prompt appears only when the close event asks for a change check and the model has
        // unsaved changes. Otherwise the close goes ahead.
        if (e.isCheckDataChange() && model.getDataChanged()) {
            // The callback ID "continue_close" lets the given callback recognise the user's
            // answer.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", confirmCallBack);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            // The two buttons are relabelled as "return to editing" and "exit directly".
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","ListUtils_6", "opmc-epa-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","ListUtils_7", "opmc-epa-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "ListUtils_8", "opmc-epa-formplugin") + "\r\n" + ResManager.loadKDString("若不保存，将丢失这些更改。", "ListUtils_9", "opmc-epa-formplugin");
            // Turns any escaped line-break text left in the message into a real CRLF.
            msg = StringUtils.isNotBlank(msg) ? msg.replace("\\\\r\\\\n", "\r\n") : msg;
            // The single-object form shows no change description. The batch form lists the model's
            // changes.
            String changeDes = isSingle ? "" : model.getChangeDesc();
            view.showConfirm(msg, changeDes, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // The close is cancelled here, so the confirm callback has to close the view itself.
            e.setCancel(true);
        }
    }

    /**
     * 把大列表拆分成小列表
     * @param list   大列表
     * @param splitSize 拆分后的小列表大小
     * @param <T> 列表元素类型
     * @return 小列表集合
     */
    private static <T> List<List<T>> splitList(List<T> list, int splitSize) {
        // A null or empty list returns an empty list, and splitBatchHandle then does nothing.
        List<List<T>> lists = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(list)){
            int listSize = list.size();
            for (int currentPosition = 0; currentPosition < listSize; currentPosition += splitSize) {
                int remaining = listSize - currentPosition;
                // The last chunk takes what remains. For example, 450 items with size 200 give
                // chunks of 200, 200 and 50.
                int subListSize = remaining >= splitSize ? splitSize : remaining;
                List<T> subList = list.subList(currentPosition, currentPosition + subListSize);
                // Each chunk is copied, so batches do not share a view of the source list across
                // threads.
                lists.add(new ArrayList<>(subList));
            }
        }
        return lists;
    }

    /**
     * One pool for the whole class, created with the sizes 3 and 3. All concurrent batch calls
     * share it.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ListUtils#&", 3, 3);

    /**
     * 分批处理封装，多批时并发执行并等待全部完成
     *
     * @param list 待处理的列表
     * @param splitSize 拆分的阈值
     * @param bizHandler 每批的业务处理逻辑
     * @param exceptionHandler 处理异常的逻辑
     */
    public static void splitBatchHandle(List<DynamicObject> list, int splitSize,
                                        Consumer<List<DynamicObject>> bizHandler, Consumer<List<DynamicObject>> exceptionHandler){
        List<List<DynamicObject>> lists = splitList(list, splitSize);
        int batchCount = lists.size();
        // A single batch runs on the calling thread. Its exceptions go to the exception handler,
        // just as on the pool.
        if(batchCount == 1){
            try{
                bizHandler.accept(lists.get(0));
            }catch (Exception e){
                log.error(e);
                exceptionHandler.accept(lists.get(0));
            }
        } else if(batchCount > 1){
            // The latch counts one for each batch, so the caller blocks until every batch
            // finishes, successfully or not.
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            for (List<DynamicObject> subList : lists) {
                try{
                    // Waits 10 ms before submitting each batch. An interruption is logged, and
                    // submission continues.
                    Thread.sleep(10L);
                }catch (InterruptedException e){
                    log.error(e);
                }
                // The caller's RequestContext goes with each task, so the batches run with the
                // caller's context on pool threads.
                THREAD_POOL.execute(() -> {
                    try{
                        bizHandler.accept(subList);
                    } catch (Exception e){
                        log.error(e);
                        exceptionHandler.accept(subList);
                    } finally{
                        // countDown runs in finally, so a failing batch still releases the wait.
                        countDownLatch.countDown();
                    }
                }, RequestContext.get());
            }
            try {
                // An interruption while waiting is only logged, and the method can then return
                // before all batches are done.
                countDownLatch.await();
            } catch (InterruptedException e) {
                log.error(e);
            }
        }
    }

    /**
     * Maps each found user ID to its name and number joined without a separator. For example, name
     * "A" and number "100" give "A100". IDs not found are absent from the result.
     */
    public static Map<Long, String> getUserIdNameNumberMapByID(List<Long> userIds){

        Map<Long, String> result = new HashMap<>(16);

        HRBaseServiceHelper userServiceHelper = HRBaseServiceHelper.create("bos_user");
        QFilter idFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userInfos = userServiceHelper.query("id,name,number", new QFilter[]{idFilter});
        for(DynamicObject userInfo : userInfos){
            Long userId = userInfo.getLong("id");
            String userName = userInfo.getString("name");
            String userNumber = userInfo.getString("number");
            result.put(userId, userName + userNumber);
        }
        return result;
    }

}
