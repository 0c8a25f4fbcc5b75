/*
 * Backs the entry form for scoring indicators in a plus/minus (add/subtract score) evaluation
 * area. The evaluation config is looked up from the "confid" custom parameter, and it drives the
 * custom columns, tips and must-input checks. On new data the indicator entry rows are built from
 * the area's indicators, optionally seeded from the previous role's or cross-evaluation records.
 * In merge mode, rows are rebuilt across several tasks from the JSON parameters "mergeTaskIds" and
 * "mergeTaskInds". Each "soe" edit is checked against the indicator limits and the area's score
 * bounds before the area total "ssr" is recalculated. State is shared through page-cache keys, and
 * saving goes through the service in merge or existing-record cases.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFieldEnterBo;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.IisAllImportIndicatorsServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvaluationShowCartEntryTipsUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * Implementing RowClickEventListener lets entryRowClick receive clicks on the indicator grid;
 * registerListener wires it to the "entryentity" grid.
 */
public class AddSubAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * One shared service instance serves every query of indicators, evaluation records, task info
     * and history, and the merge saves, across all form instances.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService
            .getInstance();

    public static final String NUM_STR_2 = "2";

    /**
     * Although named like a constant, this is an instance field; it is used only to reload the
     * plus/minus config by the "confid" parameter in initialize, loadCustomControlMetas and
     * afterBindData, each time with a fresh query.
     */
    private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();

    private static final Log LOGGER = LogFactory.getLog(AddSubAreaEvaluationEdit.class);

    /**
     * Custom parameters copied one-to-one onto same-named header fields in afterCreateNewData; a
     * parameter that is absent (null) leaves its field untouched.
     */
    private static final String[] AREA_INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity",
            "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc" , "area"};

    /**
     * Same names as the header list, but written to entry columns with an "ind" prefix by
     * setInitEntryFields, so "activity" lands in "indactivity" and "area" in "indarea".
     */
    private static final String[] INDICATOR_INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity",
            "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc" , "area"};

    /**
     * The four flow fields that are taken from the owning task's info map rather than the form
     * parameters, because merged rows can belong to different tasks with different node, role,
     * task and process.
     */
    private static final String[] MERGE_IND_FIELDS = {"flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    /**
     * Text fields copied from a finish record or an indicator onto a matching entry row; a null
     * source value is written as an empty string.
     */
    private static String[] SET_STRING_FIELDS = new String[]{"qualityres", "finishdesc"};

    /**
     * Indicator fields left out when the area's entry columns are custom drawn; filled once in the
     * static block and converted to an array in loadCustomControlMetas.
     */
    private static final List<String> ADDSUB_AREA_IGNORE_FILED_LIST = new ArrayList<>(16);

    public static final String TASK_WEIGHT_PREFIX  = "TASK_WEIGHT_";

    static {
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrdesc");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("evalcriteria");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("evaltype");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitytarget");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("unit");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrsource");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("remarks");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("isveto");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrnumber");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitydare");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitybase");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("planfinishdate");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("subscoremin");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("addscoremax");

    }

    /**
     * Caches three config values in the page cache as strings; when the config lookup returns
     * null, none of the keys are written.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The cast assumes the caller passed "confid" as a Long; a value of another type fails
        // here with a ClassCastException.
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
        if(conf != null){
            boolean isPartIn = conf.getBoolean("ispartin");
            // Stored as "true" or "false" via String.valueOf, so readers must parse the string
            // rather than test for presence.
            this.getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));
            boolean isAllowEval = true;
            // This path always stores "true" under IS_ALLOW_EVAL_AREA whenever the config exists.
            this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    /**
     * Runs with the show parameter taken from the event source, which is why confid and the
     * permission field settings are read from args rather than from the view.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
        String[] ignoreFields = ADDSUB_AREA_IGNORE_FILED_LIST.toArray(new String[ADDSUB_AREA_IGNORE_FILED_LIST
                .size()]);

        // Field permission settings from the show parameter decide which of the drawn columns the
        // current user may see or edit inside customDrawArea.
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);

        // Draws the area columns from the config, skipping the ignore list, under the plus/minus
        // area key.
        EvaluteDrawEntryEntityUtils.customDrawArea(args, conf, ignoreFields,
                AssessRuleConstants.PLUS_MINUS_AREA_PK,fieldEntryEvaDtos);
    }

    /**
     * Fills a brand-new record: header fields from parameters, then the indicator rows, then the
     * first total score.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Raises the binding flag before any value is set so that helper logic can tell these are
        // programmatic writes; afterBindData lowers it in its finally block.
        ObjEvaluationUtils.cacheBindingData(getView(), true);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }

        // Must run after the header fields are set, since the rows are built for the "area" and
        // "flowrutask" parameters just copied.
        initIndicatorEntry(parameter);

        // The task weight is read through the page cache helper here, whereas afterBindData asks
        // the service directly; the false flag is passed the same way as in afterBindData.
        ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.
                queryTaskWeight(this.getPageCache(),(Long) parameter.getCustomParam("flowrutask")),false);

        // Marks the page as being in its first load; the flag is only written here.
        this.getView().getPageCache().put("isFirstLoad","true");
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // Put into the page cache before data is bound so it is already in place when rows are set
        // during binding.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow",
                "false");

        // Raises the binding flag again for the binding pass; it is lowered in the finally block
        // of afterBindData.
        ObjEvaluationUtils.cacheBindingData(getView(), true);
        freezeEntryCol();

    }

    /**
     * Pins the indicator name column so it stays visible while the grid scrolls sideways; when the
     * grid control is missing, nothing is done.
     */
    private void freezeEntryCol(){

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if(entryGrid != null){

            entryGrid.setColumnProperty("indctrname","isFixed",true);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // The try/finally guarantees the binding flag is cleared even when any step below throws;
        // the exception is logged and then rethrown unchanged.
        try {
            super.afterBindData(e);

            Long confId= (Long) this.getView().getFormShowParameter().getCustomParam("confid");
            DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);

            // The header "area" reference must be set: its bound scores are read directly below
            // and in setAreaTips without a null check.
            DynamicObject areaDy = getModel().getDataEntity().getDynamicObject("area");

            // Both score fields get the same item map built from the show parameter, so "ssr" and
            // "ssrec" render identically.
            this.getView().updateControlMetadata("ssr", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
            this.getView().updateControlMetadata("ssrec", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));

            // Copies the area's score bounds and the node and role weights from the header
            // references onto plain display fields.
            this.getModel().setValue("minareascore", areaDy.get("minareascore"));
            this.getModel().setValue("maxareascore", areaDy.get("maxareascore"));
            this.getModel().setValue("nodeweight", this.getModel().getDataEntity().get("flowrunode.nodeweight"));
            this.getModel().setValue("roleweight", this.getModel().getDataEntity().get("flowrurole.roleweight"));

            setAreaTips(areaDy, conf);
            // Sets the "ind" fields of each row before the tips loop reads the rows.
            setInitEntryFields();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

            // Collects the ids of every indicator row for the history query and builds one "[min ~
            // max]" tip per row, in row order.
            List<Long> indicatorIds = new ArrayList<>(16);
            ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
            actEvalIndFieldTipsDto.setTitle(
                    ResManager.loadKDString("分数限制", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin"));
            List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
            for (DynamicObject dynamicObject : entryEntity) {
                indicatorIds.add(dynamicObject.getLong("indicator.id"));
                String indctrname = dynamicObject.getString("indicator.indctrname");

                // A missing subscoremin or addscoremax counts as zero, so an indicator with only
                // addscoremax 10 shows a range that starts at the scaled form of 0.
                BigDecimal minDecimal =
                        dynamicObject.getBigDecimal("indicator.subscoremin") == null ? BigDecimal.ZERO : dynamicObject
                                .getBigDecimal("indicator.subscoremin");

                BigDecimal maxDecimal =
                        dynamicObject.getBigDecimal("indicator.addscoremax") == null ? BigDecimal.ZERO : dynamicObject
                                .getBigDecimal("indicator.addscoremax");

                // The form's scale setting is applied, with a null result treated as zero; the
                // helper is called a second time to obtain the value it just tested.
                minDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minDecimal) == null?BigDecimal.ZERO:ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minDecimal);
                String subscoremin = minDecimal.toPlainString();

                maxDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxDecimal) == null?BigDecimal.ZERO:ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxDecimal);
                String addscoremax = maxDecimal.toPlainString();

                ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(indctrname,
                        String.format("[%s ~ %s]", subscoremin, addscoremax));
                actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
            }

            actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
            // The whole tips object is kept in the page cache as JSON under "actEvalIndFieldTips";
            // the same object is later turned into the column hover text by setSoeFieldTips.
            this.getView().getPageCache().put("actEvalIndFieldTips", JSON.toJSONString(actEvalIndFieldTipsDto));
            // History is looked up per indicator id for the plus/minus area and passed straight to
            // the grid detail display.
            Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHis(indicatorIds,
                    AreaRegEnum.PLUS_MINUS_AREA);

            EvaluationShowCartEntryTipsUtils.showGridEntryDetail(this.getView(), recordHisMap,
                    AreaRegEnum.PLUS_MINUS_AREA);
            // Reads conf.getString directly, so this step needs the config to exist even though
            // initialize tolerates a null config.
            ObjEvaluationUtils.cacheMustInputFieldInfo(this.getView(), conf, conf.getString("areacustname"),
                    AreaRegEnum.PLUS_MINUS_AREA, false);

            OperationStatus status = this.getView().getFormShowParameter().getStatus();

            // The entry grid is editable in every status except VIEW.
            this.getView().setEnable(status == OperationStatus.VIEW? Boolean.FALSE:Boolean.TRUE,"entryentity");

            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
            // Loaded here because its "isrollbacked" flag decides below whether scores are
            // calculated for the first time.
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);

            // The order matters: merge rows are rebuilt first, then doInitForMerge fills prior
            // values into those rows, then carry-over data from the previous node is applied to
            // the final set of rows.
            addMergeIndicators();
            doInitForMerge(conf);
            ObjEvaluationUtils
                    .dealPreNodeCarryInfo(this.getView(), status, taskId, AreaRegEnum.PLUS_MINUS_AREA, null);
            // Applies the preset column resize mode to the entry grid's metadata after the rows
            // are final.
            Map<String, Object> map = new HashMap<>(16);
            map.put("columnResizeMode", "preset");
            this.getView().updateControlMetadata("entryentity", map);
            // Recalculates the total with the task weight from the service, then caches the result
            // so later edits can compare against it.
            ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId),false);
            cacheSsrData();
            // Signals that loading has finished; it is written only after all row and total
            // updates above.
            this.getView().getPageCache().put("page_load_finished_key", "true");
            boolean isrollbacked = taskObj.getBoolean("isrollbacked");
            // First-time score calculation runs only for a new record or a task that was rolled
            // back; reopened unchanged records keep their stored scores.
            if ((status == OperationStatus.ADDNEW) || isrollbacked){
                ObjEvaluationUtils.calculateScoreFirst(this.getView());
            }
            setSoeFieldTips(actEvalIndFieldTipsDto);
            // Locking follows the "iscanedit" values that addMergeIndicators may have copied from
            // existing records, so it must come after that step.
            setNotEditRowOfCross();

            cacheIsAllImportIndicators();

            // Starts with the grid expanded by hiding the expand button; click toggles the two
            // buttons afterwards.
            this.getView().setVisible(Boolean.FALSE, "expandvector");
        } catch (Exception excep) {
            LOGGER.error(excep.getMessage() , excep);
            throw excep;
        }finally {
            ObjEvaluationUtils.cacheBindingData(this.getView(),false);
        }

    }





    /**
     * Stores "true" or "false" under "isAllImportIndicators_PLUS_MINUS" in the grandparent view's
     * page cache, so this form must be opened two levels below that view.
     */
    private void cacheIsAllImportIndicators(){

        IFormView parentViews = this.getView().getParentView().getParentView();

        if(isAddSubAllImportIndicators(this.getView())){
            parentViews.getPageCache().put("isAllImportIndicators_PLUS_MINUS","true");
        }else {
            parentViews.getPageCache().put("isAllImportIndicators_PLUS_MINUS","false");
        }



    }

    /**
     * Wraps a default implementation in an HR plugin proxy for the named extension point;
     * callReplaceIfPresent runs a registered replacement if present and returns the results as a
     * list.
     */
    public  boolean isAddSubAllImportIndicators (IFormView view){

        IisAllImportIndicatorsServiceImpl isAllImportIndicatorsService = new IisAllImportIndicatorsServiceImpl();
        HRPluginProxy<IisAllImportIndicatorsService> proxy = HRPlugInProxyFactory.create(isAllImportIndicatorsService, IisAllImportIndicatorsService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService#isAllImportIndicators",
                (PluginFilter)null);

        List<Boolean> booleans = proxy.callReplaceIfPresent((service) -> {
            return service.isAllImportIndicators(view);
        });
        // Only the first result is used; a null or empty list yields false.
        if(booleans != null && booleans.size()>0){
            return booleans.get(0).booleanValue();
        }
        return false;


    }




    /**
     * Rebuilds the entry rows when several tasks are merged; nothing happens unless both merge
     * parameters are non-empty and the task-indicator map holds more than one task.
     */
    private void addMergeIndicators(){

        /**
         * 指标合并
         */
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long areaId = (Long) formShowParameter.getCustomParam("area");
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
        Long taskId = (Long) formShowParameter.getCustomParam("flowrutask");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();


        if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
            // "mergeTaskIds" is a JSON list of task ids, and "mergeTaskInds" maps each task id to
            // a map from area id to that task's indicator ids.
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr,List.class);
            Map<Long,Map<Long,List<Long>>> mergeTaskInds= (Map<Long,Map<Long,List<Long>>>) JSON.parseObject(mergeTaskIndsStr,Map.class);

            Map<Long, Map<String, Object>> taskInfoMap = APP_SERVICE.queryTaskMap(mergeTaskIds);

            List<Long> mergeIndIdList = new ArrayList<>(10);
            List<Long>  mergeTaskIdList = new ArrayList<>(10);
            Map<Long, Long> indTaskMap = new HashMap<>(16);

            // For example, tasks A and B with area X indicators [3, 1] and [2] give mergeIndIdList
            // [3, 1, 2], later sorted to [1, 2, 3], and indTaskMap 3→A, 1→A, 2→B.
            if(mergeTaskInds.size()>1){
                for (int j = 0; j < mergeTaskIds.size(); j++) {
                    Long taskItemId = mergeTaskIds.get(j);

                    mergeTaskIdList.add(taskItemId);

                    // Each task in mergeTaskIds is expected to have an entry in the task-indicator
                    // map; a task without indicators for this area contributes nothing.
                    Map<Long, List<Long>> areaRegIndicaItemMap= mergeTaskInds.get(taskItemId);
                    if(areaRegIndicaItemMap.containsKey(areaId)){
                        List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
                        if(areaIndItemList != null){
                            mergeIndIdList.addAll(areaIndItemList);
                            for (int i = 0; i < areaIndItemList.size(); i++) {
                                indTaskMap.put(areaIndItemList.get(i), taskItemId);
                            }
                        }

                    }

                }
                // Ascending id order fixes which indicator goes into which new row index; display
                // order is restored by entryseq further down.
                Collections.sort(mergeIndIdList);
                getModel().getEntryEntity("entryentity");
                if(!mergeIndIdList.isEmpty()){
                    int row = mergeIndIdList.size();
                    // All existing rows are dropped and exactly one blank row per merged indicator
                    // is created; the value writes run between beginInit and endInit.
                    model.deleteEntryData("entryentity");
                    model.beginInit();
                    model.batchCreateNewEntryRow("entryentity",row);
                    // Existing plus/minus records for the merged tasks are keyed by indicator id;
                    // when one exists, its values replace the defaults for that row.
                    Map<Long,DynamicObject> addSubEvalRecordMap=APP_SERVICE.queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum.PLUS_MINUS_AREA,mergeTaskIdList,mergeIndIdList);
                    Long userId = RequestContext.get().getCurrUserId();
                    Date now = new Date();
                    for (int i = 0; i < row; i++) {
                        Long indId = mergeIndIdList.get(i);
                        DynamicObject evalObj = addSubEvalRecordMap.get(indId);

                        Long taskItemId = indTaskMap.get(indId);

                        // Relies on every indicator mapping to a task that queryTaskMap returned;
                        // the task's node, role, task and process ids become the row's defaults.
                        Map<String, Object> taskMap = taskInfoMap.get(taskItemId);


                        Long actEvalObjId = (Long) formShowParameter.getCustomParam("actevalobj");
                        // Unboxes the Integer parameter, so "assessyear" must be present on the
                        // show parameter.
                        int assessYear = (Integer) formShowParameter.getCustomParam("assessyear");
                        String assessPeriod = (String) formShowParameter.getCustomParam("assessperiod");
                        Long activityId = (Long) formShowParameter.getCustomParam("activity");
                        Object perforgId = formShowParameter.getCustomParam("perforg");
                        Long flowrutaskId = (Long) taskMap.get("flowrutask");
                        Long flowrunodeId =(Long) taskMap.get("flowrunode");
                        Long flowruroleId =(Long) taskMap.get("flowrurole");
                        Long flowruprocId =(Long) taskMap.get("flowruproc");
                        Long areaInsId = (Long) formShowParameter.getCustomParam("area");

                        // Defaults for an indicator that has no record yet: zero score, the
                        // current time as finish date, and empty text values.
                        BigDecimal soe = BigDecimal.ZERO;
                        // 真实完成时间
                        Date realFinishDate = new Date();
                        // 质量结果
                        String qualityRes = "";
                        // 完成情况描述
                        ILocaleString finishDes = new LocaleString("");
                        // 加减分说明
                        ILocaleString evalDesc = new LocaleString("");

                        // Rows are editable unless an existing record says otherwise;
                        // setNotEditRowOfCross later locks the rows whose value is false.
                        Boolean iscanedit = Boolean.TRUE;

                        if(evalObj != null){
                            actEvalObjId = (evalObj.getLong("actevalobj"));
                            assessYear =  (evalObj.getInt("assessyear"));
                            assessPeriod =evalObj.getString("assessperiod");
                            activityId =evalObj.getLong("activity");
                            perforgId =evalObj.getLong("perforg");
                            flowrutaskId =evalObj.getLong("flowrutask.id");
                            flowrunodeId =evalObj.getLong("flowrunode.id");
                            flowruroleId =evalObj.getLong("flowrurole.id");
                            flowruprocId =evalObj.getLong("flowruproc");
                            areaInsId = evalObj.getLong("area");
                            soe = evalObj.getBigDecimal("soe");
                            realFinishDate = evalObj.getDate("realfinishdate");
                            qualityRes  = evalObj.getString("qualityres");
                            finishDes = evalObj.getLocaleString("finishdesc");
                            evalDesc= evalObj.getLocaleString("evaldesc");

                            iscanedit= evalObj.getBoolean("iscanedit");

                        }


                        getModel().setValue("indicator", indId, i);
                        getModel().setValue("indactevalobj" ,actEvalObjId, i);
                        getModel().setValue("indassessyear" ,assessYear, i);
                        getModel().setValue("indassessperiod" ,assessPeriod, i);
                        getModel().setValue("indactivity" ,activityId, i);
                        getModel().setValue("indperforg" ,perforgId, i);
                        getModel().setValue("indflowrutask" ,flowrutaskId, i);
                        getModel().setValue("indflowruproc" ,flowruprocId, i);
                        getModel().setValue("indflowrunode" ,flowrunodeId, i);
                        getModel().setValue("indflowrurole" ,flowruroleId, i);
                        getModel().setValue("indarea" ,areaInsId, i);

                        getModel().setValue("soe", soe, i);
                        getModel().setValue("evaldesc", evalDesc, i);
                        getModel().setValue("realfinishdate", realFinishDate, i);
                        getModel().setValue("qualityres", qualityRes, i);
                        getModel().setValue("finishdesc", finishDes, i);

                        getModel().setValue("iscanedit", iscanedit, i);

                        // Creator and modifier are the current user, and every row shares the
                        // single timestamp taken before the loop.
                        getModel().setValue("indcreator", userId, i);
                        getModel().setValue("indcreatetime", now, i);
                        getModel().setValue("indmodifier", userId, i);
                        getModel().setValue("indmodifytime", now, i);
                    }
                    model.endInit();
                    this.getView().updateView("entryentity");

                    // Sorts the underlying row collection by the indicator's entryseq so the grid
                    // follows the configured indicator order; null rows compare as equal.
                    DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if(entryColl != null){
                        entryColl.sort((o1,o2)->{
                            if(o1 != null && o2 != null){
                                int seq1 = o1.getInt("indicator.entryseq");
                                int seq2 = o2.getInt("indicator.entryseq");
                                return Integer.compare(seq1, seq2);
                            }
                            return 0;
                        });
                    }



                }

            }
        }

    }

    /**
     * In cross-evaluation merges only, fills prior values into rows whose indicators have no
     * plus/minus record yet, task by task.
     */
    private void doInitForMerge(DynamicObject conf){

        if(isCrossMerge()){
            String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
            Map<Long, List<Long>>  taskIndMap = new HashMap<>(16);
            if(HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
                Map<Long,Map<Long,List<Long>>> mergeTaskInds= (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
                if(mergeTaskInds != null){
                    Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
                    // Builds task id → indicator ids for the current area, skipping null entries,
                    // tasks without an area map and tasks with no indicators in this area.
                    for(Map.Entry<Long,Map<Long,List<Long>>> entry : mergeTaskInds.entrySet()){
                        if(entry == null){
                            continue;
                        }
                        Long taskId = entry.getKey();
                        Map<Long,List<Long>>  areaIndMap = entry.getValue();
                        if(taskId == null || areaIndMap == null || areaIndMap.isEmpty()){
                            continue;
                        }
                        List<Long> indicatorList= areaIndMap.get(areaId);
                        if(indicatorList == null || indicatorList.isEmpty()){
                            continue;
                        }
                        List<Long> inds = taskIndMap.get(taskId) == null?new ArrayList<>(10):taskIndMap.get(taskId);
                        inds.addAll(indicatorList);
                        taskIndMap.put(taskId, inds);
                    }
                }
            }

            Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
            // Indicators that already have a record for their task are removed; for example, task
            // A with [1, 2] and a record for 1 leaves only 2 to initialize for A.
            Map<Long,List<Long>> hasTaskRecordMap= APP_SERVICE.queryEvalRecord(AreaRegEnum.PLUS_MINUS_AREA,areaId,taskIndMap);
            for(Map.Entry<Long,List<Long>> entry : taskIndMap.entrySet()){
                if(entry == null){
                    continue;
                }
                Long taskIdKey = entry.getKey();
                List<Long> indList = entry.getValue();
                if(taskIdKey == null || indList == null || indList.isEmpty()){
                    continue;
                }
                if(hasTaskRecordMap != null){
                    List<Long> hasRecordIndList = hasTaskRecordMap.get(taskIdKey);
                    if(hasRecordIndList != null){
                        indList.removeAll(hasRecordIndList);
                    }
                }

                // A task left with no indicators after removal is skipped, so
                // initIndicatorEntryForMerge only sees non-empty lists.
                if(indList.isEmpty()){
                    continue;
                }
                initIndicatorEntryForMerge(conf,areaId,taskIdKey,indList);
            }

        }

    }

    /**
     * True only when cross evaluation is on and "mergeTaskIds" parses to a list with more than one
     * id; a single-task list counts as not merged.
     */
    private boolean isCrossMerge(){

        if(isCrossEval()){

            String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
            if(HRStringUtils.isNotEmpty(mergeTaskIdsStr)){
                List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr,List.class);
                if(mergeTaskIds != null && mergeTaskIds.size()>1){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Writes prior values into rows that already exist for the given indicators; it never adds
     * rows.
     */
    public void initIndicatorEntryForMerge(DynamicObject conf, Long areaId,
                                           Long taskId, List<Long> crossIndicatorIds) {
        // In the first node and role, values come from the indicator definitions themselves;
        // otherwise from earlier evaluation records.
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        //查询区域指标
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId,
                AreaRegEnum.PLUS_MINUS_AREA, isCrossEval(), crossIndicatorIds);
        if (firstNodeAndRole) {
            setEntryRowDataFromInd(indicatorDys, conf);
        } else {
            Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
            Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
            // Outside cross evaluation, and when the previous role node was not cross, the last
            // task of the previous role supplies the records.
            if (!isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(this.getView(),
                    taskId)) {
                indEvalRecordMap = APP_SERVICE
                        .queryIndicatorEvalRecordOfPreRoleLastTask(taskId,
                                AreaRegEnum.PLUS_MINUS_AREA);
                indEvalScoreRecordMap = APP_SERVICE
                        .queryIndicatorEvalScoreRecordOfPreRoleLastTask(
                                taskId, AreaRegEnum.PLUS_MINUS_AREA);
            } else {
                // Otherwise, cross-task records are queried with task id → indicator ids: the
                // given cross ids under cross evaluation, or else the ids of the indicators just
                // queried, skipping null or zero ids.
                Map<Long, List<Long>> taskMap = new HashMap<>(16);
                if (isCrossEval()) {
                    taskMap.put(taskId, crossIndicatorIds);
                } else {
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    if (indicatorDys != null) {
                        for (DynamicObject indicatorDy : indicatorDys) {
                            if (indicatorDy != null
                                    && indicatorDy.getPkValue() != null
                                    && indicatorDy.getLong("id") != 0) {
                                long indicatorDyPkValue = indicatorDy.getLong("id");
                                indicatorIdList.add(indicatorDyPkValue);
                            }
                        }
                    }
                    taskMap.put(taskId, indicatorIdList);
                }

                IndicatorEvalRecordBo evalRecordBo = APP_SERVICE
                        .queryPreTaskCrossEvalRecord(taskMap,
                                AreaRegEnum.PLUS_MINUS_AREA);
                // A null result keeps both maps empty, so the matching rows below get no prior
                // values.
                if (evalRecordBo != null) {
                    indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                    indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
                }
            }
            setEntryRowInitData(indicatorDys, indEvalRecordMap,
                    indEvalScoreRecordMap, conf);
        }
    }


    /**
     * Matches rows to indicators by id and overwrites them in place; no grid refresh is issued
     * here, unlike setEntryRowDataFromInd.
     */
    public void setEntryRowInitData(DynamicObject[] indicatorDys,
                                    Map<Long, DynamicObject> indEvalRecordMap,
                                    Map<Long, DynamicObject> indEvalScoreRecordMap,
                                    DynamicObject conf) {
        DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        // With no rows in the entry there is nothing to match, so the method returns early.
        if(entryColl == null || entryColl.isEmpty()){
            return;
        }
        for (DynamicObject indicator : indicatorDys) {
            long indicatorId = indicator.getLong("id");
            if (indicator == null || indicator.getPkValue() == null
                    || indicatorId == 0) {
                continue;
            }
            if (indEvalRecordMap != null) {
                DynamicObject finishRecord = indEvalRecordMap.get(indicator
                        .getPkValue());
                // A finish record copies the two text fields, with null written as "", and its
                // real finish date onto every row with the same indicator id.
                if (finishRecord != null) {
                    for (DynamicObject entry : entryColl) {
                        if(entry == null){
                            continue;
                        }
                        long entryIndicatorId = entry.getLong("indicator.id");

                        if(indicatorId == entryIndicatorId){
                            for(String setStringField : SET_STRING_FIELDS){

                                Object fieldValObj = finishRecord.get(setStringField) == null ?
                                        "" : finishRecord.get(setStringField);
                                entry.set(setStringField,fieldValObj);
                            }

                            entry.set("realfinishdate", finishRecord.get("realfinishdate"));
                        }
                    }

                }
            }
            Object soe = null;

            // Whenever the score map is present, each matching row's "soe" is overwritten: with
            // the record's value, or with null when the indicator has no score record.
            if (indEvalScoreRecordMap != null) {
                DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
                if (soeRecord != null) {
                    soe = soeRecord.get("soe") == null ?
                            null :
                            soeRecord.get("soe");
                }

                for (DynamicObject entry : entryColl) {
                    if(entry == null){
                        continue;
                    }
                    long entryIndicatorId = entry.getLong("indicator.id");

                    if(indicatorId == entryIndicatorId){
                        entry.set("soe",soe);

                    }
                }

            }
        }
    }


    /**
     * Used for the first node and role: copies the text fields and finish date from the indicator
     * definition onto matching rows, clears "soe", then refreshes the grid.
     */
    public void setEntryRowDataFromInd(DynamicObject[] indicatorDys, DynamicObject conf) {
        DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        if(entryColl == null || entryColl.isEmpty()){
            return;
        }

        for (DynamicObject indicator : indicatorDys){

            // Indicators that are null, have no primary key, or have id 0 are skipped.
            if(indicator == null || indicator.getPkValue() == null || indicator.getLong("id")==0)
                continue;

            long indicatorId = indicator.getLong("id");

            for (DynamicObject entry : entryColl) {
                if(entry == null){
                    continue;
                }
                long entryIndicatorId = entry.getLong("indicator.id");

                if(indicatorId == entryIndicatorId){
                    for(String setStringField : SET_STRING_FIELDS){

                        Object fieldValObj = indicator.get(setStringField) == null ?
                                "" : indicator.get(setStringField);
                        entry.set(setStringField,fieldValObj);
                    }

                    entry.set("soe",null);
                    entry.set("realfinishdate", indicator.get("realfinishdate"));
                }
            }
        }

        this.getView().updateView("entryentity");

    }

    /**
     * Fills the "ind" fields of new records from the task that owns each indicator; it does
     * nothing without both merge parameters.
     */
    private void setInitEntryFields() {

        IFormView view = this.getView();
        IPageCache pageCache = this.getView().getPageCache();

        FormShowParameter formShowParameter = view.getFormShowParameter();
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
        Long areaInsId = (Long) formShowParameter.getCustomParam("area");

        if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr,List.class);
            Map<Long, Map<String, Object>> taskMap = APP_SERVICE.queryTaskMap(mergeTaskIds);

            Map<Long,Map<Long,List<Long>>> mergeTaskInds= (Map<Long,Map<Long,List<Long>>>) JSON.parseObject(mergeTaskIndsStr,Map.class);

            Map<Long, Long> indTaskMap = new HashMap<>(10);

            // More than one merged task switches beforeDoOperation's save into merge mode through
            // this page-cache key.
            if(mergeTaskIds.size()>1){
                pageCache.put("mergeTaskCache", "true");
            }

            // Builds indicator id → owning task for the current area; a later task overwrites an
            // earlier one for a shared indicator.
            for (int j = 0; j < mergeTaskIds.size(); j++) {
                Long taskItemId = mergeTaskIds.get(j);


                Map<Long, List<Long>> areaRegIndicaItemMap= mergeTaskInds.get(taskItemId);
                if(areaRegIndicaItemMap.containsKey(areaInsId)){
                    List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaInsId);
                    for(Long indId :areaIndItemList){
                        indTaskMap.put(indId, taskItemId);
                    }
                }

            }

            // Only new records get these fields; edits keep what was stored.
            if(formShowParameter.getStatus() == OperationStatus.ADDNEW){
                DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");

                for (int i = 0; i < entryEntity.size(); i++) {
                    Long indId = entryEntity.get(i).getLong("indicator.id");
                    Long indTaskId = null;
                    // With a single merged task every row uses that task; otherwise each row's
                    // indicator is looked up, so a row whose indicator has no mapped task has no
                    // task info.
                    if(mergeTaskIds.size()>1){
                        indTaskId=indTaskMap.get(indId);
                    }else {
                        indTaskId = mergeTaskIds.get(0);
                    }
                    Map<String, Object> taskInfoMap = taskMap.get(indTaskId);
                    for (String initField : INDICATOR_INIT_FIELDS) {
                        // The four flow fields come from the task info map and the rest from form
                        // parameters; for example "flowrunode" is read from the task map and
                        // written to "indflowrunode" on row i.
                        if(Arrays.asList(MERGE_IND_FIELDS).contains(initField)){
                            Object fieldValue = taskInfoMap.get(initField);
                            if (fieldValue != null) {
                                view.getModel().setValue("ind" + initField, fieldValue, i);
                            }

                        }else {
                            Object fieldValue = formShowParameter.getCustomParam(initField);
                            if (fieldValue != null) {
                                view.getModel().setValue("ind" + initField, fieldValue, i);
                            }
                        }

                    }

                    // Creator and create-time information is stamped per row after its fields are
                    // set.
                    ObjEvaluationUtils.setCreateInfo(view,i);
                }
            }

        }


    }

    /**
     * Locks every row whose "iscanedit" is false; for example, false on rows 0 and 2 gives
     * setRowLock(true, [0, 2]).
     */
    private void setNotEditRowOfCross(){

        List<Integer> canNotEditIndexList = new ArrayList<>(10);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(entryEntity != null){
            for(int i = 0;i<entryEntity.size(); i++){
                DynamicObject entry = entryEntity.get(i);
                if(entry != null){
                    boolean crossCanEdit = entry.getBoolean("iscanedit");
                    if(!crossCanEdit){
                        canNotEditIndexList.add(i);
                    }
                }
            }

            if(! canNotEditIndexList.isEmpty()){

                int[] notEditIndexArr = new int[canNotEditIndexList.size()];

                for (int i = 0; i < canNotEditIndexList.size(); i++) {
                    notEditIndexArr[i]=canNotEditIndexList.get(i);
                }

                EntryGrid grid = this.getControl("entryentity");
                grid.setRowLock(true, notEditIndexArr);
            }
        }
    }

    /**
     * Turns the per-indicator ranges into one hover tip on the "soe" column, one "name : [min ~
     * max]" line per indicator; it returns without change for a null object.
     */
    private void setSoeFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto){
        if(actEvalIndFieldTipsDto == null){
            return;
        }
        StringBuilder content = new StringBuilder();
        List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();

        // The tip is applied even when the list is empty, giving a tip with a title and empty
        // content; a null list sets no tip.
        if(actEvalIndFieldItemTipsDtos != null){
            for(ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos){

                String name = actEvalIndFieldItemTipsDto.getName();
                String value = actEvalIndFieldItemTipsDto.getValue();
                content.append(name).append(" : ").append(value).append("\n");
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(ResManager.loadKDString("分数限制", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin")));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            entryGrid.setColumnProperty("soe", "tips", tips);
        }

    }


    /**
     * Builds the hover tip on the area title label: the config's description line first (if
     * non-empty), then a line with the area's score bounds.
     */
    private void setAreaTips(DynamicObject areaDy, DynamicObject conf) {

        new EvalFieldEnterBo();
        String areaName = conf.getString("areacustname");

        String description= conf.getString("description");
        String cacheDes = "";
        StringBuilder tipsBuilder = new StringBuilder();
        if(!HRStringUtils.isEmpty(description)){

            cacheDes =  ResManager.loadKDString("描述：{0}", "AddSubAreaEvaluationEdit_1", "opmc-epa-formplugin", description);
            tipsBuilder.append(cacheDes);
        }

        BigDecimal minareascore = areaDy.getBigDecimal("minareascore");

        BigDecimal maxareascore = areaDy.getBigDecimal("maxareascore");

        // The area's custom name is cached for the title under "addSubAreaTitleCacheKey".
        this.getView().getPageCache().put("addSubAreaTitleCacheKey",areaName);

        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setIconClassName("kdfont kdfont-guanlianxinxi");
        // Trailing zeros are stripped so bounds of -5.00 and 10.50 print as "-5" and "10.5"; both
        // bounds must be non-null.
        String msg = ResManager.loadKDString("评分上下限：{0}~{1}", "AddSubAreaEvaluationEdit_2",
                "opmc-epa-formplugin", new Object[]{minareascore.stripTrailingZeros().toPlainString(), maxareascore.stripTrailingZeros().toPlainString()});
        // A newline is inserted only when a description line was already added, so a config
        // without a description shows just the bounds line.
        if(tipsBuilder != null
                && ! HRStringUtils.isBlank(tipsBuilder.toString()) ){
            tipsBuilder.append("\n");
        }
        tipsBuilder.append(msg);
        tips.setContent(new LocaleString(tipsBuilder.toString()));
        tips.setPlace("right");
        Label titleLable = this.getView().getControl("areatitle");
        titleLable.addTips(tips);

    }

    /**
     * Only a Boolean true parameter counts; a missing parameter or false gives false.
     */
    public boolean isCrossEval() {
        Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if (isCrossEvaluate != null && isCrossEvaluate ){
            return true;
        }
        return false;
    }

    /**
     * Handles "soe" edits with limit checks and a recalculation of the total, validates
     * "qualityres" edits, and re-caches the total when "ssr" changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (HRStringUtils.equals(name, "soe")) { //获取实际得分
            try {

            // Sets a per-parent-page "calculating" flag in the "epa" app cache before any check
            // runs; it is set back to "false" on the validation, cross-evaluation and exception
            // paths.
            String parentPageId = this.getView().getParentView().getPageId();
            IHRAppCache epaCache = HRAppCache.get("epa");
            epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");

                int rowIndex = changeData.getRowIndex();
                DynamicObject indicator = (DynamicObject)this.getModel().getValue("indicator", rowIndex);
                // The indicator's own add/subtract limits are read from the row's indicator
                // reference.
                BigDecimal scoreMax = indicator.getBigDecimal("addscoremax");
                BigDecimal scoreMin = indicator.getBigDecimal("subscoremin");

                BigDecimal newValue = (BigDecimal)changeData.getNewValue();
                // The tag combines row and new value, for example row 3 with 2.5 gives "soe32.5"
                // and a cleared value gives "soe3"; it is cached as "true".
                String showTipsTag = getTipsTag(rowIndex, newValue);
                this.getView().getPageCache().put(showTipsTag, "true");
                // When validateSoe returns true the edit is treated as rejected: the flag is reset
                // and no total is computed.
                if (ObjEvaluationUtils.validateSoe(this.getView(), changeData, scoreMax, scoreMin)){

                    epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
                    return;
                }

                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");

                DynamicObjectCollection indEvalRecordEntry = getModel().getEntryEntity("entryentity");
                // Sums "soe" over all rows with null counted as zero; for example 2, null and -1
                // give 1.
                BigDecimal ssr = indEvalRecordEntry.stream().map(
                        (indEvalRecord) ->
                                (indEvalRecord.getBigDecimal("soe") == null)?
                                        BigDecimal.ZERO: indEvalRecord.getBigDecimal("soe"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                if(ssr == null){
                    ssr = BigDecimal.ZERO;
                }

                DynamicObject areaDy = getModel().getDataEntity().getDynamicObject("area");

                BigDecimal minAreaScore = areaDy.getBigDecimal("minareascore");

                BigDecimal maxAreaScore = areaDy.getBigDecimal("maxareascore");

                // The sum must stay within the area bounds; with bounds -10 to 10 and a sum of 12
                // a tip is shown and the edited row's "soe" is cleared, which fires this handler
                // again for that row.
                if ( ssr.compareTo(minAreaScore) < 0){
                    this.getView().showTipNotification(ResManager.loadKDString("区域评分范围为：{0}~{1}。",
                            "AddSubAreaEvaluationEdit_3", "opmc-epa-formplugin", new Object[]{minAreaScore,maxAreaScore }));
                    this.getModel().setValue("soe", null, rowIndex);

                    return;
                }else if (ssr.compareTo(maxAreaScore) > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("区域评分范围为：{0}~{1}。",
                            "AddSubAreaEvaluationEdit_3", "opmc-epa-formplugin", new Object[]{minAreaScore,maxAreaScore }));
                    this.getModel().setValue("soe", null, rowIndex);
                    return;
                }else if ( isCrossEval() ){
                    ObjEvaluationUtils.calculateSSR(this.getView(),
                            ObjEvaluationUtils.queryTaskWeight(this.getPageCache(),
                                    taskId), false);

                    epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
                    return;
                }
                // Outside cross evaluation the recalculation runs with the true flag, and this
                // path leaves the calculating flag unchanged.
                ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.
                        queryTaskWeight(this.getPageCache(),taskId), true);

            } catch (Exception  exce) {
                // On any failure the calculating flag is reset to "false" before the exception is
                // rethrown, so the parent page is not left waiting.
                LOGGER.error(exce.getMessage() , exce);

                String parentPageId = this.getView().getParentView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");

                throw exce;
            }

        }else if (HRStringUtils.equals(name, "qualityres")){
            NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
        }else if (HRStringUtils.equals(name, "ssr")){
            cacheSsrData();
        }

    }

    /**
     * Builds the row-and-value tag described in propertyChanged; a null value yields a tag with
     * only the row index.
     */
    private String getTipsTag(int rowIndex, BigDecimal newValue) {
        String showTipsTag = "";
        if(newValue == null ){
            showTipsTag = "soe"+rowIndex;
            return showTipsTag;
        }
        showTipsTag = "soe"+rowIndex + newValue.toString();
        return showTipsTag;
    }

    /**
     * Runs after the platform operation: syncing indicator info for the current rows, checking
     * must-enter fields on submit validation, and hiding the success message of a successful save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey)
        {
            case "syncindicator":
                DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
                // Passes the live row collection with the plus/minus area type; the third argument
                // is null here.
                APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.PLUS_MINUS_AREA, null);

                break;
            case "submitvalid":
                ObjEvaluationUtils.validateAreaMustEnterField(this.getView(), args);
                break;
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if(operationResult != null && operationResult.isSuccess()){
                    operationResult.setShowMessage(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the rows of a new record for the current task and area, possibly narrowed to merged
     * or cross indicators, and seeds them from earlier records unless this is the first node and
     * role.
     */
    private void initIndicatorEntry(FormShowParameter parameter){
        IPageCache pageCache = getPageCache();
        Long areaId = (Long) parameter.getCustomParam("area");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        List<Long> crossIndicatorIds = new ArrayList<>(10);
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
        Map<Long, List<Long>>  taskMap = new HashMap<>(16);
        if(HRStringUtils.isNotEmpty(mergeTaskIdsStr)&& HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr,List.class);
            Map<Long,Map<Long,List<Long>>> mergeTaskInds= (Map<Long,Map<Long,List<Long>>>) JSON.parseObject(mergeTaskIndsStr,Map.class);
            // With several merged tasks, the current task's indicators become the cross ids and
            // every task's indicators go into taskMap; the save merge flag is also set here.
            if(mergeTaskInds.size()>1){
                pageCache.put("mergeTaskCache", "true");
                for (int j = 0; j < mergeTaskIds.size(); j++) {
                    Long taskItemId = mergeTaskIds.get(j);

                    Map<Long, List<Long>> areaRegIndicaItemMap= mergeTaskInds.get(taskItemId);
                    if(areaRegIndicaItemMap.containsKey(areaId)){
                        List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
                        if(areaIndItemList != null){
                            if(taskItemId.equals(taskId)){
                                crossIndicatorIds.addAll(areaIndItemList);
                            }
                            List<Long> indicatorIds = taskMap.get(taskItemId)==null?new ArrayList<>(10):taskMap.get(taskItemId);
                            indicatorIds.addAll(areaIndItemList);
                            taskMap.put(taskItemId, indicatorIds);
                        }

                    }

                }
            }else {
                // With a single task entry, the current task must be present in the merge map, and
                // its area list, if any, becomes both the cross ids and the task map entry.
                Map<Long, List<Long>> areaIndicaMap= mergeTaskInds.get(taskId);
                List<Long> areaIndItemList = areaIndicaMap.get(areaId);
                if(areaIndItemList != null){
                    crossIndicatorIds.addAll(areaIndItemList);
                }
                taskMap.put(taskId, crossIndicatorIds);
            }
        }

        //查询区域指标
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId,
                AreaRegEnum.PLUS_MINUS_AREA, isCrossEval(),crossIndicatorIds);

        // In the first node and role, rows are created from indicator definitions without scores.
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId); //判断是否第一个节点
        if (firstNodeAndRole){
            addEntryRowAndSetInitData(indicatorDys);
        }else {
             Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
             Map<Long, DynamicObject> indEvalScoreRecordMap  = new HashMap<>(16);
            //如果不是协作评价且上一节点不是协作评价
            if ( ! isCrossEval()
                    && !ObjEvaluationUtils.isPreRoleNodeIsCross( this.getView(), taskId) ) {
                indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId
                        , AreaRegEnum.PLUS_MINUS_AREA);
                indEvalScoreRecordMap  = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId
                        , AreaRegEnum.PLUS_MINUS_AREA);
            }else {
                // Without cross evaluation but after a cross previous node, taskMap is replaced by
                // the current task mapped to the queried indicator ids; under cross evaluation the
                // merge-derived taskMap is used as built above.
                if ( ! isCrossEval() ){
                    taskMap = new HashMap<>(16);
                    List<Long> indicatorIdList = new ArrayList<>(10);

                    if( indicatorDys != null){
                        for ( DynamicObject indicatorDy : indicatorDys ){
                            if ( indicatorDy == null ||
                                            indicatorDy.getPkValue() == null
                                    || indicatorDy.getLong("id") == 0)
                                continue;
                            long indicatorDyPkValue = indicatorDy.getLong("id");
                            indicatorIdList.add(indicatorDyPkValue);
                        }
                    }
                    taskMap.put(taskId, indicatorIdList);
                }

                IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap
                        , AreaRegEnum.PLUS_MINUS_AREA);
                if(evalRecordBo != null){
                    indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                    indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
                }
            }
            // The overload with record maps fills scores and finish data from whichever records
            // were found.
            addEntryRowAndSetInitData(indicatorDys,indEvalRecordMap,indEvalScoreRecordMap);
        }
    }
    /**
     * Creates one row per valid indicator in a single batch with five columns in a fixed order;
     * "soe" starts null and null text values become "".
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys){
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicator");
        vs.addField("soe");
        vs.addField("realfinishdate");
        vs.addField("qualityres");
        vs.addField("finishdesc");
        for(DynamicObject indicator : indicatorDys){

            if(indicator == null || indicator.getPkValue() == null || indicator.getLong("id")==0)
                continue;

            Object realfinishdate = indicator.get("realfinishdate");
            Object qualityres = indicator.get("qualityres") == null ? "" : indicator.get("qualityres");
            Object finishdesc = indicator.get("finishdesc") == null ? "" : indicator.get("finishdesc");
            vs.addRow(new Object[]{indicator.getPkValue(),
                    null,
                    realfinishdate,
                    qualityres,
                    finishdesc});

        }

        // Rows are created only when at least one indicator passed the id checks, so an empty area
        // leaves the entry untouched.
        int count = vs.getCount();
        if(count > 0){
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }

    }

    /**
     * Same row layout as the other overload, but values come from the finish and score records
     * when present.
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys,
                                          Map<Long, DynamicObject> indEvalRecordMap,
                                          Map<Long, DynamicObject> indEvalScoreRecordMap
                                          ){
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicator");
        vs.addField("soe");
        vs.addField("realfinishdate");
        vs.addField("qualityres");
        vs.addField("finishdesc");
        for(DynamicObject indicator : indicatorDys){

            if(indicator == null || indicator.getPkValue() == null || indicator.getLong("id")==0)
                continue;

            Object soe = null;
            Object realfinishdate = null;
            // Without a finish record the text fields default to ""; with one, the record's values
            // are used as they are, null included.
            Object qualityres = "";
            Object finishdesc = "";

            if (indEvalRecordMap != null) {
                DynamicObject finishRecord = indEvalRecordMap.get(indicator
                        .getPkValue());
                if (finishRecord != null) {

                    realfinishdate = finishRecord.get("realfinishdate");
                    qualityres = finishRecord.get("qualityres");
                    finishdesc = finishRecord.get("finishdesc");

                }
            }

            if (indEvalScoreRecordMap != null) {
                DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
                if (soeRecord != null) {
                    soe = soeRecord.get("soe");
                }

            }

            vs.addRow(new Object[]{indicator.getPkValue(),
                    soe,
                    realfinishdate,
                    qualityres,
                    finishdesc});

        }

        int count = vs.getCount();
        if(count > 0){
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }

    }

    /**
     * Listens for row clicks on the indicator grid and for clicks on the collapse and expand
     * buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        addClickListeners(new String [] {"collapsevector","expandvector"});

    }

    /**
     * Collapse hides the grid and itself and shows expand; expand does the reverse, so exactly one
     * of the two buttons is visible.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key =source.getKey();
        switch (key) {
            case "collapsevector":
                this.getView().setVisible(Boolean.FALSE, "entryentity");
                this.getView().setVisible(Boolean.FALSE, "collapsevector");
                this.getView().setVisible(Boolean.TRUE, "expandvector");
                break;
            case "expandvector":
                this.getView().setVisible(Boolean.TRUE, "entryentity");
                this.getView().setVisible(Boolean.TRUE, "collapsevector");
                this.getView().setVisible(Boolean.FALSE, "expandvector");
                break;
            default:
                break;
        }
    }
    /**
     * Stores the config id in the parent view's page cache on every row click, before the grid key
     * is checked, so "confid" must be present.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");
        this.getView().getParentView().getPageCache().put("confId", confId.toString());
        if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
            IFormView view = this.getView();
            AreaRegEnum indctrArea  = AreaRegEnum.PLUS_MINUS_AREA;

            // Opens the indicator detail for the clicked row with the area marker passed by the
            // caller.
            IndicatorDetailUtils.showIndicatorDetail(entryGrid , view , indctrArea ,areaMarker);
        }
    }

    /**
     * Only "save" is handled here; every other operation passes through to the platform unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey)
        {
            case "save":
                // A back-end save, flagged by the "BACKEN_SAVE" option set to "true", recalculates
                // the total with the cached task weight before anything is written.
                String backenSave =
                        source.getOption().getVariableValue("BACKEN_SAVE", "false");
                if ("true".equals(backenSave)) {
                    Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                    BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(),
                            taskId);
                    ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);
                }
                // In merge mode the record is saved through the service, the grid is refreshed,
                // rows are relocked and the parent view is notified; the standard save is then
                // always cancelled.
                String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");
                if(!HRStringUtils.isEmpty(mergeTaskCache)){
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();

                    DynamicObject addSubAreaRecordObj = this.getModel().getDataEntity(Boolean.TRUE);

                    String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
                    String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
                    if(HRStringUtils.isNotEmpty(mergeTaskIdsStr)
                            && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
                        List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr,List.class);
                        Map<Long,Map<Long,List<Long>>> mergeTaskInds= (Map<Long,Map<Long,List<Long>>>) JSON.parseObject(mergeTaskIndsStr,Map.class);


                        APP_SERVICE.saveMergeAddSubAreaRecord(addSubAreaRecordObj);


                        this.getView().updateView("entryentity");
                        setNotEditRowOfCross();
                        IFormView parentView = this.getView().getParentView();
                        parentView.sendFormAction(this.getView());

                    }


                    args.setCancel(true);
                    return;
                }

                // The same value is set as the dirty and business-change flags on the header and
                // every row, together with a fresh modify time, so the save treats all rows as
                // changed.
                long max = 2147483647;

                DynamicObject dataEntity = getModel().getDataEntity(true);
                dataEntity.getDataEntityState().setDirtyFlags(new long[]{max});
                dataEntity.getDataEntityState().setBizChangeFlags(new long[]{max});

                DynamicObjectCollection recordEntry = dataEntity.getDynamicObjectCollection("entryentity");
                if(recordEntry != null){
                    Date currDate = new Date();
                    for (int i = 0; i < recordEntry.size(); i++) {
                        DynamicObject dynamicObject = recordEntry.get(i);
                        dynamicObject.set("indmodifytime", currDate);
                        dynamicObject.getDataEntityState().setDirtyFlags(new long[]{max});
                        dynamicObject.getDataEntityState().setBizChangeFlags(new long[]{max});
                    }
                }

                // When editing a record that has no primary key but an area record already exists
                // for this task and area, the old record is deleted and the data is saved through
                // the service, and the standard save is cancelled; otherwise the platform save
                // proceeds.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if(OperationStatus.EDIT == status){
                    Long pkValue = (Long) this.getView().getModel().getDataEntity().getPkValue();
                    if(pkValue == null || 0L == pkValue) {
                        Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
                        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                        if (APP_SERVICE.isExistsAreaRecordByTaskAndAreaId(taskId, areaId,
                                AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                            APP_SERVICE.deleteAreaRecordByTaskAndAreaId(taskId, areaId,
                                    AssessRuleConstants.PLUS_MINUS_AREA_PK);
                            APP_SERVICE.saveAreaRecord(dataEntity, AssessRuleConstants.PLUS_MINUS_AREA_PK);
                            args.setCancel(true);
                        }
                    }


                }

                break;
            default:
                break;
        }

    }

    /**
     * soe是null则填充为0。
     */
    private void soeNull2Zero() {
        // Changes only the row objects and issues no grid refresh; null rows are skipped.
        DynamicObjectCollection recordEntry = getModel().getEntryEntity("entryentity");
        if (recordEntry != null){
            for (DynamicObject dynamicObject : recordEntry) {
                if(dynamicObject == null){
                    continue;
                }
                BigDecimal soe = dynamicObject.getBigDecimal("soe");
                if (soe == null) {
                    dynamicObject.set("soe", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Caches the header total as a plain string under two keys, with a null total stored as "0".
     */
    private void cacheSsrData() {
        BigDecimal ssr = this.getModel().getDataEntity().getBigDecimal("ssr");
        if(ssr == null){
            ssr = BigDecimal.ZERO;
        }
        this.getView().getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
        this.getView().getPageCache().put("ssrCacheValue", ssr.toPlainString());
    }




}
