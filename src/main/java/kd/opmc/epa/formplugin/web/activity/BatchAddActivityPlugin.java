/*
 * Turns execute schemes chosen for one year into assessment activities through a batch form.
 * Picking execute schemes in the multi-select field, or through the single F7, fills the
 * "entryentity" grid with one row per execute scheme, with a name and period dates taken from the
 * scheme's cycle settings. The add operation opens the F7, filtered to execute schemes that are
 * valid for the year and not yet in the grid. The save operation locks every grid row's execute
 * scheme, reruns checkEvalActivity, builds and saves the activities, sets a page-cache flag and
 * closes the view. beforeClosed reads that flag and passes a success marker back to the parent
 * page.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

/**
 * Registered as the F7 listener of three controls in registerListener; beforeF7Select tells them
 * apart by control key.
 */
public class BatchAddActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Used to log the IOException from the mutex block and the ParseException from building period
     * dates.
     */
    private static Log LOGGER = LogFactory.getLog(BatchAddActivityPlugin.class);

    /**
     * Shared service for activity queries, batch numbers, tips and saving.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APP = AssessActivityApplicationService.getInstance();

    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    private static final AssessSchemeApplicationService SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();

    /**
     * Property key of the year field, used both on this form's model and on each generated
     * activity.
     */
    private static final String YEAR = "year";

    /**
     * 执行考核计划
     */
    private static final String MUL_EXECUTE_SCHEME = "mulexecutescheme";

    /**
     * 新增活动
     */
    private static final String ADD_ACTIVITY = "addactivity";
    /**
     * 保存活动
     */
    private static final String SAVE_ACTIVITY = "saveactivity";

    /**
     * 执行考核计划f7字段
     */
    private static final String EXECUTE_SCHEME_F7 = "executeschemef7";
    /**
     * 范围参数
     */
    private static final String F7_ASSESS_SCOPE = "fbasedataid.assessscope";

    /**
     * Key for the page-cache flag written after a successful save, and also the key of the entry
     * in the map returned to the parent view.
     */
    private static final String GEN_ACTIVITY_SUCCESS = "genActivitySuccess";

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The EXECUTE_SCHEME_F7 control has no branch in beforeF7Select; its list filter is set
        // directly with setQFilter in afterDoOperation before it is clicked.
        super.registerListener(e);
        // 批量添加执行计划字段
        BasedataEdit timeTag = this.getControl(MUL_EXECUTE_SCHEME);
        timeTag.addBeforeF7SelectListener(this);
        // 执行考核计划字段
        MulBasedataEdit executeSchemeF7 = this.getControl(EXECUTE_SCHEME_F7);
        executeSchemeF7.addBeforeF7SelectListener(this);
        // 考核方案字段
        BasedataEdit scheme = this.getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
    }

    /**
     * 批量添加按钮校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only ADD_ACTIVITY is validated here; the save path does its own checks in
        // checkEvalActivity while the locks are held.
        super.beforeDoOperation(args);
        // 获取按钮
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, ADD_ACTIVITY)) {
            // 获取年份
            Object year = this.getModel().getValue(YEAR);
            // 获取执行计划
            Object mulExecuteScheme = this.getModel().getValue(MUL_EXECUTE_SCHEME);
            // 如果年份为空
            if (ObjectUtils.isEmpty(year)) {
                // The two checks are independent, so with both fields empty the user sees both
                // notifications, and either one cancels the operation.
                this.getView().showErrorNotification(ResManager.loadKDString("年份未填写","BatchAddActivityPlugin_0","opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 如果执行计划为空
            if (ObjectUtils.isEmpty(mulExecuteScheme)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写考核执行计划。","BatchAddActivityPlugin_1","opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 生成考核活动前置校验
     */
    private boolean checkEvalActivity() {
        // 获取考核执行计划
        DynamicObjectCollection executeSchemeColl = this.getModel().getEntryEntity("entryentity");
        // An empty grid stops generation with a "no data" message before any query runs.
        if (ObjectUtils.isEmpty(executeSchemeColl)) {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无可生成的数据。","BatchAddActivityPlugin_2","opmc-epa-formplugin", new Object[0]));
            return false;
        }
        // One scheme id per grid row, read through the row's execute scheme, so rows sharing a
        // scheme repeat the id in the list.
        List<Long> schemeIdList = executeSchemeColl.stream().map(executeScheme -> executeScheme.getLong("executescheme.scheme.id")).collect(Collectors.toList());
        DynamicObject[] schemeDynObjArr = ASSESS_SCHEME_APPLICATION_SERVICE.getSchemeArrBySchemeIdList(schemeIdList);
        // Schemes whose schstatus is "20" are collected by name and reported with the
        // terminated-scheme message; any such scheme blocks the whole batch.
        List<String> schemeStoppedNameList = Arrays.stream(schemeDynObjArr).filter(schemeDynObj -> HRStringUtils.equals(schemeDynObj.getString("schstatus"), "20")).map(schemeDynObj -> schemeDynObj.getString("name")).collect(Collectors.toList());
        if (!schemeStoppedNameList.isEmpty()) {
            String schemeStoppedName = String.join(",", schemeStoppedNameList);
            String errorMsg = String.format(ResManager.loadKDString("%s考核计划已终止，不可生成考核活动", "BatchAddActivityPlugin_3", "opmc-epa-formplugin", new Object[0]), schemeStoppedName);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // 1. 校验当前考核年份下，所选考核执行计划是否已生成考核活动
        // 获取所选年份
        Date year = this.getModel().getDataEntity().getDate(YEAR);
        // Existing activities are queried for all grid execute schemes at once, restricted to the
        // form's year.
        List<Long> executeSchemeIdList = executeSchemeColl.stream().map(executeScheme -> executeScheme.getLong("executescheme.id")).collect(Collectors.toList());
        DynamicObject[] activityDynObjArr = ASSESS_ACTIVITY_APP.queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
        // 已存在考核活动的执行计划id与考核活动映射
        Map<Long, DynamicObject> executeSchemeActivityMap = Arrays.stream(activityDynObjArr).collect(Collectors.toMap(activityDynObj -> activityDynObj.getLong("executescheme.id"), activityDynObj -> activityDynObj));
        // Names are gathered in grid order, so the message lists the execute schemes in the order
        // the user sees them.
        List<String> existActivityExecuteSchemeList = new ArrayList<>(executeSchemeActivityMap.size());
        for (DynamicObject col : executeSchemeColl) {
            // 执行计划Id
            long executeId = col.getLong("executescheme.id");
            // 映射为null，则没有已生成的考核活动
            DynamicObject activityDynObj = executeSchemeActivityMap.get(executeId);
            if (activityDynObj != null) {
                // 存在
                existActivityExecuteSchemeList.add(col.getString("executescheme.name"));
            }
        }

        // The names are joined with the Chinese enumeration mark rather than a comma; for two
        // names A and B the message starts "A、B".
        if (!existActivityExecuteSchemeList.isEmpty()) {
            // 中文连接符号
            final String zhConnectorSymbol = "、";
            String joinStr = String.join(zhConnectorSymbol, existActivityExecuteSchemeList);
            String errorMsg = String.format(ResManager.loadKDString("%s-已生成考核活动。", "BatchAddActivityPlugin_4", "opmc-epa-formplugin", new Object[0]), joinStr);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // Reached only when the grid is non-empty, no scheme has status "20" and no row's execute
        // scheme already has an activity for the year.
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        // Without a scheme the multi-select field stays disabled; setMulExecuteSchemeEnable
        // enables it once a scheme or year is set from empty.
        if(this.getModel().getValue("scheme") ==null)
		{
		this.getView().setEnable(Boolean.FALSE, MUL_EXECUTE_SCHEME);
		}
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing runs after a failed or cancelled operation, so a beforeDoOperation cancellation
        // never opens the F7 or saves.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 执行考核计划Dy单据体
        DynamicObjectCollection executeSchemeDynObjColl = this.getModel().getEntryEntity("entryentity");
        // 年份值
        Date year = this.getModel().getDataEntity().getDate(YEAR);
        // 添加活动按钮处理
        if (HRStringUtils.equals(operateKey, ADD_ACTIVITY)) {
            // Execute schemes already in the grid are excluded so the F7 cannot offer a duplicate
            // row.
            List<Long> currExecuteSchemeIds = executeSchemeDynObjColl.stream().map(currActivity -> currActivity.getLong("executescheme.id")).collect(Collectors.toList());
            // The year date is reduced to its year number and passed as text, for example a date
            // in 2024 becomes "2024".
            int yearInt = HRDateTimeUtils.getYear(year);
            // 根据年份过滤执行计划
            DynamicObjectCollection executeSchemeByYearColl = ASSESS_ACTIVITY_APP.queryExecuteSchemeByPeriod(String.valueOf(yearInt));
            MulBasedataEdit executeSchemeF7 = this.getControl(EXECUTE_SCHEME_F7);
            QFilter filter = new QFilter("id", "not in", currExecuteSchemeIds);
            List<Long> executedSchemeIdList = executeSchemeByYearColl.stream().map(dynObj -> dynObj.getLong("executescheme.id")).collect(Collectors.toList());
            // The execute schemes found for the period are reloaded to read their scheme's start
            // and end years.
            DynamicObject[] executeSchemeArr = ASSESS_ACTIVITY_APP.queryAssessSchemeArr(executedSchemeIdList);
            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                // Execute schemes without a scheme are skipped and so never enter the allowed id
                // set.
                if(executeSchemeDynObj.getDynamicObject("scheme")==null)
				{
				continue;
				}
                Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                // Both bounds are inclusive and a null bound is open; with year 2024-01-01,
                // startyear 2023-01-01 and no endyear the execute scheme is kept.
                if ((startYear == null || year.compareTo(startYear) >= 0) && (endYear == null || year.compareTo(endYear) <= 0)){
                    executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                }
            }
            // 执行计划f7排除已添加的计划并按有效时间区间过滤
            filter.and("id", "in", executeSchemeIdSet);
            executeSchemeF7.setQFilter(filter);
            executeSchemeF7.click();
        } else if (HRStringUtils.equals(operateKey, SAVE_ACTIVITY)) {
            // 保存活动按钮处理
            this.batchMutexCheckAndGenActivity();
        }
    }

    /**
     * 批量生成考核活动进行互斥性校验
     */
    private void batchMutexCheckAndGenActivity() {
        // 执行考核计划Dy单据体
        DynamicObjectCollection executeSchemeDynObjColl = this.getModel().getEntryEntity("entryentity");
        // 将执行考核计划单据体，转换为Map，key:id value:dy
        Map<String, DynamicObject> idExecuteSchemeMap = executeSchemeDynObjColl.stream().collect(Collectors.toMap(executeSchemeDynObj->executeSchemeDynObj.getString("executescheme.id"),executeSchemeDynObj->executeSchemeDynObj));
        // The DataMutex is created in try-with-resources so it is closed on every exit from the
        // block, including the early return after a lock failure.
        try(DataMutex dataMutex = DataMutex.create()){
            // 互斥信息
            List<Map<String, Object>> mutexLockInfoList = new ArrayList<>(executeSchemeDynObjColl.size());
            // 互斥Map
            Map<String, Map<String,Object>> executeSchemeIdMuteInfoMap = new HashMap<>(executeSchemeDynObjColl.size());
            // One lock descriptor is built per grid row, keyed by the execute scheme id, on entity
            // "epa_executescheme" with operation "modify" and strict mode.
            for(DynamicObject executeSchemeDynObj : executeSchemeDynObjColl){
                // 互斥Map，用于生成考核活动互斥校验
                Map<String,Object> mutexInfoMap = new HashMap<>(16);
                mutexInfoMap.put("dataObjId", executeSchemeDynObj.getString("executescheme.id"));
                // 实体标识
                mutexInfoMap.put("entityKey","epa_executescheme");
                // 操作标识
                mutexInfoMap.put("operationKey","modify");
                // 是否严格互斥
                mutexInfoMap.put("isStrict",true);
                // 调用来源
                mutexInfoMap.put("callSource","default");
                // The row's "name" column, the generated activity name, is passed as the data
                // number shown for the lock.
                mutexInfoMap.put("dataObjNumber",executeSchemeDynObj.getString("name"));
                // 将互斥Map添加到互斥数据的集合
                mutexLockInfoList.add(mutexInfoMap);
                // The same descriptor is kept by id so that only the locks actually acquired can
                // be released when another lock fails.
                executeSchemeIdMuteInfoMap.put(executeSchemeDynObj.getString("executescheme.id"), mutexInfoMap);
            }
            // 获取锁失败集合
            List<String> lockFailedList = new ArrayList<>();
            // 待释放集合，仅能释放获取锁的对象
            List<Map<String,Object>> releaseLockList = new ArrayList<>();
            // 批量需要锁
            Map<String, Boolean> batchRequireMap = dataMutex.batchrequire(mutexLockInfoList);
            // The code treats each key of the result as an execute scheme id and uses it to look
            // up both the grid row and the descriptor.
            for(Map.Entry<String, Boolean> entry : batchRequireMap.entrySet()){
                // 是否加锁成功
                Boolean locked = entry.getValue();
                // 执行计划id
                String executeSchemeId = entry.getKey();
                // Only an explicit false counts as a failure; a null value is treated like success
                // and the descriptor goes to the release list.
                if(locked != null && !locked){
                    // 根据执行计划的id获取dy对象
                    DynamicObject executeSchemeDynObj = idExecuteSchemeMap.get(executeSchemeId);
                    // 将执行计划名称添加到锁失败集合中
                    lockFailedList.add(executeSchemeDynObj.getString("executescheme.name"));
                }else{
                    // 将互斥map数据放入待释放集合，用于后续操作完成后释放对应的互斥锁
                    releaseLockList.add(executeSchemeIdMuteInfoMap.get(executeSchemeId));
                }
            }
            // 执行计划中有正在生成考核活动的数据，加锁失败不能进行操作，此时直接返回
            if(!lockFailedList.isEmpty()){
                // 提示加锁失败的执行计划，并释放已获取的锁
                String lockMsg = String.format(ResManager.loadKDString("%s考核执行计划正在生成，请稍后重试。","BatchAddActivityPlugin_5","opmc-epa-formplugin",new Object[0]),String.join(",",lockFailedList));
                // If any execute scheme is locked elsewhere, the whole batch stops: the names are
                // reported, the locks already taken are released and nothing is generated.
                this.getView().showErrorNotification(lockMsg);
                if(!releaseLockList.isEmpty()){
                    dataMutex.batchRelease(releaseLockList);
                }
                return;
            }

            // 年份值
            Date year = this.getModel().getDataEntity().getDate(YEAR);

            // The existence checks run only after every lock is held, so they see the state while
            // this form owns the execute schemes.
            if(this.checkEvalActivity()){
                // 生成考核活动并保存
                this.genAssessActivityAndSave(executeSchemeDynObjColl,year);
                // 生成考核活动成功，进行标识缓存处理
                this.getView().getPageCache().put(GEN_ACTIVITY_SUCCESS,Boolean.TRUE.toString());
                // 执行保存成功直接关闭弹窗，如果点击X，则不进行刷新活动页面
                this.getView().close();
            }
            // 释放所有互斥锁
            dataMutex.batchRelease(mutexLockInfoList);
        }catch (IOException exception){
            // 打印日志
            BatchAddActivityPlugin.LOGGER.error(exception);
            // 提示错误信息
            String errorMsg = ResManager.loadKDString("生成考核活动失败，请联系管理员。","BatchAddActivityPlugin_6","opmc-epa-formplugin",new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        }

    }

    /**
     * 窗口关闭，让考核活动清单更新数据
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The flag exists only after a successful save in batchMutexCheckAndGenActivity; closing
        // with the X button leaves it unset and returns nothing.
        String genActivitySuccess = this.getView().getPageCache().get(GEN_ACTIVITY_SUCCESS);
        if(Boolean.TRUE.toString().equals(genActivitySuccess)){
            Map<String,String> showSuccessTipsMap = new HashMap<>(2);
            // 生成考核活动成功
            showSuccessTipsMap.put(GEN_ACTIVITY_SUCCESS,Boolean.TRUE.toString());
            // The parent receives a map holding the single entry genActivitySuccess with the value
            // "true".
            this.getView().returnDataToParent(showSuccessTipsMap);
        }
    }

    /**
     * 生成考核活动并保存
     * @param executeSchemeDynObjColl 考核执行计划单据体
     * @param year 年份
     */
    private void genAssessActivityAndSave(DynamicObjectCollection executeSchemeDynObjColl,Date year) {
        // 年份之间转换
        int yearInt = HRDateTimeUtils.getYear(year);
        // One batch number is fetched per grid row, and row i later takes batchNumber[i] as its
        // activity number.
        String[] batchNumber = ASSESS_ACTIVITY_APP.getBatchNumber(executeSchemeDynObjColl.size());
        // 获取当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 需要保存的考核活动集合
        DynamicObject[] needSaveActivityDynObjArr = new DynamicObject[executeSchemeDynObjColl.size()];
        // 周期期号id
        Map<Long, DynamicObject> timeTagIdDynObjMap = getTimeTagIdDynObjMap(executeSchemeDynObjColl);
        // 流程Id
        Map<Long, DynamicObject> workFlowIdDynObjMap = getWorkFlowDynObjMap(executeSchemeDynObjColl);
        // 考核组Id
        Map<Long, List<DynamicObject>> assessGroupIdMap = getAssessGroupIdDynObjMap(executeSchemeDynObjColl);
        // 考核执行计划id与流程权限设置id映射
        Map<Long, Long> passNodeMap = getPassNodeSettingValue(executeSchemeDynObjColl);
        // Every row's timetag and workflow must be present in the maps loaded above.
        // A missing timetag or workflow gives null, and a missing scope gives no assess groups.
        for (int i = 0; i < executeSchemeDynObjColl.size(); i++) {
            // 考核执行计划Dy
            DynamicObject executeSchemeDynObj = executeSchemeDynObjColl.get(i);
            // 根据考核执行计划设置考核活动属性
            DynamicObject emptyAssessActivityDynObj = setEmptyAssessActivityByExecuteScheme(year, yearInt, batchNumber[i], currUserId, timeTagIdDynObjMap, executeSchemeDynObj);
            // 流程安排单据体
            setTimePlanEntry(workFlowIdDynObjMap, executeSchemeDynObj, emptyAssessActivityDynObj);
            // 考核组单据体
            setAssessGroupEntry( assessGroupIdMap, executeSchemeDynObj, emptyAssessActivityDynObj);
            // 设置考核活动的流程权限设置
            emptyAssessActivityDynObj.set("processpermsetting",passNodeMap.get(executeSchemeDynObj.getLong("executescheme.id")));
            // 活动集合中写入本条数据
            needSaveActivityDynObjArr[i] =  emptyAssessActivityDynObj;
        }
        // 设置考核活动权限并复制流程
        ActivityPermissionUtils.setActivityAndCopyFlow(needSaveActivityDynObjArr);
        // 将需要保存的考核活动集合保存到考核实体中
        ASSESS_ACTIVITY_APP.saveActivity(needSaveActivityDynObjArr);
    }

    /**
     * Fills a new empty activity from one grid row: year, execute scheme, scheme, period text and
     * name, number, status values, creator, period dates, the two organizations and, when the
     * form's scheme calls for it, an indicator rule snapshot.
     */
    private DynamicObject setEmptyAssessActivityByExecuteScheme(Date year, int yearInt, String number, long currUserId
            , Map<Long, DynamicObject> timeTagIdDynObjMap, DynamicObject executeSchemeDynObj) {
        // 获取空的考核活动
        DynamicObject emptyAssessActivityDynObj = ASSESS_ACTIVITY_APP.genEmptyAssessActivityDynObj();
        // 设置年份
        emptyAssessActivityDynObj.set(YEAR, year);
        // 执行考核计划
        emptyAssessActivityDynObj.set("executescheme", executeSchemeDynObj.get("executescheme"));
        // 考核计划
        emptyAssessActivityDynObj.set("scheme", executeSchemeDynObj.getLong("executescheme.scheme.id"));
        // The timetag comes from the map preloaded for the whole batch rather than from a query
        // per row.
        long timeTagId = executeSchemeDynObj.getLong("executescheme.timetag.id");
        DynamicObject timeTag = timeTagIdDynObjMap.get(timeTagId);
        // 设置期间
        String period = yearInt + timeTag.getString("name");
        // 设置期间名称
        String periodName = this.getPeriodName(timeTag, yearInt);
        // 设置期间
        emptyAssessActivityDynObj.set("period",period);
        // The period is the year followed by the timetag name, for example 2024 and a timetag
        // named X give "2024X"; periodname is built separately by getPeriodName.
        emptyAssessActivityDynObj.set("periodname", periodName);
        // 设置名称
        emptyAssessActivityDynObj.set("name", executeSchemeDynObj.get("name"));
        // 设置编码
        emptyAssessActivityDynObj.set("number", number);
        // 考核活动状态
        emptyAssessActivityDynObj.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
        // 设置状态
        emptyAssessActivityDynObj.set("status", "C");
        // 设置启用状态
        emptyAssessActivityDynObj.set("enable", "1");
        // 设置创建人
        emptyAssessActivityDynObj.set("creator", currUserId);

        // The period dates are the ones computed into the grid row by setTableValueSetter,
        // possibly null when no period setting matched.
        emptyAssessActivityDynObj.set("periodstartdate",executeSchemeDynObj.get("daterangefield_startdate"));
        emptyAssessActivityDynObj.set("periodenddate",executeSchemeDynObj.get("daterangefield_enddate"));
        // 管理组织
        emptyAssessActivityDynObj.set("adminorg", executeSchemeDynObj.getDynamicObject("executescheme").get("adminorg"));
        // Both the admin org and the org are taken from the row's execute scheme, not from the
        // form.
        emptyAssessActivityDynObj.set("org", executeSchemeDynObj.getDynamicObject("executescheme").get("org"));
        // Stays null unless the snapshot branch below runs, in which case it holds the newly saved
        // rule.
        DynamicObject rule = null;
        //方案设置了指标规则且需要指标生成方式，执行计划的周期与方案指定周期相同时，建立指标规则快照实体
        if(getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule")!=null&&getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isneedmpgenway"))
		{
		DynamicObject scheme = getModel().getDataEntity().getDynamicObject("scheme");
		if(scheme.getDynamicObject("mpsoptimetag")!=null)
		{
		DynamicObject excutescheme = executeSchemeDynObj.getDynamicObject("executescheme");
		// Only rows whose execute scheme timetag id equals the scheme's mpsoptimetag id get the
		// rule and generation settings.
		boolean showMpruleFlex =  excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
		if(showMpruleFlex)
		{
		MpRuleSetVO mpRuleSetVO = getMpRuleSetVO();
		// A separate rule snapshot is saved for each matching row, so each activity points to its
		// own copy of the scheme's rule.
		rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,0L);
		emptyAssessActivityDynObj.set("mprule",rule);
		// The four generation settings are copied from the form's scheme together with the
		// snapshot.
		emptyAssessActivityDynObj.set("isneedmpgenway",getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isneedmpgenway"));
		emptyAssessActivityDynObj.set("isgenextmpsop",getModel().getDataEntity().getDynamicObject("scheme").get("isgenextmpsop"));
		emptyAssessActivityDynObj.set("mpsopcategory",getModel().getDataEntity().getDynamicObject("scheme").get("mpsopcategory"));
		emptyAssessActivityDynObj.set("mpgenway",getModel().getDataEntity().getDynamicObject("scheme").get("mpgenway"));
		}
		}
		}
        return emptyAssessActivityDynObj;
    }
    
	/**
	 * Builds a rule value object from the form scheme's indicator rule: the empty entry list is
	 * attached first, then filled by MpRuleUtils along with the object.
	 */
	private MpRuleSetVO getMpRuleSetVO() {
		MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
		List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
		mpRuleSetVO.setEntryentities(entryentities);
		Long mpRuleId = getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
		DynamicObject mpRule = MP_RULE_ENTITY_SERVICE.queryOne(mpRuleId);
		MpRuleUtils.buildVoByMpRule(mpRule, mpRuleSetVO, entryentities);
		return mpRuleSetVO;
	}

	/**
     * 获取考核执行计划对应的流程权限设置id
     * @param executeSchemeDynObjColl
     * @return
     */
    private Map<Long, Long> getPassNodeSettingValue(DynamicObjectCollection executeSchemeDynObjColl) {
        // 执行考核计划
        List<Long> excuteSchemeIds = executeSchemeDynObjColl.stream().map(executeSchemeDynObj->executeSchemeDynObj.getLong("executescheme.id")).collect(Collectors.toList());
        // 查询条件
        QFilter filter = new QFilter("iscurrentversion","=","0");
        // Only settings with iscurrentversion "0" that belong to one of the grid's execute schemes
        // are loaded.
        filter.and(new QFilter("excutescheme","in",excuteSchemeIds));
        // Ordering by createtime descending matters for the merge below.
        DynamicObject[] datas  = BusinessDataServiceHelper.load("epa_processpermsetting",
                "id,excutescheme.id",
                new QFilter[] {filter},"createtime desc");
        if(datas.length>0)
        {
            // On duplicate execute scheme ids the first value is kept, so with the descending
            // order the newest setting wins; two settings for one execute scheme created at t1 and
            // t2, t1 earlier, map to t2's id.
            return Arrays.stream(datas).collect(Collectors.toMap(permSetting -> permSetting.getLong("excutescheme.id"),permSetting->permSetting.getLong("id"),(key1, key2) -> key1,HashMap::new));
        }
        // With no settings the map is empty, and genAssessActivityAndSave then writes null into
        // processpermsetting.
        return new HashMap<>();
    }

    /**
     * 设置考核组
     * @param assessGroupIdMap        考核组映射
     * @param executeSchemeDynObj     执行考核方案
     * @param emptyAssessActivityDynObj 空的考核活动Dy
     */
    private void setAssessGroupEntry( Map<Long, List<DynamicObject>> assessGroupIdMap, DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        // 获取考核组单据体
        DynamicObjectCollection assessGroupEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("assgroupentry");
        // 查询执行考核方案对应的考核组
        long assessScopeId = executeSchemeDynObj.getLong("executescheme.assessscope.id");
        // An assessment scope with no groups yields an empty list, so the activity gets no group
        // rows.
        List<DynamicObject> assessGroupList = assessGroupIdMap.getOrDefault(assessScopeId, new ArrayList<>());
        for (int j = 0; j < assessGroupList.size(); j++) {
            DynamicObject assessGroup = assessGroupList.get(j);
            DynamicObject newAssessGroup = assessGroupEntry.addNew();
            newAssessGroup.set("assgroup", assessGroup.getLong("id"));
            // Seq follows the order of the groups returned for the scope, starting at 0.
            newAssessGroup.set("seq", j);
        }
    }

    /**
     * 流程安排的节点
     * @param workFlowIdDynObjMap       流程映射
     * @param executeSchemeDynObj       执行考核计划Dy
     * @param emptyAssessActivityDynObj 空的考核活动
     */
    private void setTimePlanEntry( Map<Long, DynamicObject> workFlowIdDynObjMap, DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        // The workflow comes from the batch map loaded by getWorkFlowDynObjMap.
        long workFlowId = executeSchemeDynObj.getLong("executescheme.perfworkflow.id");
        DynamicObject workFlowDynObj = workFlowIdDynObjMap.get(workFlowId);
        DynamicObjectCollection nodeSettingColl = workFlowDynObj.getDynamicObjectCollection("entryentity");
        // 活动的流程安排单据体
        DynamicObjectCollection timePlanEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("timeplanentry");
        for (int j = 0; j < nodeSettingColl.size(); j++) {
            // 流程单据体
            DynamicObject nodeSetting = nodeSettingColl.get(j);
            // Only nodes flagged isshow become plan rows.
            if (nodeSetting.getBoolean("isshow")) {
                DynamicObject timePlan = timePlanEntry.addNew();
                timePlan.set("activity", nodeSetting.getLong("node.id"));
                // Seq keeps the node's index in the workflow rather than a new count, so hidden
                // nodes leave gaps: nodes 0, 1 and 2 with node 1 hidden give seqs 0 and 2.
                timePlan.set("seq", j);
            }
        }
    }

    /**
     * 获取流程安排的信息
     * @param executeSchemeDynObjColl 考核执行计划的集合
     * @return
     */
    private Map<Long, DynamicObject> getWorkFlowDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        // 执行考核计划对应的流程集合
        List<Long> workFlowIdList = executeSchemeDynObjColl.stream().map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.perfworkflow.id")).collect(Collectors.toList());
        // 查询流程安排的entity
        DynamicObject[] workFlowArr = ASSESS_ACTIVITY_APP.queryWorkFlowArr(workFlowIdList);
        // 将流程实体集合转换为Map<key:流程id value:流程Dy>
        return Arrays.stream(workFlowArr).collect(Collectors.toMap(workFlowDynObj -> workFlowDynObj.getLong("id"), workFlowDynObj -> workFlowDynObj));
    }

    /**
     * Groups the queried assessment groups by their objectscope id, the same id
     * setAssessGroupEntry reads from executescheme.assessscope.
     */
    private Map<Long, List<DynamicObject>> getAssessGroupIdDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        // 执行考核计划的考核范围id集合
        List<Long> executeSchemeAssessGroupIdList = executeSchemeDynObjColl.stream().map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.assessscope.id")).collect(Collectors.toList());
        // 查询考核组实体信息
        DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APP.queryListByScopeIdList(executeSchemeAssessGroupIdList);
        // 将考核组实体按照考核范围进行分组
        return Arrays.stream(assessGroupArr).collect(Collectors.groupingBy(assessGroupDynObj -> assessGroupDynObj.getLong("objectscope.id")));
    }

    /**
     * 获取周期期号信息
     * @param executeSchemeDynObjColl 执行考核计划集合
     * @return
     */
    private Map<Long, DynamicObject> getTimeTagIdDynObjMap(DynamicObjectCollection executeSchemeDynObjColl) {
        // 执行考核计划的周期期号id集合
        List<Long> timeTagIdList = executeSchemeDynObjColl.stream().map(executeSchemeDynObj -> executeSchemeDynObj.getLong("executescheme.timetag.id")).collect(Collectors.toList());
        // 考核执行计划对应设置的期间
        DynamicObject[] timeTagArr = ASSESS_ACTIVITY_APP.queryTimeTagArr(timeTagIdList);
        // 批量获取转换Map
        return Arrays.stream(timeTagArr).collect(Collectors.toMap(timeTagDynObj -> timeTagDynObj.getLong("id"), timeTagDynObj -> timeTagDynObj));
    }

    /**
     * 期间名称
     * @param timeTag 期间期号
     * @param yearInt 年份数值
     * @return
     */
    private String getPeriodName(DynamicObject timeTag, int yearInt) {
        // The cycle type is only read in the final else branch, where its name ends the period
        // name.
        DynamicObject cycleType = timeTag.getDynamicObject("cycletype");
        // 设置周期名称
        String periodName = ResManager.loadKDString("%1$s年","BatchAddActivityPlugin_7","opmc-epa-formplugin", new Object[]{yearInt});
        // The text starts as the year template; the timetag number decides the rest: "101010_S"
        // keeps it as is, "102010_S" and "102020_S" wrap it in the two half-year templates, and
        // any other number appends the timetag name without its first character plus the cycle
        // type name.
        if (!HRStringUtils.equals(timeTag.getString("number"),"101010_S")) {
            // 如果不是全年
            if (HRStringUtils.equals(timeTag.getString("number"),"102010_S")) {
                // 上半年
                periodName = ResManager.loadKDString("%1$s上半年","BatchAddActivityPlugin_8","opmc-epa-formplugin", new Object[]{periodName});
            } else if (HRStringUtils.equals(timeTag.getString("number"),"102020_S")) {
                // 下半年
                periodName = ResManager.loadKDString("%1$s下半年","BatchAddActivityPlugin_9","opmc-epa-formplugin", new Object[]{periodName});
            } else {
                // 第X季度，第X月
                periodName = periodName + timeTag.getString("name").substring(1) + cycleType.getString("name");
            }
        }
        // For yearInt 2024 and timetag number "101010_S" the result is the year template filled
        // with 2024.
        return periodName;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field: single F7, multi-select, year or scheme.
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, EXECUTE_SCHEME_F7)) {
            DynamicObjectCollection executeSchemes = (DynamicObjectCollection)this.getModel().getValue(EXECUTE_SCHEME_F7);
            // Resetting the F7 to null below fires this handler again with an empty value, which
            // returns here.
            if (ObjectUtils.isEmpty(executeSchemes)) {
                return;
            }
            // F7 picks are appended to the grid without clearing it; the field is then emptied so
            // that the same picks can be made again.
            this.addActivityEntry(executeSchemes);
            this.getModel().setValue(EXECUTE_SCHEME_F7, null);
        } else if(HRStringUtils.equals(name,MUL_EXECUTE_SCHEME)){
            // 批量添加考核执行计划改动事件
            this.initActivity();
        } else if (HRStringUtils.equals(name, YEAR)){
            // 年份改动
            this.getModel().setValue(MUL_EXECUTE_SCHEME,null);
            // 清空Entry
            this.clearActivityEntry();
            // The year's change set decides whether the multi-select is enabled, disabled or
            // cleared.
            setMulExecuteSchemeEnable(e);
        }else if (HRStringUtils.equals(name, "scheme")) {
            //方案
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read, as the field is a single value.
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            if (oldValue == null){
                // A scheme set from empty only enables "executescheme"; a change away from a
                // previous value clears the grid and resets the multi-select.
                this.getView().setEnable(Boolean.TRUE,"executescheme");
            } else {
                this.clearActivityEntry();
                setMulExecuteSchemeEnable(e);
            }
            if (newValue == null){
                // Clearing the scheme disables "executescheme" and empties the grid; the grid may
                // be cleared twice in one change, which has no further effect.
                this.getView().setEnable(Boolean.FALSE,"executescheme");

                this.clearActivityEntry();
                setMulExecuteSchemeEnable(e);
            } else if (!newValue.equals(oldValue)){
                this.clearActivityEntry();
                setMulExecuteSchemeEnable(e);
            }
        }
    }

    /**
     * Uses the change set of whichever field fired, year or scheme; from empty the multi-select is
     * enabled, from a previous value it is reset to null, and to empty it is disabled, so a change
     * from scheme A to B only resets the multi-select.
     */
    private void setMulExecuteSchemeEnable(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if (oldValue == null) {
            this.getView().setEnable(Boolean.TRUE, MUL_EXECUTE_SCHEME);
        } else {
            this.getModel().setValue(MUL_EXECUTE_SCHEME, null);
        }
        if (newValue == null) {
            this.getView().setEnable(Boolean.FALSE, MUL_EXECUTE_SCHEME);
        }
    }

    /**
     * Rebuilds the grid only when both year and multi-select have values; otherwise the grid is
     * left as it is.
     */
    private void initActivity() {
        // 获取年份值
        Date year = (Date)this.getModel().getValue(YEAR);
        // 获取批量添加的考核执行计划
        DynamicObjectCollection mulExecuteScheme = this.getModel().getDataEntity().getDynamicObjectCollection(MUL_EXECUTE_SCHEME);
        if (!ObjectUtils.isEmpty(year) && !ObjectUtils.isEmpty(mulExecuteScheme)) {
            this.clearActivityEntry();
            // The multi-select's rows wrap each execute scheme under "fbasedataid", hence mulFlag
            // true.
            this.initActivityEntry(mulExecuteScheme, true);
        }
    }

    /**
     * 清空考核活动单据体
     */
    private void clearActivityEntry() {
        // Removes every grid row; the lock, check and save steps all read this grid.
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * Grid rows are added only if every pick's assessment scope passes checkPermission; otherwise
     * the user is told to refresh and nothing is added.
     */
    private void addActivityEntry(DynamicObjectCollection executeSchemes) {
        if (!this.checkPermission(executeSchemes, F7_ASSESS_SCOPE)) {
            this.getView().showTipNotification( ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","BatchAddActivityPlugin_10","opmc-epa-formplugin", new Object[0]));
            return;
        }
        // Picks are unwrapped from their "fbasedataid" field and sorted by timetag number before
        // being added.
        List<DynamicObject> executeSchemeList = executeSchemes.stream().map((executeScheme) -> executeScheme.getDynamicObject("fbasedataid")).sorted(Comparator.comparing((executeScheme) -> executeScheme.getString("timetag.number"))).collect(Collectors.toList());
        this.initActivityEntry(executeSchemeList, false);
    }

    private void initActivityEntry(List<DynamicObject> executeSchemeList, boolean mulFlag) {
        // The year is read from the model, so callers need the year field set.
        int year = HRDateTimeUtils.getYear((Date)this.getModel().getValue(YEAR));
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between beginInit and endInit, then the grid is redrawn
        // with updateView.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // The four fields are declared in the order that setTableValueSetter fills each row's
        // value array.
        vs.addField("executescheme", new Object[0]);
        vs.addField("name", new Object[0]);
        vs.addField("daterangefield_startdate", new Object[0]);
        vs.addField("daterangefield_enddate", new Object[0]);
        // Property paths differ by source: multi-select items are wrapped under "fbasedataid", F7
        // picks are the execute schemes themselves.
        String schemeProperty = mulFlag ? "fbasedataid.scheme.id" : "scheme.id";
        List<Long> schemeIdList = executeSchemeList.stream().map((executeSchemeDynObj) -> executeSchemeDynObj.getLong(schemeProperty)).collect(Collectors.toList());
        // Cycle settings for all schemes are loaded once and looked up per row.
        Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = this.getCycleSchemeDynObjMap(schemeIdList);
        this.setTableValueSetter(executeSchemeList, mulFlag, year, vs, schemeProperty, schemeIdCycleSchemeMap);
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Adds one row per execute scheme, with id, generated name and period start and end dates
     * taken from the cycle setting whose periodflag equals the timetag name.
     */
    private void setTableValueSetter(List<DynamicObject> executeSchemeList, boolean mulFlag, int year, TableValueSetter vs, String schemeProperty, Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap) {
        String timeTagProperty = mulFlag ? "fbasedataid.timetag.name" : "timetag.name";
        String assessGroupProperty = mulFlag ? "fbasedataid.assessscope.name" : "assessscope.name";
        String idProperty = mulFlag ? "fbasedataid.id" : "id";

        for (DynamicObject executeSchemeDy : executeSchemeList) {
            long schemeId = executeSchemeDy.getLong(schemeProperty);
            String timeTagName = executeSchemeDy.getString(timeTagProperty);
            // getCycleSchemeDynObjMap puts an entry, possibly empty, for every scheme it loads.
            Map<String, DynamicObject> periodFlagPeriodConfMap = schemeIdCycleSchemeMap.get(schemeId);
            Date periodStartDate = null;
            Date periodEndDate = null;
            // A missing period setting leaves both dates null for that row.
            DynamicObject periodConfDynObj = periodFlagPeriodConfMap.get(timeTagName);
            if (periodConfDynObj != null) {
                String periodStart = periodConfDynObj.getString("periodstart");
                String periodEnd = periodConfDynObj.getString("periodend");

                try {
                    // The year is prefixed to the stored month-day text before parsing.
                    periodStartDate = HRDateTimeUtils.parseDate(year + "-" + periodStart);
                    // 起始月日大于结束月日时，结束日期落在下一年
                    if (periodStart.compareTo(periodEnd) > 0) {
                        periodEndDate = HRDateTimeUtils.parseDate(year + 1 + "-" + periodEnd);
                    } else {
                        periodEndDate = HRDateTimeUtils.parseDate(year + "-" + periodEnd);
                    }
                } catch (ParseException e) {
                    LOGGER.error(e);
                }
            }

            // The name fills the template with year, timetag name and assessment scope name, in
            // that order.
            String activityName = String.format(ResManager.loadKDString("%1$s%2$s%3$s考核活动", "BatchAddActivityPlugin_11", "opmc-epa-formplugin", new Object[0]), String.valueOf(year), executeSchemeDy.getString(timeTagProperty), executeSchemeDy.getString(assessGroupProperty));
            // The value order matches the field order declared in initActivityEntry.
            vs.addRow(new Object[]{executeSchemeDy.get(idProperty), activityName, periodStartDate, periodEndDate});
        }

    }

    /**
     * Maps each scheme id to its period settings keyed by periodflag.
     */
    private Map<Long, Map<String, DynamicObject>> getCycleSchemeDynObjMap(List<Long> schemeIdList) {
        DynamicObject[] schemeDynObjArr = ASSESS_SCHEME_APPLICATION_SERVICE.getSchemeArrBySchemeIdList(schemeIdList);
        Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = new HashMap<>(16);

        for (DynamicObject schemeDynObj : schemeDynObjArr) {
            long schemeId = schemeDynObj.getLong("id");
            // Every loaded scheme gets a map, even if it has no settings, which
            // setTableValueSetter then reads.
            Map<String, DynamicObject> cycleSchemeDynObjMap = schemeIdCycleSchemeMap.computeIfAbsent(schemeId, (k) -> {
                return new HashMap<>(16);
            });
            // Period assessment schemes merge entries from all their period configurations, and a
            // later entry with the same periodflag replaces an earlier one.
            if (schemeDynObj.getBoolean("isperiodassess")) {
                DynamicObjectCollection periodConfColl = schemeDynObj.getDynamicObjectCollection("periodconfentity");

                for (DynamicObject periodConfDynObj : periodConfColl) {
                    DynamicObjectCollection periodConfEntryEntity = periodConfDynObj.getDynamicObjectCollection("pcyclescheme.entryentity");
                    if (periodConfEntryEntity != null) {
                        for (DynamicObject entryEntity : periodConfEntryEntity) {
                            cycleSchemeDynObjMap.put(entryEntity.getString("periodflag"), entryEntity);
                        }
                    }
                }
            } else {
                // Other schemes take the entries of their single cycle scheme, if one is set.
                DynamicObject cycleSchemeDynObj = schemeDynObj.getDynamicObject("cyclescheme");
                if (cycleSchemeDynObj != null) {
                    DynamicObjectCollection cycleSchemeSettingColl = cycleSchemeDynObj.getDynamicObjectCollection("entryentity");
                    Map<String, DynamicObject> periodFlagCycleSchemeMap = (Map)cycleSchemeSettingColl.stream().collect(Collectors.toMap((periodConf) -> {
                        return periodConf.getString("periodflag");
                    }, (periodConf) -> {
                        return periodConf;
                    }));
                    cycleSchemeDynObjMap.putAll(periodFlagCycleSchemeMap);
                }
            }
        }

        return schemeIdCycleSchemeMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7 = ((Control)event.getSource()).getKey();
        // The multi-select list is limited to execute schemes of the year's period whose scheme's
        // year range covers the form year, as in afterDoOperation.
        if (HRStringUtils.equals(f7, MUL_EXECUTE_SCHEME)){
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // 考核年份
            Date dateTime = this.getModel().getDataEntity().getDate(YEAR);
            int year = HRDateTimeUtils.getYear(dateTime);
            DynamicObjectCollection executeSchemeDynObjColl = ASSESS_ACTIVITY_APP.queryExecuteSchemeByPeriod(String.valueOf(year));
            List<Long> executedSchemeIdList = executeSchemeDynObjColl.stream().map(dynObj->dynObj.getLong("executescheme.id")).collect(Collectors.toList());
            DynamicObject[] executeSchemeArr = ASSESS_ACTIVITY_APP.queryAssessSchemeArr(executedSchemeIdList);
            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            for(DynamicObject executeSchemeDynObj : executeSchemeArr){
                Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                // Inclusive bounds, null meaning open, as in afterDoOperation.
                if ((startYear == null || dateTime.compareTo(startYear) >= 0) && (endYear == null || dateTime.compareTo(endYear) <= 0)){
                    executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                }
            }

            QFilter mulFilter = new QFilter( "id", "in" , executeSchemeIdSet);
            // With a scheme chosen on the form, only that scheme's execute schemes are offered.
            if(this.getModel().getValue("scheme") !=null)
			{
			mulFilter.and(new QFilter("scheme.id", "=", ((DynamicObject)this.getModel().getValue("scheme")).getLong("id")));
			}

            String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
            // Without full org permission for the activity entity, the list is further limited to
            // schemes of the orgs the user may see.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36", appId, "epa_activity", "47150e89000000ac");
            if(!result.hasAllOrgPerm()){
                mulFilter.and(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
            // This replaces any filter already on the list parameter.
            listFilterParameter.setFilter(mulFilter);
        }
        // The scheme F7 is limited to the user's permitted orgs, using the org view type
        // configured for the activity entity.
        if("scheme".equals(f7))
		{
		ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		 
		String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
		String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),orgViewType,appId,"epa_activity","47150e89000000ac");  
		if(!result.hasAllOrgPerm())
		{
		listFilterParameter.setFilter(new QFilter("org","in",result.getHasPermOrgs()));
		}
		}

    }

    /**
     * 初始化Tips
     */
    private void initTips() {
        // Fetches tip text for the "name" field of this entity and, when it is not blank, sets it
        // as the tips property of the grid's name column under the zh_CN key only.
        final String enIdentify = "epa_batchaddactivity";

        DynamicObject dy = this.getModel().getDataEntity();
        String tipContent = ASSESS_ACTIVITY_APP.getTips(enIdentify, "name", dy);
        if (StringUtils.isNotBlank(tipContent)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> contentMap = new HashMap<>(16);
            contentMap.put("zh_CN", tipContent);
            map.put("content", contentMap);
            map.put("type", "text");
            entryGrid.setColumnProperty("name", "tips", map);
        }

    }

    /**
     * Adds an assessment-scope restriction to the given filter only when getScopeIds returns ids;
     * an empty list leaves the filter unchanged.
     */
    private void setScopeFilter(QFilter filter) {
        List<Long> scopeIds = this.getScopeIds();
        if (!ObjectUtils.isEmpty(scopeIds)) {
            QFilter qFilter = new QFilter("assessscope", "in", scopeIds);
            filter.and(qFilter);
        }

    }

    /**
     * In-memory version of setScopeFilter: keeps only execute schemes whose assessment scope is
     * among the manager's scopes, or all of them when there is no scope list.
     */
    private List<DynamicObject> setScopeFilterList(List<DynamicObject> executeSchemeList) {
        List<Long> scopeIds = this.getScopeIds();
        if (!ObjectUtils.isEmpty(scopeIds)) {
            executeSchemeList = executeSchemeList.stream().filter((dy) -> {
                long id = dy.getDynamicObject("assessscope").getLong("id");
                return scopeIds.contains(id);
            }).collect(Collectors.toList());
        }

        return executeSchemeList;
    }

    private boolean checkPermission(DynamicObjectCollection dys, String dyStr) {
        // The permission check applies only when the grandparent page id contains
        // "epa_schememanagement"; otherwise the result stays true.
        String pageId = null == this.getView().getParentView().getParentView() ? "" : this.getView().getParentView().getParentView().getPageId();
        boolean result = true;
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            List<Long> ids = (List)dys.stream().map((obj) -> {
                return (Long)obj.getDynamicObject(dyStr).getPkValue();
            }).collect(Collectors.toList());
            List<Long> scopeIds = this.getScopeIds();
            if (!ObjectUtils.isEmpty(scopeIds)) {
                // An empty scope list means no restriction, so the check passes; otherwise every
                // picked scope id must be in the list.
                result = scopeIds.containsAll(ids);
            }
        }

        return result;
    }

    /**
     * Scope ids come from the manager record for the shown scheme and current user, and only when
     * its isscopecheck is false; in every other case the list is empty.
     */
    private List<Long> getScopeIds() {
        String pageId = this.getView().getParentView().getParentView().getPageId();
        List<Long> scopeIds = new ArrayList<>(10);
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = this.getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean scopeCheck = manager.getBoolean("isscopecheck");
                if (!scopeCheck) {
                    DynamicObjectCollection scopes = manager.getDynamicObjectCollection("objectscope");
                    scopeIds = (List)scopes.stream().map((obj) -> {
                        return obj.getLong("fbasedataid_id");
                    }).collect(Collectors.toList());
                }
            }
        }

        return scopeIds;
    }

    /**
     * True when there is no manager record; otherwise depends on whether manageitems contains "2".
     */
    private boolean checkItemPermission() {
        DynamicObject manager = this.getManagerData();
        if (!ObjectUtils.isEmpty(manager)) {
            String manageItems = manager.getString("manageitems");
            return manageItems.contains("2");
        } else {
            return true;
        }
    }

    /**
     * Reads the schemeId custom parameter passed when this form was shown and looks up the current
     * user's manager record for that scheme.
     */
    private DynamicObject getManagerData() {
        long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }
}
