/*
 * Drives a batch evaluation page: person cards on the left list the current user's tasks in one
 * batch, and the selected card's single-person evaluation form is embedded on the right. Tasks are
 * loaded and merged per task identifier and status bucket, joined to evaluation objects, and
 * written into the card entry; filter and order subforms in custom controls narrow and reorder the
 * list through refreshBatchPersonCart. Before moving to another card, before filtering or
 * ordering, and before a batch submit, the code saves the child form. Batch submit runs as a
 * realtime background job, and batch reject opens a reason dialog and rolls tasks back in its
 * close callback. The page cache holds the shared state: the shown task, the child, filter and
 * order page ids, the last applied filter and order values, and the isEmptyPage switch; the parent
 * page cache holds is_batch.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 多人多任务
 */

public class ActEvalObjMultiPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * 子页面ID缓存键
     */
    private static final String CHILDREN_PAGE = "children_page";
    /**
     * 被评人ID
     */
    private static final String CHILDREN_OBJ_ID = "children_objid";
    /**
     * 有无筛选条件
     */
    private static final String HAVE_FILTER_AP = "havefilterap";
    /**
     * 关闭操作
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 复选区域
     */
    private static final String SELECT_CHECK_AP = "selectcheckap";
    /**
     * 批量操作区域
     */
    private static final String BATCH_AP = "batchap";
    /**
     * 进入批量操作
     */
    private static final String BATCH = "batch";
    /**
     * 批量按钮
     */
    private static final String BTN_BATCH = "btnbatch";
    /**
     * 关闭批量操作
     */
    private static final String CANCE = "cance";
    /**
     * 过滤器容器
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    /**
     * 排序容器
     */
    private static final String ORDERCONTROLAP = "ordercontrolap";
    /**
     * 行政组织
     */
    private static final String ADMINORG = "adminorg";
    /**
     * 岗位
     */
    private static final String POSITION = "position";
    /**
     * 人员
     */
    private static final String PERSON = "person";
    /**
     * 人员
     */
    private static final String PERSONId = "personId";

    /**
     * 状态
     */
    private static final String EVALSTATUS = "evalstatus";
    /**
     * 排序方式
     */
    private static final String ORDERWAY = "orderway";
    /**
     * 排序顺序
     */
    private static final String ORDERSORT = "ordersort";
    /**
     * 刷新卡片
     */
    private static final String REFRESH_ENTRY = "refresh_entry";
    /**
     * 刷新
     */
    private static final String REFRESH = "refresh";
    /**
     * Application id given to the background job that batch submit creates.
     */
    private static final String APP_ID = "epa";
    /**
     * Close-callback action id for the submit job form; closedCallBack matches on it to read the
     * job result and show the outcome.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Fully qualified name of the class the realtime job runs; the job gets only this string, so
     * it must match that class exactly.
     */
    private static final String SUBMIT_TASK_CLAZZ = "kd.opmc.epa.business.task.SubmitBatchEvalObjTask";
    /**
     * Form id of the modal dialog that collects the reason for a batch reject.
     */
    private static final String EPA_BATCHREJECT = "epa_batchreject";
    /**
     * Custom-parameter key for the reject dialog; its value is a JSON array of merged task id
     * lists, one inner list per checked card.
     */
    private static final String TASK_ID_LIST = "taskIdList";
    /**
     * Close-callback action id of the reject dialog; closedCallBack uses it to run the rollback
     * with the returned reason.
     */
    private static final String EPA_EVALOBJ_REJECT = "epa_evalobj_reject";
    /**
     * 是否是空页面
     */
    private static final String ISEMPTYPAGE = "isEmptyPage";
    /**
     * Container key where showSingPerson embeds the single-person evaluation form.
     */
    private static final String SINGLEPERSONAP = "singlepersonap";
    /**
     * Page-cache keys from here through PREVEVALSTATUS hold the last applied order and filter
     * values; setInitCache seeds them, setPrevCache rewrites them after a rebuild succeeds, and
     * rollBackPrev copies them back into the subforms when filtering is cancelled.
     */
    private static final String PREVORDERWAY = "prevOrderway";
    private static final String PREVORDERSORT = "prevOrdersort";
    private static final String PREVADMINORG = "prevAdminorg";
    private static final String PREVPOSITION = "prevPosition";
    private static final String PREVPERSON = "prevPerson";
    private static final String PREVEVALSTATUS = "prevEvalstatus";
    /**
     * Key of the button area inside the child evaluation form, hidden while the parent is in batch
     * mode so single-person submit is not offered.
     */
    private static final String BUTTONAP = "buttonap";
    /**
     * Keys of the three message lists in a failMap; the reject path builds them and showBatchForm
     * reads all three, so a failMap must hold each one.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    /**
     * Field keys of the overall score and overall level; they also key the permission map, and the
     * ordering code uses them as sort keys inside task maps.
     */
    private static final String OSE = "ose";
    private static final String OLE = "ole";
    /**
     * Per-card flags set to "1" or "0" that decide whether the card shows the status label, the
     * score or the level.
     */
    private static final String IS_SHOW_ASSESSSTATUS = "isshowassessstatus";
    private static final String IS_SHOW_OSE = "isshowose";
    private static final String IS_SHOW_OLE = "isshowole";
    /**
     * Card labels whose clicks are handled like a click on the card itself.
     */
    private static final String ASSESSSTATUSLAP = "assessstatuslap";
    private static final String OSEAP = "oseap";
    private static final String OLEAP = "oleap";
    /**
     * Page-cache keys that setOseAndOleDisplayCache fills with "true" or "false" from the
     * overall-area field permissions.
     */
    private static final String IS_DISPLAYOSE_BYPERM = "isDisplayOseByPerm";
    private static final String IS_DISPLAYOLE_BYPERM = "isDisplayOleByPerm";
    /**
     * 是否是跨级评价
     */
    private static final String IS_CROSSEVALUATE = "iscrossevaluate";
    /**
     * 被评对象服务
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    /**
     * 被评对象实体服务
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    /**
     * 被评对象应用服务
     */
    private static final ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    /**
     * Used by getTaskList to fetch the detail rows of the batch task.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    /**
     * Used only when ordering by position or organisation, to read each performance file's sort
     * fields.
     */
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    /**
     * Used for live task status lookups in isHasProcessingTask and the reject callback.
     */
    private static final ActEvalObjOverallApplicationService APPEVALOBJOVER_SERVICE = ActEvalObjOverallApplicationService.getInstance();
    /**
     * Obtained by the same getInstance call as the field above; this one is used only to read
     * overall-area permissions.
     */
    private static final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = ActEvalObjOverallApplicationService.getInstance();
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjMultiPlugin.class);

    /**
     * 数据填充完成后过滤器显示和卡片初始化
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // initPersonCart must run before showFilterFrom, because on first load it writes the
        // orgId, positionId and personId cache entries that showFilterFrom passes to the filter
        // subform.
        super.afterBindData(e);
        //隐藏侧边栏
        getView().setVisible(Boolean.FALSE, new String[]{"showleft"});
        //左侧人员卡片
        initPersonCart(true);
        showFilterFrom();
        showOrderForm();
    }

    /**
     * 初始化左侧人员卡片
     */
    private void initPersonCart(boolean isInit) {

        // batchTaskId arrives as a string custom parameter; Long.valueOf throws
        // NumberFormatException when it is missing or not numeric, so the page needs it to open.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String batchTaskId = (String) formShowParameter.getCustomParam("batchTaskId");
        Long aLong = Long.valueOf(batchTaskId);
        // 获取任务
        List<Map<String, Object>> allbatchTaskDetaiList = getTaskList(aLong);
        // An empty list means the current user has no task in this batch in any of the four kept
        // statuses; the page shows a tip, closes and returns so no card is built.
        if (ObjectUtils.isEmpty(allbatchTaskDetaiList)) {
            getView().showTipNotification(ResManager.loadKDString("该任务已失效", "ActEvalObjMultiPlugin_0" , "opmc-epa-formplugin" ));
            getView().close();
            return;
        }
        List<Long> taskIds = allbatchTaskDetaiList.stream().map(allbatchTask -> (Long) allbatchTask.get("taskId")).collect(Collectors.toList());
        // 评价对象任务上总评信息
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        // Both helpers read element 0 and need a non-empty list, which the earlier return already
        // ensures; they must run before the rows are filled because setOseAndOle reads ruleid,
        // numaccuracy, scaletype, perfLevelItems and the permission flags they cache.
        if (allbatchTaskDetaiList.size() > 0) {
            setAssessformCache(allbatchTaskDetaiList);
            setOseAndOleDisplayCache(allbatchTaskDetaiList);
        }
        //缓存过滤条件
        if (isInit) {
            // Only the first load seeds the filter ranges and the default previous filter and
            // order values; a later call with false keeps the user's settings.
            setInitCache(allbatchTaskDetaiList);
        }
        //批量操作初始化隐藏
        getView().setVisible(Boolean.FALSE, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
        //根据拿过来的任务ID去查对应人
        List<Long> actEvaObjId = allbatchTaskDetaiList.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        //将被评对象查询出来
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", new QFilter[]{new QFilter("id", "in", actEvaObjId)});
        // Each task map gets a personNum, defaulting to the empty string when no object or number
        // is found, so the secondary sort below never calls toString on null.
        for (int i = 0; i < allbatchTaskDetaiList.size(); i++) {
            Long id = (Long) allbatchTaskDetaiList.get(i).get("actEvaObjId");
            String personNum = "";
            for (int j = 0; j < dynamicObjects.length; j++) {
                if (dynamicObjects[j].getLong("id") == id && dynamicObjects[j].get("person.number") != null) {
                    personNum = dynamicObjects[j].get("person.number").toString();
                }
            }
            allbatchTaskDetaiList.get(i).put("personNum", personNum);
        }
        // 筛选出待评估和评估中的任务，没有则显示全部任务
        List<String> processingCode = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode());
        // Sorts by the task status parsed as an integer, then by person number as text, and keeps
        // only waiting and processing tasks; a status that is not numeric makes Integer.parseInt
        // throw.
        List<Map<String, Object>> batchTaskDetaiList = allbatchTaskDetaiList.stream()
                .sorted(Comparator.comparing((Map<String, Object> o1) -> Integer.parseInt(o1.get("taskStatus").toString())).thenComparing(o1 -> o1.get("personNum").toString()))
                .filter(s -> processingCode.contains(s.get("taskStatus").toString()))
                .collect(Collectors.toList());
        // When no waiting or processing task remains, every task is shown in the same order
        // instead, the status filter default is cleared, and both the batch button and the
        // has-filter marker are hidden, since there is nothing to act on in batch.
        if (ObjectUtils.isEmpty(batchTaskDetaiList)) {
            batchTaskDetaiList = allbatchTaskDetaiList.stream()
                    .sorted(Comparator.comparing((Map<String, Object> o1) -> Integer.parseInt(o1.get("taskStatus").toString())).thenComparing(o1 -> o1.get("personNum").toString()))
                    .collect(Collectors.toList());
            getPageCache().put("isShowAll", "true");
            getPageCache().put(PREVEVALSTATUS, null);
            getView().setVisible(Boolean.FALSE, new String[]{BTN_BATCH, HAVE_FILTER_AP});
        } else {
            getPageCache().put("isShowAll", "false");
            // "20,30" is the filter value that setTaskStatus turns into the waiting and processing
            // codes, matching the subset kept above.
            getPageCache().put(PREVEVALSTATUS, "20,30");
            getView().setVisible(Boolean.TRUE, new String[]{BTN_BATCH});
        }
        Map<Long, DynamicObject> actEvalObjMaps = new HashMap<>();
        // Objects are indexed by id; if an id occurred twice the later object would replace the
        // earlier one.
        Arrays.asList(dynamicObjects).stream().forEach(obj -> actEvalObjMaps.put(obj.getLong("id"), obj));
        getView().setVisible(Boolean.TRUE, new String[]{"personcartentity"});
        IDataModel model = this.getModel();
        // Old rows are removed first, because batchCreateNewEntryRow adds rows and does not
        // replace them.
        model.deleteEntryData("personcartentity");
        // 将指定的被评对象任务移到首位
        batchTaskDetaiList = getMovedBatchTaskList(batchTaskDetaiList);
        model.batchCreateNewEntryRow("personcartentity", batchTaskDetaiList.size());
        // curIndex counts only rows actually written, so a map or object that is skipped leaves no
        // gap between filled rows.
        int curIndex = 0;
        for (int index = 0; index < batchTaskDetaiList.size(); index++) {
            Map<String, Object> batchMap = batchTaskDetaiList.get(index);
            if (batchMap == null) {
                continue;
            }
            // The cross-evaluation flag of each task is cached as it is read, so the last non-null
            // value wins; setOseAndOle compares it with the string "false".
            Object iscrossevaluate = batchMap.get(IS_CROSSEVALUATE);
            if (iscrossevaluate != null) {
                getPageCache().put(IS_CROSSEVALUATE, iscrossevaluate.toString());
            }
            Long taskId = (Long) batchMap.get("taskId");
            DynamicObject actEvaLObj = actEvalObjMaps.get(batchTaskDetaiList.get(index).get("actEvaObjId"));
            if (actEvaLObj == null) {
                LOG.info("actEvalObjMaps:{} ,batchTaskDetaiList:{}" , actEvalObjMaps , batchTaskDetaiList);
                continue;
            }
            // mergeTaskIds comes from mergeMaps and is stored as a comma string, for example [101,
            // 102] becomes "101,102"; submit and reject split it back into longs.
            List<Long> mergeTaskIdList = (List<Long>) batchTaskDetaiList.get(index).get("mergeTaskIds");
            String mergeTaskIds = mergeTaskIdList.stream()
                    .map(obj -> obj.toString())
                    .collect(Collectors.joining(","));
            model.setValue("person", actEvaLObj.getLong("person.id"), curIndex);
            model.setValue("personnamelab", actEvaLObj.getString("person.name"), curIndex);
            long objId = actEvaLObj.getLong("id");
            model.setValue("evalobj", objId, curIndex);
            model.setValue("taskid", taskId, curIndex);
            // The raw status code goes to status, used by the validations and status checks, while
            // assessstatuslab gets the localized label.
            String taskStatusStr = (String) batchMap.get("taskStatus");
            String taskStatus = getAssessStatus(taskStatusStr);
            model.setValue("status", taskStatusStr, curIndex);
            model.setValue("mergetaskids", mergeTaskIds, curIndex);
            model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaLObj.getString("person.headsculpture"))), curIndex);
            //设置ose和ole、状态字段值
            boolean isRollBacked = (boolean) batchTaskDetaiList.get(index).get("isrollbacked");
            if (isRollBacked) {
                setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
            } else {
                model.setValue(IS_SHOW_ASSESSSTATUS, "1", curIndex);
            }
            //处理评价状态字段值
            model.setValue("assessstatuslab", taskStatus, curIndex);
            curIndex++;
        }
        getView().updateView("personcartentity");
        setBatch("0");
        // 选中第一个
        selectPerson(0);
    }

    /**
     * 如果可以进入页面之后，任务有当前任务，需要优先显示为第一个
     *
     * @param batchTaskDetaiList
     * @return
     */
    private List<Map<String, Object>> getMovedBatchTaskList(List<Map<String, Object>> batchTaskDetaiList) {
        // movedRow stays 0 when there is no mask or no match, and then nothing moves; a match
        // already at index 0 also leaves the list as it is. Example: maskId 7 over objects [5, 9,
        // 7] sets movedRow to 2, giving [7, 5, 9].
        int movedRow = 0;
        Long maskId = 0L;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object mask = formShowParameter.getCustomParam("maskId");
        if (!HRObjectUtils.isEmpty(mask)) {
            // maskId must arrive as a Long object; any other type makes this cast throw.
            maskId = (Long) mask;
            Map<String, Object> moveToFirstTask = null;
            for (int index = 0; index < batchTaskDetaiList.size(); index++) {
                Map<String, Object> batchTaskMap = batchTaskDetaiList.get(index);
                Long actEvaObjId = (Long) batchTaskMap.get("actEvaObjId");
                // The loop does not stop at the first hit, so if two tasks share the object id the
                // later one is moved.
                if (maskId.equals(actEvaObjId)) {
                    moveToFirstTask = batchTaskMap;
                    movedRow = index;
                }
            }
            if (movedRow != 0) {
                // remove(int) removes by position here, not by value; the list must allow changes.
                batchTaskDetaiList.remove(movedRow);
                batchTaskDetaiList.add(0, moveToFirstTask);
            }
        }
        return batchTaskDetaiList;
    }

    /**
     * 设置ose和ole、状态字段值
     *
     * @param sumAreaEvalRecordObjs
     * @param taskId
     * @param model
     * @param index
     */
    private void setOseAndOle(DynamicObject[] sumAreaEvalRecordObjs, Long taskId, IDataModel model, int index) {
        // Flags are reset first, so a row with no matching record, no rule or no score ends up
        // showing only the status label.
        model.setValue(IS_SHOW_ASSESSSTATUS, "1", index);
        model.setValue(IS_SHOW_OSE, "0", index);
        model.setValue(IS_SHOW_OLE, "0", index);
        // Without records or a cached rule id there is nothing to format, and the reset flags
        // stand.
        if (HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) || sumAreaEvalRecordObjs.length <= 0) {
            return;
        }
        IPageCache pageCache = getPageCache();
        if (pageCache.get("ruleid") == null) {
            return;
        }
        // Level items were stored as JSON by setPerfLevelItemsCache; they stay null when no rule
        // was found.
        String perfLevelItemsStr = pageCache.get("perfLevelItems");
        List<ComboItem> perfLevelItems = null;
        if (perfLevelItemsStr != null) {
            perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
        }
        // 取总评公式配置
        String numAccuracy = pageCache.get("numaccuracy");
        String scaleType = pageCache.get("scaletype");
        String iscrossevaluate = pageCache.get(IS_CROSSEVALUATE);

        for (int i = 0; i < sumAreaEvalRecordObjs.length; i++) {
            DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[i];
            long sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getLong("flowrutask.id");
            // taskId is unboxed and compared with the record's primitive task id, so values are
            // compared, not references.
            if (taskId != sumAreaEvalRecordTaskId) {
                continue;
            }
            // The live status stored on the record replaces the status written by the caller.
            String taskstatus = sumAreaEvalRecordObj.getString("flowrutask.taskstatus");
            String taskStatusStr = getAssessStatus(taskstatus);
            model.setValue("status", taskstatus, index);
            model.setValue("assessstatuslab", taskStatusStr, index);
            // Only waiting, processing and processed tasks may show a score or level; any other
            // status hides both and keeps the label.
            if (!(HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                    || HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.PROCESSED.getCode()))) {
                model.setValue(IS_SHOW_OSE, "0", index);
                model.setValue(IS_SHOW_OLE, "0", index);
                model.setValue(IS_SHOW_ASSESSSTATUS, "1", index);
                continue;
            }
            //根据不同的小数位转换数据格式
            BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal(OSE);
            if (ose == null) {
                continue;
            }
            //设置ose值
            model.setValue(OSE, ose.setScale(Integer.parseInt(numAccuracy), Integer.parseInt(scaleType)), index);
            String isDisplayOseByPrem = pageCache.get(IS_DISPLAYOSE_BYPERM);
            // The score is shown instead of the label only when permission is "true" and the
            // cached cross-evaluation flag is exactly "false"; a missing flag keeps the label.
            if (!HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isDisplayOseByPrem, "true") && HRStringUtils.equals(iscrossevaluate, "false")) {
                model.setValue(IS_SHOW_OSE, "1", index);
                model.setValue(IS_SHOW_ASSESSSTATUS, "0", index);
            }
            String ole = sumAreaEvalRecordObj.getString(OLE);
            //显示等级文本按名称显示，存等级项值，按值存
            String oleShowText = getOleShowText(perfLevelItems, ole);
            //设置OLE值
            if (oleShowText != null) {
                model.setValue(OLE, "/ "+ oleShowText, index);
            }
            String isDisplayOleByPrem = pageCache.get(IS_DISPLAYOLE_BYPERM);
            // Visibility depends on the raw level being non-empty, not on a caption having been
            // found.
            if (!HRStringUtils.isEmpty(ole) && HRStringUtils.equals(isDisplayOleByPrem, "true") && HRStringUtils.equals(iscrossevaluate, "false")) {
                model.setValue(IS_SHOW_OLE, "1", index);
                model.setValue(IS_SHOW_ASSESSSTATUS, "0", index);
            }
        }
    }

    /**
     * 转换字段数据
     *
     * @param fieldEntryEvaDtos
     * @return
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Keys the DTOs by area field id; a later DTO with the same id replaces an earlier one,
        // null DTOs are skipped, and a null list yields an empty map.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos == null) {
            return filePermMap;
        }
        for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
            if (fieldEntryEvaDto == null) {
                continue;
            }
            filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
        }
        return filePermMap;
    }

    /**
     * 获取考核表配置
     *
     * @param allbatchTaskDetaiList
     * @return
     */
    private DynamicObject getAssessformDy(List<Map<String, Object>> allbatchTaskDetaiList) {
        // Reads the activity of the first task only, so the cached form settings reflect that
        // task's activity; the list must not be empty.
        Long activityId = (Long) allbatchTaskDetaiList.get(0).get("activity");
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        return APP_SERVICE.queryExecuteAssessForm(assessFormId);

    }

    /**
     * 设置考核表相关缓存
     *
     * @param allbatchTaskDetaiList
     */
    private void setAssessformCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        DynamicObject assessFormDy = getAssessformDy(allbatchTaskDetaiList);
        Object rule = assessFormDy.getPkValue();
        // The rule id and the level items are cached only when the executed assessment form has a
        // primary key.
        if (rule != null) {
            Long ruleId = (Long) rule;
            getPageCache().put("ruleid", ruleId.toString());
            //查询考核表相关等级项
            setPerfLevelItemsCache(ruleId);
        }
        // Precision defaults to "2" when the form has none; setOseAndOle parses it as an int.
        String numAccuracy = assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
        getPageCache().put("numaccuracy", numAccuracy);
        //根据舍入方式枚举值转换
        String scaleTypeStr = assessFormDy.getString("scaletype");
        // The stored rounding-type string is converted through ScalaTypeEnum to the int that
        // setOseAndOle passes to BigDecimal.setScale.
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        getPageCache().put("scaletype", String.valueOf(scaleType));
        getPageCache().put("sumconf", assessFormDy.getString("sumconf"));
        // sumperflevel is the level-set id that getOleOrderMaps uses to load level items when
        // ordering by level.
        getPageCache().put("sumperflevel", assessFormDy.getString("sumperflevel.id"));
    }

    /**
     * 设置考核表相关等级项
     *
     * @param ruleId
     */
    private void setPerfLevelItemsCache(Long ruleId) {
        if (ruleId != null) {
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
            // Stored as JSON text because the page cache holds only strings; setOseAndOle parses
            // it back into ComboItem objects.
            getPageCache().put("perfLevelItems", JSON.toJSONString(perfLevelItems));
        }
    }

    /**
     * 设置ose和ole显示的缓存
     *
     * @param allbatchTaskDetaiList
     */
    private void setOseAndOleDisplayCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        // Permissions are read for the first task only and then applied to every row.
        Long taskId = (Long) allbatchTaskDetaiList.get(0).get("taskId");
        // 查询总评区域字段权限
        Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
        IPageCache pageCache = getView().getPageCache();
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get(OSE);
        // A missing or empty permission entry hides the field; otherwise fielddisplayitem decides,
        // and it must be present because the Boolean is unboxed.
        if (oseMap == null || oseMap.isEmpty()) {
            pageCache.put(IS_DISPLAYOSE_BYPERM, "false");
        } else {
            Boolean oleDisplayItem = oseMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put(IS_DISPLAYOSE_BYPERM, "true");
            } else {
                pageCache.put(IS_DISPLAYOSE_BYPERM, "false");
            }
        }
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get(OLE);
        if (oleMap == null || oleMap.isEmpty()) {
            pageCache.put(IS_DISPLAYOLE_BYPERM, "false");
        } else {
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put(IS_DISPLAYOLE_BYPERM, "true");
            } else {
                pageCache.put(IS_DISPLAYOLE_BYPERM, "false");
            }
        }
    }

    /**
     * 获取ole对应等级项文本
     *
     * @param perfLevelItems
     * @param ole
     * @return
     */
    private String getOleShowText(List<ComboItem> perfLevelItems, String ole) {
        // Returns the localized caption of the item whose value equals ole; it returns null for a
        // null list, a null ole, no match or a match without a caption.
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue) && perfLevelItem.getCaption() != null) {
                    return perfLevelItem.getCaption().getLocaleValue();
                }
            }
        }
        return null;
    }

    /**
     * 根据批量下属任务ID，得到所有的任务
     *
     * @param batchTaskId
     * @return
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        // Keeps waiting, processing, processed and returned tasks assigned to the current user;
        // others in the batch never reach the page.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(
                FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and(new QFilter("handler", "=", RequestContext.get().getCurrUserId()));
        List<Map<String, Object>> batchTaskList = FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        // 按任务唯一标识分组
        Map<String, List<Map<String, Object>>> taskUnicodeMap = batchTaskList.stream().collect(Collectors.groupingBy(obj -> (String) obj.get("taskUnicode")));
        // 同一任务标识下按状态归并
        List<Map<String, Object>> mergeTaskList = new ArrayList<>(10);
        for (Entry<String, List<Map<String, Object>>> entry : taskUnicodeMap.entrySet()) {
            // 同一任务标识下的任务
            List<Map<String, Object>> taskUnicodeList = entry.getValue();
            // 给任务按照评估中，已评估，已退回及其他状态进行归集
            Map<String, List<Map<String, Object>>> taskStatusMap = taskUnicodeList.stream().collect(Collectors.groupingBy(obj -> {
                String taskStatus = (String) obj.get("taskStatus");
                FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                switch (flowRuTaskStatusEnum) {
                    case WAITING:
                    case PROCESSING:
                        return FlowRuTaskStatusEnum.PROCESSING.getCode();
                    case PROCESSED:
                        return FlowRuTaskStatusEnum.PROCESSED.getCode();
                    case RETURNED:
                        return FlowRuTaskStatusEnum.RETURNED.getCode();
                    default:
                        return taskStatus;
                }
            }, Collectors.mapping(Function.identity(), Collectors.collectingAndThen(Collectors.toList(), list -> {
                list.sort(Comparator.comparing(obj -> (String) obj.get("taskStatus")));
                return list;
            }))));
            // 同组任务合并到mergeTaskList
            for (Entry<String, List<Map<String, Object>>> taskStatusEntry : taskStatusMap.entrySet()) {
                // Folding the bucket through mergeMaps makes later maps overwrite shared keys, so
                // the merged taskId is the last task in sorted order while mergeTaskIds keeps all
                // of them.
                Map<String, Object> mergeMap = new HashMap<>(16);
                List<Map<String, Object>> taskStatusList = taskStatusEntry.getValue();
                for (Map<String, Object> tMap : taskStatusList) {
                    mergeMap = mergeMaps(mergeMap, tMap);
                }
                mergeTaskList.add(mergeMap);
            }
        }
        // The result comes from HashMap grouping and has no defined order, so every caller sorts
        // it before display.
        return mergeTaskList;
    }

    /**
     * 提供一个方法来合并两个Map<String, Object>
     *
     * @param map1
     * @param map2
     * @return
     */
    private Map<String, Object> mergeMaps(Map<String, Object> map1, Map<String, Object> map2) {
        // 创建一个新的HashMap来存储合并后的数据
        Map<String, Object> mergedMap = new HashMap<>(map1);
        // The taskId from map2 is the one appended to mergeTaskIds and used as the key for its
        // indicator map.
        Long taskId = (Long) map2.get("taskId");
        // 直接将map2的所有键值对添加到mergedMap中，覆盖相同的键
        for (Entry<String, Object> entry : map2.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (HRStringUtils.equals(key, "taskId")) {
                // The list copied from map1 is the same object, because the HashMap copy
                // constructor is shallow, so appending here also changes the list seen through the
                // earlier map. Example: merging {taskId:1} then {taskId:2} leaves mergeTaskIds [1,
                // 2] and taskId 2.
                List<Long> mTaskIdList = (List<Long>) mergedMap.get("mergeTaskIds");
                if (mTaskIdList == null) {
                    mTaskIdList = new ArrayList<>(10);
                }
                mTaskIdList.add(taskId);
                mergedMap.put("mergeTaskIds", mTaskIdList);
            }
            if (HRStringUtils.equals(key, "indicatorColl")) {
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) mergedMap.get("mergeTaskInds");
                if (mergeTaskInds == null) {
                    mergeTaskInds = new HashMap<>(16);
                }
                // Records this task's area-to-indicator map under its own task id; nothing is
                // added when the map has no indicator collection.
                Map<Long, List<Long>> areaRegIndicaMap = getAreaIndMap(map2);
                if (areaRegIndicaMap != null) {
                    mergeTaskInds.put(taskId, areaRegIndicaMap);
                    mergedMap.put("mergeTaskInds", mergeTaskInds);
                }
            }
            // Every key of map2, taskId and indicatorColl included, overwrites the merged value
            // after the bookkeeping above.
            mergedMap.put(key, value);
        }

        return mergedMap;
    }

    /**
     * 构建区域和考核项ID对应关系
     *
     * @param taskMap
     * @return
     */
    private Map<Long, List<Long>> getAreaIndMap(Map<String, Object> taskMap) {
        // Returns null when there is no indicator collection, and callers test for that. Example:
        // rows (indicator 11, area 5), (12, 5), (13, 6) give {5: [11, 12], 6: [13]}.
        Map<Long, List<Long>> areaRegIndicaMap = null;
        DynamicObjectCollection indicatorColl = (DynamicObjectCollection) taskMap.get("indicatorColl");
        if (indicatorColl != null) {
            areaRegIndicaMap = new HashMap<>(16);
            for (DynamicObject indicatorObj : indicatorColl) {
                Long indicatorId = indicatorObj.getLong("indicatorid");
                Long arearegId = indicatorObj.getLong("arearegid");
                List<Long> indIdList = areaRegIndicaMap.get(arearegId);
                if (indIdList == null) {
                    indIdList = new ArrayList<>(10);
                }
                indIdList.add(indicatorId);
                areaRegIndicaMap.put(arearegId, indIdList);
            }
        }
        return areaRegIndicaMap;
    }

    /**
     * 缓存过滤条件
     */
    private void setInitCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        IPageCache pageCache = getPageCache();
        //缓存过滤条件
        setFilterCache(allbatchTaskDetaiList, pageCache);
        //排序顺序
        pageCache.put(PREVORDERWAY, "40");
        pageCache.put(PREVORDERSORT, "10");
        //默认状态查询待评估与评估中
        pageCache.put(PREVADMINORG, null);
        pageCache.put(PREVPOSITION, null);
        pageCache.put(PREVPERSON, null);
        pageCache.put(PREVEVALSTATUS, "20,30");
    }

    /**
     * 缓存过滤器过滤条件
     *
     * @param allbatchTaskDetaiList
     * @param pageCache
     */
    private void setFilterCache(List<Map<String, Object>> allbatchTaskDetaiList, IPageCache pageCache) {
        // The id lists may hold duplicates; they are used as id ranges, so repeats do not change
        // the result.
        List<Long> orgId = new ArrayList<>(16);
        List<Long> positionId = new ArrayList<>(16);
        List<Long> personId = new ArrayList<>(16);
        //根据被评对象ID找组织、岗位和人员
        List<Long> actEvaObjIds = allbatchTaskDetaiList.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", new QFilter[]{new QFilter("id", "in", actEvaObjIds)});
        for (int index = 0; index < allbatchTaskDetaiList.size(); index++) {
            Map<String, Object> batchMap = allbatchTaskDetaiList.get(index);
            if (batchMap == null) {
                continue;
            }
            Long actEvaObjId = (Long) batchMap.get("actEvaObjId");
            // Tasks whose object is not found are skipped, so they add nothing to the filter
            // ranges.
            DynamicObject actEvaLObj = Arrays.stream(dynamicObjects).filter(dynamicObject -> dynamicObject.getLong("id") == actEvaObjId).findFirst().orElse(null);
            if (actEvaLObj == null) {
                continue;
            }

            if (actEvaLObj.get("perffile.adminorg") != null) {
                orgId.add(actEvaLObj.getLong("perffile.adminorg.id"));
            }
            if (actEvaLObj.get("perffile.position") != null) {
                positionId.add(actEvaLObj.getLong("perffile.position.id"));
            }
            if (actEvaLObj.get("person.id") != null) {
                personId.add(actEvaLObj.getLong("person.id"));
            }
        }
        // Stored as JSON strings; showFilterFrom passes them to the filter form and refreshFilter
        // turns them into QFilter ranges on its selectors.
        pageCache.put("orgId", SerializationUtils.toJsonString(orgId));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionId));
        pageCache.put(PERSONId, SerializationUtils.toJsonString(personId));
    }

    /**
     * 显示过滤器表单
     */
    private void showFilterFrom() {
        IPageCache pageCache = getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = pageCache.get("orgId");
        // Each range is passed only when it is cached, so a missing entry leaves that filter field
        // unrestricted.
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            showParameter.setCustomParam("orgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }
        String personIdStr = pageCache.get(PERSONId);
        if (!StringUtils.isEmpty(personIdStr)) {
            List<Long> personIds = JSONObject.parseArray(personIdStr, Long.class);
            showParameter.setCustomParam(PERSONId, personIds);
        }
        String affIdsStr = pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(affIdsStr, Long.class);
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }
        // The filter form is embedded in the custom control and its page id is cached as
        // filter_page, which later code uses to read filter values.
        showCustomForm(showParameter, "epa_evalobj_batchfilter", CUSTOMCONTROLAP, "filter_page");
    }

    /**
     * 显示排序表单
     */
    private void showOrderForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showCustomForm(showParameter, "epa_evalobj_order", ORDERCONTROLAP, "order_page");
    }

    /**
     * 显示自定义表单
     *
     * @param showParameter
     * @param formId
     * @param customcontrolKey
     * @param pageCacheKey
     */
    private void showCustomForm(FormShowParameter showParameter, String formId, String customcontrolKey, String pageCacheKey) {
        // Opens formId inside the container named by customcontrolKey and caches its page id under
        // pageCacheKey so it can be found again with getView.
        showParameter.setFormId(formId);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(customcontrolKey);
        Map<String, String> customParams = new HashMap<>();
        // The element id combines the control key with this page's id, so two open instances of
        // the page do not share one id.
        customParams.put("elementId", customcontrolKey + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
        getView().getPageCache().put(pageCacheKey, showParameter.getPageId());
    }

    /**
     * 获取评价状态
     *
     * @param taskStatus
     * @return
     */
    private String getAssessStatus(String taskStatus) {
        // Turns a status code into a localized label; an empty code or any code outside the five
        // handled cases yields the empty string.
        if (HRStringUtils.isNotEmpty(taskStatus)) {
            FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
            switch (flowRuTaskStatusEnum) {
                case WAITING:
                    return ResManager.loadKDString("待评估", "ActEvalObjMultiPlugin_1" , "opmc-epa-formplugin" );
                case PROCESSING:
                    return ResManager.loadKDString("评估中", "ActEvalObjMultiPlugin_2" , "opmc-epa-formplugin" );
                case PROCESSED:
                    return ResManager.loadKDString("已评估", "ActEvalObjMultiPlugin_3" , "opmc-epa-formplugin" );
                case EXPIRED:
                    return ResManager.loadKDString("已失效", "ActEvalObjMultiPlugin_4" , "opmc-epa-formplugin" );
                case RETURNED:
                    return ResManager.loadKDString("已退回", "ActEvalObjMultiPlugin_5" , "opmc-epa-formplugin" );
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * 设置人员卡片是否显示单选框
     *
     * @param value
     */
    private void setBatch(String value) {
        // Writes the same batchselect value, "1" or "0", to every card, then refreshes the grid so
        // the change is shown.
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("batchselect", value, index);
        }
        getView().updateView("personcartentity");
    }

    /**
     * 点击任务列表后显示单个被评对象下的任务
     *
     * @param row
     */
    private void selectPerson(int row) {
        // The selected row index is cached for updateOseAndOle, which runs after this method and
        // would otherwise fall back to row 0.
        getPageCache().put("selectedRowNum", String.valueOf(row));
        // Must-input caches of the previous person are targeted before the next form opens, so the
        // submit job does not receive another person's entries.
        removeCacheArea();
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        long taskId = (entryEntity.get(row)).getLong("taskid");
        // The status is read from the task record, not from the card, so a task that changed
        // elsewhere is caught here.
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatusStr = taskInfo.getString("taskstatus");
        // A status of "60" shows the invalid-task tip with the person's name and rebuilds the list
        // instead of opening the form.
        if (HRStringUtils.equals(taskstatusStr, "60")) {
            getView().showTipNotification(ResManager.loadKDString("{0}评估任务已失效", "ActEvalObjMultiPlugin_6" , "opmc-epa-formplugin" , entryEntity.get(row).getString("person.name")));
            refreshBatchPersonCart();
        } else {
            // A waiting task is shown on its card with code "30" and that code's label.
            if (HRStringUtils.equals(taskstatusStr, FlowRuTaskStatusEnum.WAITING.getCode())) {
                taskstatusStr = "30";
            }
            // The select flag is exclusive: all rows are cleared, then only the chosen row is set.
            for (int index = 0; index < entryEntity.size(); index++) {
                model.setValue("select", "0", index);
            }
            model.setValue("select", "1", row);
            String taskstatus = getAssessStatus(taskstatusStr);
            model.setValue("status", taskstatusStr, row);
            model.setValue("assessstatuslab", taskstatus, row);
            // The embedded form is keyed by the evaluation object id; the task id is passed as a
            // string.
            showSingPerson(entryEntity.get(row).getLong("evalobj.id"), entryEntity.get(row).getString("taskid"));
            getView().updateView("personcartentity");
        }
    }

    /**
     * 切换不同被评人任务下的评估记录，进行缓存删除。配置维度：普通区域 ，自定义区域，绩效区域
     */
    private void removeCacheArea() {
        //需要删除的缓存区域
        List<String> cacheAreaKeys = getCacheAreaKeys();
        Map<String, String> allPageCache = getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                //默认的PageCache下的缓存
                String normAreaKey = pageCacheEntry.getKey();
                if (!HRStringUtils.isNotEmpty(normAreaKey) || !(cacheAreaKeys.contains(normAreaKey) || normAreaKey.startsWith("NORMAREAMUST_") || normAreaKey.startsWith("CUSTAREAMUST_") || normAreaKey.startsWith("isAllImportIndicators_"))) {
                    continue;
                }
                allPageCache.put(normAreaKey, null);
            }
        }
    }

    /**
     * 展示单个被评人绩效环节页面
     *
     * @param id
     * @param taskId
     */
    private void showSingPerson(Long id, String taskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId", taskId);
        // The parent's is_batch value is passed on so the child form knows whether batch mode is
        // active.
        String isBatch = getView().getParentView().getPageCache().get("is_batch");
        baseShowParameter.setCustomParam("is_batch", isBatch);
        baseShowParameter.setFormId("epa_actevalobj_eval");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(SINGLEPERSONAP);
        baseShowParameter.setHasRight(true);
        String batchTaskId = (String) getView().getFormShowParameter().getCustomParam("batchTaskId");
        Long aLong = 0L;
        if (!HRStringUtils.isBlank(batchTaskId)) {
            aLong = Long.valueOf(batchTaskId);
        }
        // The task list is queried again to find the merged ids of the selected task; a blank
        // batchTaskId becomes 0, which matches no batch.
        List<Map<String, Object>> batchTaskDetaiList = this.getTaskList(aLong);
        if (batchTaskDetaiList != null) {
            Long taskIdLong;
            if (!HRStringUtils.isBlank(taskId)) {
                taskIdLong = Long.valueOf(taskId);
            } else {
                taskIdLong = 0L;
            }
            // The match uses the merged map's taskId, which is the last task of its bucket; the
            // card's taskid was filled from the same field, so they agree.
            Map<String, Object> selectedTaskMap = batchTaskDetaiList.stream()
                    .filter(obj -> taskIdLong.equals((Long) obj.get("taskId")))
                    .findFirst()
                    .orElse(null);
            if (selectedTaskMap != null) {
                List<Long> mergeTaskIds = (List<Long>) selectedTaskMap.get("mergeTaskIds");
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) selectedTaskMap.get("mergeTaskInds");
                // The inner loop adds the cross-evaluation flag plus the merged task ids and
                // per-task indicator maps as JSON for the child form.
                baseShowParameter.setCustomParam("taskId", taskId);
                for (Map<String, Object> batchTaskDetail : batchTaskDetaiList) {
                    Long detailTaskId = batchTaskDetail.get("taskId") == null ? 0L : (Long) batchTaskDetail.get("taskId");
                    if (detailTaskId.toString().equals(taskId)) {
                        baseShowParameter.setCustomParam("isCrossEvaluate", batchTaskDetail.get(IS_CROSSEVALUATE));
                        baseShowParameter.setCustomParam("mergeTaskIds", JSON.toJSONString(mergeTaskIds));
                        baseShowParameter.setCustomParam("mergeTaskInds", JSON.toJSONString(mergeTaskInds));
                    }
                }
            }
        }
        getView().showForm(baseShowParameter);
        //子页面ID
        getPageCache().put(CHILDREN_PAGE, baseShowParameter.getPageId());
        //被评人ID
        getPageCache().put(CHILDREN_OBJ_ID, String.valueOf(id));
        getPageCache().put("taskId", taskId);
        //处理子页面提交按钮的显示
        isHideChildrenSubmit();
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card container is a Container control, so it gets the row-click listener separately
        // from the plain click listeners below.
        Container cardEntrySelect = (Container) this.getView().getControl("cardentryinfolap");
        cardEntrySelect.addClickListener(this);
        this.addClickListeners("closeleft", "showleft", "closeleftvector", "showleftvector", "selectallap", SELECT_CHECK_AP, ASSESSSTATUSLAP, OSEAP, OLEAP);
    }

    /**
     * 单击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "cardentryinfolap":
            case ASSESSSTATUSLAP:
            case OSEAP:
            case OLEAP:
                //获取选中的行
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("personcartentity");
                // The first selected grid row is taken as the clicked card; with no selection
                // nothing happens.
                int[] rows = entryGrid.getSelectRows();
                if (rows.length > 0) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personcartentity");
                    Long taskId = entryEntity.get(rows[0]).getLong("taskid");
                    DynamicObject currTaskObj = APP_SERVICE.queryTaskInfo(taskId);
                    if (currTaskObj == null) {
                        LOG.info("clickedTaskId:{}" , taskId);
                        return;
                    }
                    String currTaskStatus = currTaskObj.getString("taskstatus");
                    // The previous task id must already be cached, as selectPerson does during
                    // load, since Long.valueOf below needs it to be non-null.
                    String preTaskIdStr = getPageCache().get("taskId");
                    DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(Long.valueOf(preTaskIdStr));
                    String prevTaskStatus = preTaskObj.getString("taskstatus");
                    String currTaskIdStr = String.valueOf(taskId);
                    //只有当前任务不是被点击的任务时才生效
                    if (!currTaskIdStr.equals(preTaskIdStr)) {
                        canCelSplitPage();
                        //上一个任务为待评估、评估中时，保存评估数据
                        invokeSaveOp();
                        //获取过滤器设置的任务状态
                        String filterPage = pageCache.get("filter_page");
                        Object evalStatusObj = null;
                        if (HRStringUtils.isNotEmpty(filterPage)) {
                            IFormView filterView = this.getView().getView(filterPage);
                            evalStatusObj = filterView.getModel().getValue(EVALSTATUS);
                        }
                        String evalStatusStr = "";
                        String[] evalStatusArr = new String[0];
                        //评估任务已失效时，重新初始化人员卡片
                        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(currTaskStatus)) {
                            refreshBatchPersonCart();
                            break;
                        }
                        // When the previous task expired, the list is rebuilt and the clicked task
                        // is found by id in the new rows; it is opened only if it is still listed.
                        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(prevTaskStatus)) {
                            refreshBatchPersonCart();
                            entryEntity = this.getModel().getEntryEntity("personcartentity");
                            Optional<DynamicObject> selectOptional = entryEntity.stream().filter(obj -> taskId.equals(obj.getLong("taskid"))).findFirst();
                            int newIndex = selectOptional.map(entryEntity::indexOf).orElse(-1);
                            if (newIndex != -1) {
                                selectPerson(newIndex);
                            }
                            break;
                        }
                        if (evalStatusObj != null) {
                            evalStatusStr = evalStatusObj.toString();
                            evalStatusArr = evalStatusStr.split(",");
                            //不包含这个任务状态时，重新初始化人员卡片
                            if (!Arrays.asList(evalStatusArr).contains(currTaskStatus)) {
                                refreshBatchPersonCart();
                                break;
                            }
                            //不包含上一个任务状态时，重新初始化人员卡片
                            if (!Arrays.asList(evalStatusArr).contains(prevTaskStatus)) {
                                refreshBatchPersonCart();
                                entryEntity = this.getModel().getEntryEntity("personcartentity");
                                Optional<DynamicObject> selectOptional = entryEntity.stream().filter(obj -> taskId.equals(obj.getLong("taskid"))).findFirst();
                                int newIndex = selectOptional.map(entryEntity::indexOf).orElse(-1);
                                if (newIndex != -1) {
                                    selectPerson(newIndex);
                                }
                                break;
                            }
                        }
                        //更新上一个任务的ose、ole和状态
                        updateOseAndOle();
                        //选中点击的行
                        selectPerson(rows[0]);
                        //选中行后再次更新一次组织绩效总评和对应最终等级项
                        updateOseAndOle();
                        //更新一遍ui
                        this.getView().updateView("personcartentity");
                    }
                }
                break;
            case "closeleft":
            case "closeleftvector":
                // Collapsing the left panel hides the panel and its close control and shows the
                // open control; the next case reverses this.
                getView().setVisible(Boolean.FALSE, new String[]{"leftap", "closeleft"});
                getView().setVisible(Boolean.TRUE, new String[]{"showleft"});
                break;
            case "showleft":
            case "showleftvector":
                getView().setVisible(Boolean.TRUE, new String[]{"leftap", "closeleft"});
                getView().setVisible(Boolean.FALSE, new String[]{"showleft"});
                break;
            case "selectallap":
                // Copies the header select-all value to every card.
                canCelSplitPage();
                this.selectAll();
                break;
            case SELECT_CHECK_AP:
                // Recomputes the header select-all flag after a single card checkbox changes.
                canCelSplitPage();
                this.isSelectAll();
                break;
            default:
                break;
        }
    }

    /**
     * 更新当前选中行的组织绩效总评和等级项
     */
    private void updateOseAndOle() {
        IDataModel model = this.getModel();
        //获取选中的行
        String selectedRowNumStr = getPageCache().get("selectedRowNum");
        // Falls back to row 0 when no row index was cached.
        int selectedRowNum = selectedRowNumStr == null ? 0 : Integer.parseInt(selectedRowNumStr);
        String taskId = getPageCache().get("taskId");
        if (taskId == null) {
            return;
        }
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(Collections.singletonList(Long.valueOf(taskId)));
        // Updates only when exactly one overall-area record exists for the task; otherwise the row
        // is left as it is.
        if (HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) || sumAreaEvalRecordObjs.length != 1) {
            return;
        }
        setOseAndOle(sumAreaEvalRecordObjs, Long.valueOf(taskId), model, selectedRowNum);
    }

    /**
     * 全选操作
     */
    private void selectAll() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            // Every row gets the header's current value, so this works for both checking and
            // unchecking all.
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }
        this.getView().updateView("personcartentity");
    }

    /**
     * 设置复选框为false
     */
    private void selectAllFalse() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", false, index);
        }
        // Clears both the row checkboxes and the header, which is used when batch mode is left.
        model.setValue("selectall", false);
        this.getView().updateView("personcartentity");
    }

    /**
     * 复选框选择点击
     */
    private void isSelectAll() {
        int checkNum = 0;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("selectcheck")) {
                checkNum++;
            }
        }
        // The header is set only when every row is checked; an empty card list gives 0 == 0 and so
        // sets it true.
        model.setValue("selectall", checkNum == entryEntity.size());
        this.getView().updateView("personcartentity");
    }

    /**
     * 在操作之前生效
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        //获取操作标识
        String operateKey = op.getOperateKey();
        // The status is taken from the card of the shown task, as last written to the model, not
        // read from the task record.
        String currentShowTaskId = this.getView().getPageCache().get("taskId");
        String taskStatus = "";
        if (HRStringUtils.isNotEmpty(currentShowTaskId)) {
            Long taskId = Long.parseLong(currentShowTaskId);
            DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection("personcartentity");
            Optional<DynamicObject> taskObjOptional = entryCollection.stream().filter(obj -> taskId.equals(obj.getLong("taskid"))).findFirst();
            if (taskObjOptional.isPresent()) {
                DynamicObject taskObj = taskObjOptional.get();
                taskStatus = taskObj.getString("status");
            }
        }

        // Cancelling closes both panels and puts back the last applied values, so the subforms
        // match the list on screen.
        if (HRStringUtils.equals(operateKey, "filter_cancel")) {
            closeFilterView(CUSTOMCONTROLAP);
            closeFilterView(ORDERCONTROLAP);
            rollBackPrev();
        } else if (HRStringUtils.equals(operateKey, "filter_confirm")) {
            // 非已退回的情况下，先保存
            if (!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                invokeSaveOp();
            }
            confirmFilter();
        } else if (HRStringUtils.equals(operateKey, "order_confirm")) {
            // 非已退回的情况下，先保存
            if (!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                invokeSaveOp();
            }
            IPageCache pageCache = this.getPageCache();
            // isEmptyPage is "true" only while the rebuild runs, allowing an empty result to fall
            // back to a wider list instead of showing the no-data state.
            pageCache.put(ISEMPTYPAGE, "true");
            confirmOrder();
            pageCache.put(ISEMPTYPAGE, "false");
        } else if (HRStringUtils.equals(operateKey, "assindsubmit")) {
            // submitTask receives the event args so it can cancel the operation when the checks
            // fail.
            submitTask(args);
        } else if (HRStringUtils.equals(operateKey, "reject")) {
            rejectTask();
        }
    }

    /**
     * 点击取消后回到上一次设置的条件
     */
    private void rollBackPrev() {
        IPageCache pageCache = this.getPageCache();
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        // Order fields are restored from cached strings; filter multi-selects get id arrays, or
        // null to clear them.
        orderView.getModel().setValue(ORDERWAY, pageCache.get(PREVORDERWAY));
        orderView.getModel().setValue(ORDERSORT, pageCache.get(PREVORDERSORT));
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        Object[] prevAdminOrgIds = getPrevIds(pageCache.get(PREVADMINORG));
        filterView.getModel().setValue(ADMINORG, prevAdminOrgIds);

        Object[] prevPositionIds = getPrevIds(pageCache.get(PREVPOSITION));
        filterView.getModel().setValue(POSITION, prevPositionIds);

        Object[] prevPersonIds = getPrevIds(pageCache.get(PREVPERSON));
        filterView.getModel().setValue(PERSON, prevPersonIds);

        filterView.getModel().setValue(EVALSTATUS, pageCache.get(PREVEVALSTATUS));
    }

    /**
     * 获取上次设置的member[]选项
     *
     * @param prevVal
     * @return
     */
    private Object[] getPrevIds(String prevVal) {
        // Turns a cached JSON id list into the Object[] that multi-basedata fields take; null
        // stays null. Example: "[3,8]" becomes {3, 8}.
        if (prevVal == null) {
            return null;
        }
        List<Long> ids = SerializationUtils.fromJsonString(prevVal, List.class);
        Object[] prevIds = new Object[ids.size()];
        for (int i = 0; i < prevIds.length; i++) {
            prevIds[i] = ids.get(i);
        }
        return prevIds;
    }

    /**
     * 批量任务退回
     */
    private void rejectTask() {
        //给点击的数据也操作一下保存
        invokeSaveOp();
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        //需要给拿到的数据校验一下
        Boolean checkFlag = this.rejectValidate(dynamicObjectCollection);
        if (checkFlag) {
            //生成多人多任务的数据格式
            List<List<Long>> taskIdList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> {
                String mergeTaskIds = dyc.getString("mergetaskids");
                //建立一个多人多任务的ID集合
                List<Long> taskIds = new ArrayList<Long>(10);
                String[] mergeTaskIdArr = mergeTaskIds.split(",");
                for (int i = 0; i < mergeTaskIdArr.length; i++) {
                    Long taskId = Long.parseLong(mergeTaskIdArr[i]);
                    taskIds.add(taskId);
                }

                return taskIds;
            }).collect(Collectors.toList());
            //弹出弹窗用来输入退回理由
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_BATCHREJECT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(TASK_ID_LIST, JSON.toJSONString(taskIdList));
            showParameter.setHasRight(true);
            IPageCache pageCache = this.getPageCache();
            // isEmptyPage stays "true" while the dialog is open; the reject close callback sets it
            // back to "false".
            pageCache.put(ISEMPTYPAGE, "true");
            //设置关闭回调
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOBJ_REJECT));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 批量任务退回校验
     *
     * @param dynamicObjectCollection
     * @return
     */
    private Boolean rejectValidate(DynamicObjectCollection dynamicObjectCollection) {
        //定义一个校验标识，待评估和评估中的数据为最基础的条件
        boolean checkFlag = true;
        //筛出选中的数据
        List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).collect(Collectors.toList());
        // Fails with a tip when nothing is checked.
        if (dynamicObjects.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiPlugin_7" , "opmc-epa-formplugin" ));
            return false;
        }
        //判断勾选的数据中是否是待评估和评估中的数据
        int notRejectNum = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                notRejectNum++;
            }
        }
        // Blocks only when every checked card is outside waiting and processing; a mixed selection
        // passes, and the close callback then skips ineligible tasks by their live status.
        // Example: three checked with one processing passes.
        if (notRejectNum == dynamicObjects.size()) {
            getView().showTipNotification(ResManager.loadKDString("只能退回待评估和评估中数据", "ActEvalObjMultiPlugin_8" , "opmc-epa-formplugin" ));
            checkFlag = false;
        }

        return checkFlag;
    }

    /**
     * 批量提交代码
     *
     * @param args
     */
    private void submitTask(BeforeDoOperationEventArgs args) {
        //拿到父页面数据包进行解析
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        //查出所有选中的数据
        List<Long> objIds = (List) dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
        Map<Long, Long> taskMap = new HashMap<>(16);
        Map<Long, String> mergeTaskMap = new HashMap<>(16);
        // taskMap maps each checked card's task id to its object id and mergeTaskMap to its merged
        // id string; a repeated task id keeps the last card.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("selectcheck")) {
                String mergeTaskIds = dynamicObject.getString("mergetaskids");
                Long taskId = dynamicObject.getLong("taskid");
                taskMap.put(taskId, dynamicObject.getLong("evalobj.id"));
                mergeTaskMap.put(taskId, dynamicObject.getString("mergetaskids"));
            }
        }
        if (ObjectUtils.isEmpty(taskMap.keySet())) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiPlugin_7" , "opmc-epa-formplugin" ));
            args.setCancel(true);
            return;
        }
        // 判断勾选的任务是否都是待评估或者评估中的状态，如果不是不允许提交
        List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).collect(Collectors.toList());
        int notSubmitNum = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                notSubmitNum++;
            }
        }
        // As in reject, the submit is cancelled only when no checked card is waiting or
        // processing.
        if (notSubmitNum == dynamicObjects.size()) {
            getView().showTipNotification(ResManager.loadKDString("只能提交待评估和评估中数据", "ActEvalObjMultiPlugin_9" , "opmc-epa-formplugin" ));
            args.setCancel(true);
            return;
        }
        String taskIdStr = this.getPageCache().get("taskId");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            Long taskId = Long.valueOf(taskIdStr);
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            String taskStatus = taskObj.getString("taskstatus");
            // The shown form is saved first when its live status allows editing, so the job works
            // on stored data; invokeSaveOp checks the status again itself.
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                //先保存页面数据，再提交
                invokeSaveOp();
            }
        }
        // The operation is not cancelled on this path, so it goes on after the job is dispatched.
        batchSubmitTask(objIds, taskMap, mergeTaskMap);

    }

    /**
     * Saves the embedded form of the cached task, but only when its live status is waiting or
     * processing; it does nothing when no task is cached, the task is not found or the child page
     * is gone.
     */
    private void invokeSaveOp(){
        String taskIdStr = this.getPageCache().get("taskId");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            Long taskId = Long.valueOf(taskIdStr);
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            if (HRObjectUtils.isEmpty(taskObj)) {
                return;
            }
            String taskStatus = taskObj.getString("taskstatus");
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                String pageId = getPageCache().get(CHILDREN_PAGE);
                IFormView view = getView().getView(pageId);
                if (ObjectUtils.isEmpty(view)) {
                    return;
                }
                //标记子页面的操作由父页面触发
                view.getPageCache().put("isInvokeOperation", "true");
                // The option variables mark the call as already authorised, suppress task
                // validation tips and flag a backend save before save runs on the child.
                OperateOption option = OperateOption.create();
                //设置已有权限标识
                option.setVariableValue("ishasright", "true");
                //不显示任务校验提示
                option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS" ,"true");
                //设置后台保存标识
                option.setVariableValue("BACKEN_SAVE" ,"true");
                view.invokeOperation("save", option);
            }
        }

    }

    /**
     * 批量任务提交
     *
     * @param objIds
     * @param taskMap
     * @param mergeTaskMap
     */
    private void batchSubmitTask(List<Long> objIds, Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap) {
        // A realtime job run as the current user under a random id; the task class named in
        // SUBMIT_TASK_CLAZZ does the submit work.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_ID);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(SUBMIT_TASK_CLAZZ);
        Map<String, Object> params = new HashMap<>(16);
        // Each parameter is serialized to Base64, so the job receives the id list, the task maps,
        // the must-input fields, the shown task and the import flags as strings.
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        HashMap<Object, Object> mustInputFieldsMap = getMustInputFieldsMap();
        params.put("mustInputFields", SerializationUtils.serializeToBase64(mustInputFieldsMap));
        String currentShowTaskId = this.getView().getPageCache().get("taskId");
        params.put("currentShowTaskId", SerializationUtils.serializeToBase64(currentShowTaskId));
        HashMap<String, Object> isAllImportIndicatorsMap = getIsAllImportIndicatorsMap();
        params.put("isAllImportIndicators", SerializationUtils.serializeToBase64(isAllImportIndicatorsMap));
        params.put("mergeTaskMap", SerializationUtils.serializeToBase64(mergeTaskMap));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, SUBMIT_TASK_CLOSE_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("绩效评估", "ActEvalObjMultiPlugin_10" , "opmc-epa-formplugin" ));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job can neither be sent to the background nor stopped, and its close callback brings
        // the result back to closedCallBack.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        ActivityJobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 获取必录项map
     *
     * @return
     */
    private HashMap<Object, Object> getMustInputFieldsMap() {
        // Collects must-input field lists: first the three fixed area keys, then every key with a
        // normal-area or custom-area prefix whose value is not empty, each parsed from JSON into a
        // list.
        HashMap<Object, Object> mustInputFieldsMap = new HashMap<>(16);
        List<String> cacheAreaKeys = getCacheAreaKeys();
        for (String cacheAreaKey : cacheAreaKeys) {
            String mustInputFieldsStr = getPageCache().get(cacheAreaKey);
            if (mustInputFieldsStr == null) {
                continue;
            }
            List mustInputFields = JSON.parseObject(mustInputFieldsStr, List.class);
            mustInputFieldsMap.put(cacheAreaKey, mustInputFields);
        }
        //普通区域必录项和自定义区域必录项
        Map<String, String> allPageCache = getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String normAreaKey = pageCacheEntry.getKey();
                if (!HRStringUtils.isNotEmpty(normAreaKey) || !(normAreaKey.startsWith("NORMAREAMUST_") || normAreaKey.startsWith("CUSTAREAMUST_"))) {
                    continue;
                }
                String normAreaValue = pageCacheEntry.getValue();
                if (!HRStringUtils.isNotEmpty(normAreaValue)) {
                    continue;
                }
                List normAreaMustInputFields = JSON.parseObject(normAreaValue, List.class);
                mustInputFieldsMap.put(normAreaKey, normAreaMustInputFields);
            }
        }

        return mustInputFieldsMap;
    }

    /**
     * 获取当前页面缓存的是否填写全部考核指标缓存
     *
     * @return
     */
    private HashMap<String, Object> getIsAllImportIndicatorsMap() {
        // Copies every isAllImportIndicators_ entry with its raw string value; null values are
        // kept.
        HashMap<String, Object> isAllImportIndicatorsMap = new HashMap<>(16);
        Map<String, String> allPageCache = getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if (!HRStringUtils.isNotEmpty(cacheKey) || !cacheKey.startsWith("isAllImportIndicators_")) {
                    continue;
                }
                String value = pageCacheEntry.getValue();
                isAllImportIndicatorsMap.put(cacheKey, value);
            }
        }

        return isAllImportIndicatorsMap;
    }

    /**
     * 获取需要删除的缓存区域集合
     *
     * @return
     */
    private List<String> getCacheAreaKeys() {
        // The fixed must-input keys are shared by removeCacheArea and getMustInputFieldsMap, so a
        // new area key added here reaches both.
        return Arrays.asList("PLUS_MINUS_AREA_mustInputFields", "ATTACH_AREA_mustInputFields", "SUM_AREA_mustInputFields");
    }

    /**
     * 排序确定
     */
    private void confirmOrder() {
        // Order and filter confirm both rebuild the list, which reads the order and filter
        // subforms directly.
        refreshBatchPersonCart();
    }

    /**
     * 筛选条件确定
     */
    private void confirmFilter() {
        refreshBatchPersonCart();
    }

    /**
     * 更新卡片数据,并且任务指向第一个可用任务
     */
    private void refreshBatchPersonCart() {
        // Rebuilds the card list from fresh task data, then applies the status filter, object
        // lookup, ordering, and the org, position and person filters.
        canCelSplitPage();
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String batchTaskId = (String) formShowParameter.getCustomParam("batchTaskId");
        Long aLong = Long.valueOf(batchTaskId);
        // 获取任务列表，taskStatus仅保留待评估、评估中、已评估、已退回四状态，其他状态过滤
        List<Map<String, Object>> maps = getTaskList(aLong);
        if (ObjectUtils.isEmpty(maps)) {
            // As on first load, an empty task list closes the page, here with a message dialog.
            getView().showMessage(ResManager.loadKDString("该任务已失效", "ActEvalObjMultiPlugin_0" , "opmc-epa-formplugin" ));
            getView().close();
            return;
        }
        List<Long> taskIds = maps.stream().map(map -> (Long) map.get("taskId")).collect(Collectors.toList());
        // All task ids are cached so isHasProcessingTask can check their live statuses if the
        // filtered list comes out empty.
        pageCache.put("taskIds", SerializationUtils.toJsonString(taskIds));
        List<String> statusList = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode()
                , FlowRuTaskStatusEnum.PROCESSING.getCode()
                , FlowRuTaskStatusEnum.PROCESSED.getCode()
                , FlowRuTaskStatusEnum.RETURNED.getCode());
        maps = maps.stream().filter(map -> statusList.contains(map.get("taskStatus"))).collect(Collectors.toList());
        //获取过滤器页面
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        // The selectors' allowed ranges are reset to the objects that are still present before the
        // filter values are read.
        refreshFilter(maps, pageCache, filterView);
        DynamicObject filterDataEntity = filterView.getModel().getDataEntity();
        List<Long> actEvaObjId = maps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        String evalStatus = filterDataEntity.getString(EVALSTATUS);
        //先把过滤状态的数据拿出来
        if (HRStringUtils.isNotEmpty(evalStatus)) {
            String[] strings = evalStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            List<String> inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            //遍历筛选
            if (!ObjectUtils.isEmpty(inds)) {
                List<String> status = new ArrayList<>(16);
                setTaskStatus(inds, status);
                if (!ObjectUtils.isEmpty(status)) {
                    //按过滤器选择的状态筛选任务
                    actEvaObjId = maps.stream().filter(obj -> status.contains((String) obj.get("taskStatus"))).map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
                    maps = maps.stream().filter(obj -> status.contains((String) obj.get("taskStatus"))).collect(Collectors.toList());
                }
            }
        }
        DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,affiliateadminorg.index,person,empposrel,empposrel.position,empposrel.job", actEvaObjId);
        LinkedList<DynamicObject> actEvaObjs = new LinkedList<DynamicObject>();
        // 补充档案、组织、岗位、人员信息
        for (int i = 0; i < maps.size(); i++) {
            Long id = (Long) maps.get(i).get("actEvaObjId");
            String personNum = "";
            Long perffileId = 0L;
            Long affiliateadminorgId = 0L;
            Long positionId = 0L;
            Long personId = 0L;
            for (int j = 0; j < dynamicObjects.length; j++) {
                if (dynamicObjects[j].getLong("id") == id) {
                    perffileId = dynamicObjects[j].getLong("perffile.id");
                    affiliateadminorgId = dynamicObjects[j].getLong("perffile.adminorg.id");
                    positionId = dynamicObjects[j].getLong("perffile.position.id");
                    personId = dynamicObjects[j].getLong("person.id");
                    if (dynamicObjects[j].get("person.number") != null) {
                        personNum = dynamicObjects[j].get("person.number").toString();
                    }
                    actEvaObjs.add(dynamicObjects[j]);
                }
            }
            maps.get(i).put("perffileId", perffileId);
            // The key affiliateadminorgId holds the performance file's admin org id, and
            // setCartEntryAndCache filters on it.
            maps.get(i).put("affiliateadminorgId", affiliateadminorgId);
            maps.get(i).put("positionId", positionId);
            maps.get(i).put(PERSONId, personId);
            maps.get(i).put("personNum", personNum);
        }
        dynamicObjects = actEvaObjs.toArray(new DynamicObject[actEvaObjs.size()]);
        List<Map<String, Object>> evaObjMapsOrder = getEvaObjMapsOrder(dynamicObjects, maps);
        if (!ObjectUtils.isEmpty(evaObjMapsOrder)) {
            setCartEntryAndCache(dynamicObjects, evaObjMapsOrder);
        } else if (HRStringUtils.equals(pageCache.get(ISEMPTYPAGE), "true")) {
            filterView.getModel().setValue(EVALSTATUS, null);
            getView().sendFormAction(filterView);
            getView().setVisible(Boolean.FALSE, new String[]{BTN_BATCH, BTN_CANCEL, BATCH_AP, HAVE_FILTER_AP});
            getView().getParentView().getPageCache().put("is_batch", "");
            refreshBatchPersonCart();
            setBatch("0");
        } else if (!ObjectUtils.isEmpty(filterView)) {
            // Otherwise the filter form runs its nodata operation and the action is pushed to the
            // client.
            filterView.invokeOperation("nodata");
            getView().sendFormAction(filterView);
        }
    }

    /**
     * 刷新过滤器字段信息
     *
     * @param maps
     * @param pageCache
     * @param filterView
     */
    private void refreshFilter(List<Map<String, Object>> maps, IPageCache pageCache, IFormView filterView) {
        //重新缓存过滤条件并设置过滤器字段范围
        setFilterCache(maps, pageCache);
        // Each selector is limited to the ids found among the current objects, so it offers only
        // values that can match.
        String orgIdStr = pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            BasedataEdit adminOrgEdit = (BasedataEdit) filterView.getControl(ADMINORG);
            adminOrgEdit.setQFilter(new QFilter("id", "in", orgIds));
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            BasedataEdit positionEdit = (BasedataEdit) filterView.getControl(POSITION);
            positionEdit.setQFilter(new QFilter("id", "in", positionIds));
        }
        String personIdStr = pageCache.get(PERSONId);
        if (!StringUtils.isEmpty(personIdStr)) {
            List<Long> personIds = JSONObject.parseArray(personIdStr, Long.class);
            BasedataEdit personEdit = (BasedataEdit) filterView.getControl(PERSON);
            personEdit.setQFilter(new QFilter("id", "in", personIds));
        }
    }

    /**
     * 排序筛选
     *
     * @param dynamicObjects
     * @param maps
     * @return
     */
    private List<Map<String, Object>> getEvaObjMapsOrder(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = this.getPageCache();
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        DynamicObject orderDataEntity = orderView.getModel().getDataEntity();
        String orderway = orderDataEntity.getString(ORDERWAY);
        String ordersort = orderDataEntity.getString(ORDERSORT);
        // orderway "20" sorts by position index, "30" by org sort code, "40" by status, "50" by
        // overall score and "60" by level; any other value keeps the incoming order. Ties fall
        // back to person number as text.
        if (HRStringUtils.isNotEmpty(orderway)) {
            List<Long> perffileId = Arrays.stream(dynamicObjects).map(map -> (Long) map.get("perffile.id")).collect(Collectors.toList());
            switch (orderway) {
                case "20":
                    // 按岗位设置排序
                    DynamicObject[] perffileOrderbyPosition = PERFFILE_ENTITY_SERVICE.query("position,position.index", new QFilter[]{new QFilter("id", "in", perffileId)}, "position.index asc");
                    for (int i = 0; i < maps.size(); i++) {
                        Long id = (Long) maps.get(i).get("perffileId");
                        // A missing position index sorts as "-1"; indexes are compared as text, so
                        // "10" comes before "9".
                        maps.get(i).put("positionIndex", "-1");
                        for (int j = 0; j < perffileOrderbyPosition.length; j++) {
                            if (perffileOrderbyPosition[j].getLong("id") == id) {
                                String positionIndex = "-1";
                                if (perffileOrderbyPosition[j].get("position.index") != null) {
                                    positionIndex = perffileOrderbyPosition[j].get("position.index").toString();
                                }
                                maps.get(i).put("positionIndex", positionIndex);
                            }
                        }
                    }
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> o2.get("positionIndex").toString()).thenComparing(o2 -> o2.get("personNum").toString())).collect(Collectors.toList());
                    break;
                case "30":
                    // 按组织设置排序
                    DynamicObject[] perffileOrderbyAdminorg = PERFFILE_ENTITY_SERVICE.query("adminorg,adminorg.sortcode", new QFilter[]{new QFilter("id", "in", perffileId)}, "adminorg.sortcode asc");
                    for (int i = 0; i < maps.size(); i++) {
                        Long id = (Long) maps.get(i).get("perffileId");
                        maps.get(i).put("adminorgSortcode", "-1");
                        for (int j = 0; j < perffileOrderbyAdminorg.length; j++) {
                            if (perffileOrderbyAdminorg[j].getLong("id") == id) {
                                String adminorgSortcode = "-1";
                                if (perffileOrderbyAdminorg[j].get("adminorg.sortcode") != null) {
                                    adminorgSortcode = perffileOrderbyAdminorg[j].get("adminorg.sortcode").toString();
                                }
                                maps.get(i).put("adminorgSortcode", adminorgSortcode);
                            }
                        }
                    }
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> o2.get("adminorgSortcode").toString()).thenComparing(o2 -> o2.get("personNum").toString())).collect(Collectors.toList());
                    break;
                case "40":
                    // 按状态设置排序
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> Integer.parseInt(o2.get("taskStatus").toString())).thenComparing(o2 -> o2.get("personNum").toString())).collect(Collectors.toList());
                    break;
                case "50":
                    // 按组织绩效总评设置排序
                    maps = getOseOrderMaps(maps, ordersort);
                    // Score keys are compared as BigDecimal, with a missing score counted as 0.
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> new BigDecimal(o2.get(OSE) == null ? "0" : o2.get(OSE).toString())).thenComparing(o2 -> o2.get("personNum").toString())).collect(Collectors.toList());
                    break;
                case "60":
                    // 按最终绩效等级设置排序
                    maps = getOleOrderMaps(maps, ordersort);
                    // Level keys are integers set by getOleOrderMaps, with a missing one counted
                    // as 0.
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> Integer.parseInt((o2.get(OLE) == null ? "0" : o2.get(OLE).toString()))).thenComparing(o2 -> o2.get("personNum").toString())).collect(Collectors.toList());
                    break;
                default:
                    break;
            }
        }
        // ordersort "20" reverses the entire sorted list, tiebreaks included; ordersort must be
        // non-null here.
        if (ordersort.equals("20")) {
            Collections.reverse(maps);
        }
        return maps;
    }

    /**
     * 组织绩效总评排序
     *
     * @param maps
     * @param ordersort
     * @return
     */
    private List<Map<String, Object>> getOseOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map(o1 -> Long.valueOf(o1.get("taskId").toString())).collect(Collectors.toList());
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        for (int i = 0; i < maps.size(); i++) {
            String taskId = maps.get(i).get("taskId").toString();
            if (HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) || sumAreaEvalRecordObjs.length <= 0) {
                continue;
            }
            // Tasks without a record get a placeholder past the real range so they end up last:
            // for ascending, the largest score's getInt plus one; for descending, the smallest
            // minus one, which lands last after the reversal. If getInt yields 92 the placeholder
            // is 93.
            if ((ordersort).equals("10")) {
                // 如果未生成则最大化
                Optional<DynamicObject> max = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing(o1 -> new BigDecimal(o1.get(OSE) == null ? "0" : o1.get(OSE).toString())));
                maps.get(i).put(OSE, new BigDecimal(max.get().get(OSE) == null ? 0 : max.get().getInt(OSE)+1));
            } else {
                // 如果未生成则最小化
                Optional<DynamicObject> min = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing(o1 -> new BigDecimal(o1.get(OSE) == null ? "0" : o1.get(OSE).toString())));
                maps.get(i).put(OSE, new BigDecimal(min.get().get(OSE) == null ? 0 : min.get().getInt(OSE)-1));
            }
            for (int j = 0; j < sumAreaEvalRecordObjs.length; j++) {
                DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                if (!HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                    continue;
                }
                BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal(OSE);
                //赋予真实值
                if (ose == null) {
                    continue;
                }
                // A task's real score then overwrites the placeholder; a null score keeps it.
                maps.get(i).put(OSE, ose);
            }
        }
        return maps;
    }

    /**
     * 最终绩效等级项排序
     *
     * @param maps
     * @param ordersort
     * @return
     */
    private List<Map<String, Object>> getOleOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map(o2 -> Long.valueOf(o2.get("taskId").toString())).collect(Collectors.toList());
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        String sumperflevel = this.getPageCache().get("sumperflevel");
        List<ComboItem> perfLevelItems = null;
        if (!HRStringUtils.isEmpty(sumperflevel)) {
            perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
        }
        for (int i = 0; i < maps.size(); i++) {
            String taskId = maps.get(i).get("taskId").toString();
            // Starts at -1, is then replaced by the placeholder past the range, and finally by the
            // position of the matching level item in the list from sumperflevel.
            maps.get(i).put(OLE, -1);
            if (HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) || sumAreaEvalRecordObjs.length <= 0) {
                continue;
            }
            if ((ordersort).equals("10")) {
                // 如果未生成则最大化
                Optional<DynamicObject> max = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing(o2 -> o2.get(OLE) == null ? 0 : o2.getInt(OLE)));
                maps.get(i).put(OLE, max.get().get(OLE) == null ? 0 : max.get().getInt(OLE)+1);
            } else {
                // 如果未生成则最小化
                Optional<DynamicObject> min = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing(o2 -> o2.get(OLE) == null ? 0 : o2.getInt(OLE)));
                maps.get(i).put(OLE, min.get().get(OLE) == null ? 0 : min.get().getInt(OLE)-1);
            }
            for (int j = 0; j < sumAreaEvalRecordObjs.length; j++) {
                DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                if (!HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                    continue;
                }
                String ole = sumAreaEvalRecordObj.getString(OLE);
                if (perfLevelItems == null || perfLevelItems.size() <= 0) {
                    continue;
                }
                //按等级项顺序排序
                for (int m = 0; m < perfLevelItems.size(); m++) {
                    ComboItem perfLevelItem = perfLevelItems.get(m);
                    if (HRStringUtils.equals(ole, perfLevelItem.getValue())) {
                        maps.get(i).put(OLE, m);
                    }
                }
            }
        }
        return maps;
    }

    /**
     * 绩效评价者绩效设置任务状态
     *
     * @param inds
     * @param status
     */
    private void setTaskStatus(List<String> inds, List<String> status) {
        // Converts filter codes to task status codes: "20" waiting, "30" processing, "40"
        // processed, "80" returned; any other code is ignored.
        if (inds.contains("20")) {
            status.add(FlowRuTaskStatusEnum.WAITING.getCode());
        }
        if (inds.contains("30")) {
            status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        }
        if (inds.contains("40")) {
            status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
        }
        if (inds.contains("80")) {
            status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
        }
    }

    /**
     * 设置或刷新卡片
     *
     * @param dynamicObjects
     * @param maps
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();

        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        List<String> inds = new ArrayList<>(16);
        String evalStatus = dataEntity.getString(EVALSTATUS);
        if (HRStringUtils.isNotEmpty(evalStatus)) {
            String[] strings = evalStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        }
        // Each non-empty multi-select filters both the object list and the task maps, by the ids
        // stored in fbasedataid.
        DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection(ADMINORG);
        if (!ObjectUtils.isEmpty(orGs)) {
            List<Long> orgId = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> orgId.contains(dynamicObject.getLong("perffile.adminorg.id"))).collect(Collectors.toList());
            maps = maps.stream().filter(map -> orgId.contains(map.get("affiliateadminorgId"))).collect(Collectors.toList());
        }
        DynamicObjectCollection positons = dataEntity.getDynamicObjectCollection(POSITION);
        if (!ObjectUtils.isEmpty(positons)) {
            List<Long> positionId = positons.stream().map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> positionId.contains(dynamicObject.getLong("perffile.position.id"))).collect(Collectors.toList());
            maps = maps.stream().filter(map -> positionId.contains(map.get("positionId"))).collect(Collectors.toList());
        }
        DynamicObjectCollection persons = dataEntity.getDynamicObjectCollection(PERSON);
        if (!ObjectUtils.isEmpty(persons)) {
            List<Long> personId = persons.stream().map(person -> person.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> personId.contains(dynamicObject.getLong("person.id"))).collect(Collectors.toList());
            maps = maps.stream().filter(map -> personId.contains(map.get(PERSONId))).collect(Collectors.toList());
        }
        if (collect.size() > 0) {
            Boolean haveFilter = Boolean.FALSE;
            // The has-filter marker shows when any org, position, person or status filter is set.
            if (!ObjectUtils.isEmpty(orGs) || !ObjectUtils.isEmpty(positons) || !ObjectUtils.isEmpty(persons) || !ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
            }
            // The conditions just applied are saved as the previous ones before the rows are
            // rebuilt, so a later cancel returns to them.
            this.setPrevCache();
            setPersonEntry(maps, model, collect);

            //默认选中第一个
            this.selectPerson(0);
            this.closeFilterView(CUSTOMCONTROLAP);
            this.closeFilterView(ORDERCONTROLAP);
            getView().setVisible(haveFilter, HAVE_FILTER_AP);
        } else if (HRStringUtils.equals(pageCache.get(ISEMPTYPAGE), "true") && isHasProcessingTask()) {
            filterView.getModel().setValue(ADMINORG, null);
            filterView.getModel().setValue(POSITION, null);
            filterView.getModel().setValue(PERSON, null);
            filterView.getModel().setValue(EVALSTATUS, "20,30");
            getView().sendFormAction(filterView);
            getView().getParentView().getPageCache().put("is_batch", "");
            refreshBatchPersonCart();
        } else if (!ObjectUtils.isEmpty(filterView)) {
            filterView.invokeOperation("nodata");
            getView().sendFormAction(filterView);
        }
        // Batch controls and the header checkbox are brought in line with the new rows on every
        // path.
        this.initBatchPersonCart();
        this.isSelectAll();
    }

    /**
     * Returns true when any cached task id currently has a waiting or processing status, and false
     * when the cache is empty.
     */
    private boolean isHasProcessingTask() {
        boolean flag = false;
        String taskIds = this.getPageCache().get("taskIds");
        if (taskIds != null) {
            List<Long> taskIdList = SerializationUtils.fromJsonString(taskIds, List.class);
            Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(taskIdList);
            //页面是否有执行中的数据
            List<String> processingCode = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSING.getCode());
            for (Entry<Long, String> taskEntry : taskStatusMap.entrySet()) {
                String taskStatus = taskEntry.getValue();
                if (processingCode.contains(taskStatus)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 缓存筛选条件范围
     */
    private void setPrevCache() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject filterDataEntity = filterView.getModel().getDataEntity();
        // Each multi-select is stored as a JSON id list, or null when empty; the order values are
        // read with toString and so must be set.
        String adminOrgIdStr = null;
        DynamicObjectCollection adminOrgIds = filterDataEntity.getDynamicObjectCollection(ADMINORG);
        if (!ObjectUtils.isEmpty(adminOrgIds)) {
            List<Long> adminOrgId = adminOrgIds.stream().map(adminOrg -> adminOrg.getLong("fbasedataid.id")).collect(Collectors.toList());
            adminOrgIdStr = SerializationUtils.toJsonString(adminOrgId);
        }
        pageCache.put(PREVADMINORG, adminOrgIdStr);
        String positionIdStr = null;
        DynamicObjectCollection positions = filterDataEntity.getDynamicObjectCollection(POSITION);
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId = positions.stream().map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
            positionIdStr = SerializationUtils.toJsonString(positionId);
        }
        pageCache.put(PREVPOSITION, positionIdStr);
        String personIdStr = null;
        DynamicObjectCollection persons = filterDataEntity.getDynamicObjectCollection(PERSON);
        if (!ObjectUtils.isEmpty(persons)) {
            List<Long> personId = persons.stream().map(person -> person.getLong("fbasedataid.id")).collect(Collectors.toList());
            personIdStr = SerializationUtils.toJsonString(personId);
        }
        pageCache.put(PREVPERSON, personIdStr);
        String evalStatus = filterView.getModel().getValue(EVALSTATUS) == null ? null : filterView.getModel().getValue(EVALSTATUS).toString();
        pageCache.put(PREVEVALSTATUS, evalStatus);
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        pageCache.put(PREVORDERWAY, orderView.getModel().getValue(ORDERWAY).toString());
        pageCache.put(PREVORDERSORT, orderView.getModel().getValue(ORDERSORT).toString());
    }

    /**
     * 设置卡片人员信息
     *
     * @param maps
     * @param model
     * @param collect
     */
    private void setPersonEntry(List<Map<String, Object>> maps, IDataModel model, List<DynamicObject> collect) {
        // Writes one card per task map, in the map order, using the filtered object list; tasks
        // whose object was filtered out are skipped.
        List<Long> taskIds = maps.stream().map(map -> (Long) map.get("taskId")).collect(Collectors.toList());
        // 评价对象任务上总评信息
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        model.deleteEntryData("personcartentity");

        model.batchCreateNewEntryRow("personcartentity", maps.size());
        // 判断是否包含 执行中/待评估 的任务，如果没有则隐藏批量按钮
        boolean isHideBtnBatch = true;
        int curIndex = 0;

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String batchTaskIdStr = (String) formShowParameter.getCustomParam("batchTaskId");
        Long batchTaskId = Long.valueOf(batchTaskIdStr);
        // The task list is queried again only to get each task's merged ids by its task id.
        List<Map<String, Object>> batchTaskDetaiList = this.getTaskList(batchTaskId);
        for (int index = 0; index < maps.size(); index++) {
            Map<String, Object> dynamicObjMap = maps.get(index);
            // 获取任务信息
            Long taskId = (Long) dynamicObjMap.get("taskId");
            Long actEvaObjId = (Long) dynamicObjMap.get("actEvaObjId");
            String taskStatusStr = (String) dynamicObjMap.get("taskStatus");
            // The waiting or processing check runs before the object lookup, so a task whose card
            // is skipped still keeps the batch button visible.
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    taskStatusStr) || HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatusStr)) {
                isHideBtnBatch = false;
            }
            DynamicObject actEvaObj = collect.stream().filter(s -> s.getLong("id") == actEvaObjId).findFirst().orElse(null);
            if (actEvaObj == null) {
                continue;
            }
            model.setValue(PERSON, actEvaObj.getLong("person.id"), curIndex);
            model.setValue("personnamelab", actEvaObj.getString("person.name"), curIndex);
            model.setValue("evalobj", actEvaObjId, curIndex);
            model.setValue("taskid", taskId, curIndex);
            String taskStatus = getAssessStatus(taskStatusStr);
            model.setValue("status", taskStatusStr, curIndex);

            //设置ose和ole、状态字段值
            boolean isRollBacked = (boolean) maps.get(index).get("isrollbacked");
            if (isRollBacked) {
                setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
            } else {
                model.setValue(IS_SHOW_ASSESSSTATUS, "1", curIndex);
            }

            model.setValue("assessstatuslab", taskStatus, curIndex);
            // 设置多任务执行的相关信息
            Map<String, Object> taskDetail = batchTaskDetaiList.stream()
                    .filter(obj -> taskId.equals((Long) obj.get("taskId")))
                    .findFirst()
                    .orElse(null);
            if (taskDetail != null) {
                List<Long> mergeTaskIdList = (List<Long>) taskDetail.get("mergeTaskIds");
                String mergeTaskIds = mergeTaskIdList.stream()
                        .map(obj -> obj.toString())
                        .collect(Collectors.joining(","));
                model.setValue("mergetaskids", mergeTaskIds, curIndex);
            }
            model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaObj.getString("person.headsculpture"))), curIndex);
            curIndex++;
        }
        // Cached for initBatchPersonCart, which hides the batch controls when no listed task can
        // be submitted or rejected.
        if (isHideBtnBatch) {
            this.getPageCache().put("isHideBtnBatch", "true");
        } else {
            this.getPageCache().put("isHideBtnBatch", "false");
        }
    }


    /**
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IPageCache pageCache = this.getPageCache();
        if (SUBMIT_TASK_CLOSE_BACK.equals(actionId)) {
            // The job result arrives as a map whose taskinfo JSON has a data string holding
            // failMap, success and total.
            if (!ObjectUtils.isEmpty(returnData) && returnData instanceof Map) {
                Map<String, Object> resultMap = (Map<String, Object>) returnData;
                if (!resultMap.containsKey("taskinfo")) {
                    return;
                }
                JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
                JSONObject resultData = JSONObject.parseObject((String) taskInfo.get("data"));
                Map<String, Object> failMap = (Map<String, Object>) resultData.get("failMap");
                Integer success = (Integer) resultData.get("success");
                Integer total = (Integer) resultData.get("total");
                IFormView view = this.getView();
                showBatchForm(total, success, failMap);
                //刷新当前页面数据
                pageCache.put(ISEMPTYPAGE, "true");
                view.invokeOperation(REFRESH_ENTRY);
                pageCache.put(ISEMPTYPAGE, "false");
                view.sendFormAction(view);
            }
        } else if (EPA_EVALOBJ_REJECT.equals(actionId)) {
            IFormView view = this.getView();
            // The view is put back into edit status and isEmptyPage is reset to "false" after
            // rejectTask set it, whether or not a reason was returned.
            view.setStatus(OperationStatus.EDIT);
            pageCache.put(ISEMPTYPAGE, "false");
            if (!HRObjectUtils.isEmpty(returnData)) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                List<Long> taskIdList = new ArrayList<>(10);
                String reason = (String) data.get("reason");
                DynamicObject billObj = this.getModel().getDataEntity(true);
                DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
                //退回理由已经拿到了，接下来拿到选中的人员和状态
                List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).collect(Collectors.toList());
                //不满足的数据收集一下
                List<String> processedList = new ArrayList<>(10);
                List<String> returnedList = new ArrayList<>(10);
                List<String> expiredList = new ArrayList<>(10);
                //获取选定数据的最新状态
                List<Long> selectedTaskIdList = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("taskid")).collect(Collectors.toList());
                //根据ID去查询真实的任务
                Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                //收集可退回的合并任务
                List<List<Long>> mergeTaskIdList = new ArrayList<>(10);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String name = dynamicObject.getString("person.name");
                    String number = dynamicObject.getString("person.number");
                    long taskId = dynamicObject.getLong("taskid");
                    // Processed, returned and expired tasks are listed with person name and number
                    // and skipped; any other status counts as returnable.
                    String taskStatus = taskStatusMap.get(taskId);
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        processedList.add(ResManager.loadKDString("{0} {1} 任务已评估" , "ActEvalObjMultiPlugin_11" , "opmc-epa-formplugin" , name , number));
                        continue;
                    }
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                        returnedList.add(ResManager.loadKDString("{0} {1} 任务已被操作过退回" , "ActEvalObjMultiPlugin_12" , "opmc-epa-formplugin" , name , number));
                        continue;
                    }
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                        expiredList.add(ResManager.loadKDString("{0} {1} 任务已失效" , "ActEvalObjMultiPlugin_13" , "opmc-epa-formplugin" , name , number));
                        continue;
                    }
                    taskIdList.add(taskId);
                    //多人多任务数据准备
                    String mergeTaskIdStr = dynamicObject.getString("mergetaskids");
                    List<String> taskIdStrList = Arrays.asList(mergeTaskIdStr.split(","));
                    //拿到了子任务ID
                    List<Long> taskIds = taskIdStrList.stream().map(obj -> Long.parseLong(obj)).collect(Collectors.toList());
                    mergeTaskIdList.add(taskIds);
                }
                //判断有没有不符合的数据
                if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()) {//直接退回任务即可
                    List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(mergeTaskIdList, reason);
                    APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    getView().showSuccessNotification(ResManager.loadKDString("退回成功" , "ActEvalObjMultiPlugin_14" , "opmc-epa-formplugin" ));
                } else {//存在不符合的，退回情况需要展示
                    if (!taskIdList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(mergeTaskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    }
                    //退回的成功数量——原始数据量-已退回-已评估-已失效
                    Map<String, Object> failMap = new HashMap<>(16);
                    failMap.put(FAIL_PROCESSED_KEY, processedList);
                    failMap.put(FAIL_RETURNED_KEY, returnedList);
                    failMap.put(FAIL_EXPIRED_KEY, expiredList);
                    // Successes are the checked cards minus the skipped ones. Example: five
                    // checked, one processed and one expired give 3.
                    int success = dynamicObjects.size() - processedList.size() - returnedList.size() - expiredList.size();
                    showBatchForm(dynamicObjects.size(), success, failMap);
                }
                //刷新当前页面数据
                pageCache.put(ISEMPTYPAGE, "true");
                view.invokeOperation(REFRESH_ENTRY);
                pageCache.put(ISEMPTYPAGE, "false");
            }
        }
    }

    private List<RollbackParamBo> assembleRollbackParam(List<List<Long>> taskIdList, String reason) {
        //封装退回数据
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        this.getView().getFormShowParameter();
        // The lists are flattened so one query loads every task; Collectors.toMap throws if a task
        // id comes back twice.
        List<Long> firstTaskList = taskIdList.get(0);
        //为了查询流程环节和流程的ID,需要把对应的数据查询出来
        List<Long> taskList = new ArrayList<>(10);
        for (List<Long> taskItemList : taskIdList) {
            taskList.addAll(taskItemList);
        }
        DynamicObject[] taskInfo = APP_SERVICE.queryTaskInfos(taskList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskInfo).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        //构建数据
        for (int i = 0; i < taskIdList.size(); i++) {
            List<Long> mergeTaskIds = taskIdList.get(i);
            // The first id of each list supplies the process and node ids for that rollback.
            Long fTaskId = mergeTaskIds.get(0);
            DynamicObject fTaskObj = taskMap.get(fTaskId);
            Long ruProcId = fTaskObj.getLong("flowruproc.id");
            Long ruNodeId = fTaskObj.getLong("flowrunode.id");
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(ruProcId);
            rollbackParamBo.setRuNodeId(ruNodeId);
            rollbackParamBo.setRollbackType("2");
            //增加归并和单任务的区分
            if (mergeTaskIds.size() > 1) {//归并任务
                rollbackParamBo.setMergeTask(true);
                rollbackParamBo.setMergeTaskIds(mergeTaskIds);
            } else {
                rollbackParamBo.setMergeTask(false);
                rollbackParamBo.setRuTaskId(mergeTaskIds.get(0));
            }
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }

    private void showBatchForm(int total, int success, Map<String, Object> failMap) {
        // When every item succeeded only a toast is shown; otherwise the three required lists and
        // any optional error, must-input and not-evaluated lists are joined for a fixed-size
        // modal.
        if (total == success) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功" , "ActEvalObjMultiPlugin_15" , "opmc-epa-formplugin" ));
        } else {
            // 汇总所有失败信息
            List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
            List<String> returnedList = (List<String>) failMap.get(FAIL_RETURNED_KEY);
            List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
            List<String> failList = Stream.concat(processedList.stream(), returnedList.stream()).collect(Collectors.toList());
            failList.addAll(expiredList);
            if (failMap.get("errorList") != null) {
                List<String> errorList = (List<String>) failMap.get("errorList");
                failList.addAll(errorList);
            }
            if (failMap.get("validateMustList") != null) {
                List<String> validateMustList = (List<String>) failMap.get("validateMustList");
                failList.addAll(validateMustList);
            }
            if (failMap.get("notEvalList") != null) {
                List<String> notEvalList = (List<String>) failMap.get("notEvalList");
                failList.addAll(notEvalList);
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("total", total);
            formShowParameter.setCustomParam("success", success);
            formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_evaloverall_batchmsg");
            formShowParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("460px");
            styleCss.setHeight("294px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 初始化批量按钮
     */
    private void initBatchPersonCart() {
        // 设置页面批量操作区域默认隐藏
        if (HRStringUtils.isEmpty(getView().getParentView().getPageCache().get("is_batch"))) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            getView().setVisible(Boolean.TRUE, new String[]{BTN_BATCH});
            getView().updateView("personcartentity");
            this.setBatch("0");
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            getView().setVisible(Boolean.FALSE, new String[]{BTN_BATCH});
            this.setBatch("1");
            getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
        }
        String isHideBtnBatch = this.getPageCache().get("isHideBtnBatch");
        // With no submittable task listed, the batch controls are hidden even when the parent flag
        // still says batch.
        if (HRStringUtils.equals(isHideBtnBatch, "true")) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_BATCH, BTN_CANCEL, BATCH_AP});
            this.setBatch("0");
        }
    }

    /**
     * 关闭过滤器面板
     */
    private void closeFilterView(String customcontrolKey) {
        CustomControl customcontrol = this.getView().getControl(customcontrolKey);
        // The payload carries the current time, so repeated close or open calls never send
        // identical data to the control.
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        //此处监听插件传递
        if (HRStringUtils.equals(customEventArgs.getKey(), CUSTOMCONTROLAP)) {
            // The control's event argument "false" opens this panel and closes the other one; any
            // other value closes this panel. Opening the filter panel also reloads its data.
            if (HRStringUtils.equals(customEventArgs.getEventArgs(), "false")) {
                this.openFilterView(CUSTOMCONTROLAP);
                this.closeFilterView(ORDERCONTROLAP);
                //需要重新加载一下当前筛选页面方式
                this.reloadFilterView();
            } else {
                this.closeFilterView(CUSTOMCONTROLAP);
            }
        } else if (HRStringUtils.equals(customEventArgs.getKey(), ORDERCONTROLAP)) {
            if (HRStringUtils.equals(customEventArgs.getEventArgs(), "false")) {
                this.openFilterView(ORDERCONTROLAP);
                this.closeFilterView(CUSTOMCONTROLAP);
            } else {
                this.closeFilterView(ORDERCONTROLAP);
            }
        }
    }

    /**
     * 重新加载过滤器数据
     */
    private void reloadFilterView() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        // The filter subform runs its loaddata operation, and the action is sent so the client
        // shows the result.
        filterView.invokeOperation("loaddata");
        getView().sendFormAction(filterView);
    }

    //开启过滤器面板
    private void openFilterView(String customcontrolKey) {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = this.getView().getControl(customcontrolKey);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * 操作执行后处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Paging of the card grid is turned off before any operation result is handled.
        this.canCelSplitPage();
        String key = args.getOperateKey();
        // Entering batch mode shows the checkboxes and batch area, sets the parent flag and hides
        // the child's own submit area; cance reverses each step and clears the checkboxes.
        if (BATCH.equals(key)) {
            getView().setVisible(Boolean.TRUE, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            getView().setVisible(Boolean.FALSE, new String[]{BTN_BATCH});
            this.setBatch("1");
            getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
            this.isHideChildrenSubmit();

        } else if (CANCE.equals(key)) {
            //让复选框为false
            this.selectAllFalse();
            getView().setVisible(Boolean.FALSE, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            getView().setVisible(Boolean.TRUE, new String[]{BTN_BATCH});
            getView().updateView("personcartentity");
            this.setBatch("0");
            getView().getParentView().getPageCache().put("is_batch", "");
            this.isHideChildrenSubmit();
        } else if (REFRESH_ENTRY.equals(key)) {
            this.refreshBatchPersonCart();
        } else if (REFRESH.equals(key)) {
            this.refreshBatchPersonCart();

        }
    }

    private void canCelSplitPage() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("personcartentity");
        entryGrid.setSplitPage(false);
    }

    private void isHideChildrenSubmit() {
        String pageId = getPageCache().get(CHILDREN_PAGE);
        String isBatch = this.getView().getParentView().getPageCache().get("is_batch");
        IFormView view = getView().getView(pageId);
        if (ObjectUtils.isEmpty(view)) {
            return;
        }
        // A non-empty parent is_batch hides the child's button area, and sendFormAction pushes the
        // change to the child page.
        if (HRStringUtils.isNotEmpty(isBatch)) {
            view.setVisible(Boolean.FALSE, BUTTONAP);
        } else {
            view.setVisible(Boolean.TRUE, BUTTONAP);
        }
        getView().sendFormAction(view);
    }


}
