/*
 * Runs the form for an attached evaluation area, driven by the area configuration looked up from
 * the confid page parameter. When control metadata loads, that configuration and the permitted
 * field settings go to customDrawArea to lay out the area; on new data, header fields are copied
 * from page parameters and one grid row is created per indicator of the area. On binding it sets
 * the title and hover tip, caches required-field info, carries values from earlier flow nodes and
 * row-locks rows whose iscanedit is false. The binding flag turned on by cacheBindingData(true) in
 * afterCreateNewData and beforeBindData is turned off only in afterBindData's finally block.
 * Saving stamps every row's modify time and, for a page without a primary key whose task and area
 * already have a record, replaces that record through the service and cancels the normal save.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * 附加评价区域
 */
public class AttachAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {
    private static final ActEvalObjDetailApplicationService APP_SERVICE =
        ActEvalObjDetailApplicationService.getInstance();
    /**
     * Service handle used to load the attached-area configuration by the confid page parameter;
     * initialize, loadCustomControlMetas and afterBindData each query it afresh.
     */
    private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();
    private static final Log LOGGER =  LogFactory.getLog(AttachAreaEvaluationEdit.class);

    /**
     * Page parameter keys copied into same-named header fields in afterCreateNewData; a key whose
     * parameter is null is skipped, so the field keeps its default.
     */
    private static final String[] AREA_INIT_FIELDS = new String[] {"actevalobj", "assessyear", "assessperiod",
        "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area",};
    /**
     * Same keys as AREA_INIT_FIELDS, but handed to ObjEvaluationUtils.setInitFields during
     * afterBindData rather than copied here.
     */
    private static final String[] INDICATOR_INIT_FIELDS = new String[] {"actevalobj", "assessyear", "assessperiod",
        "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area",};

    private static final Map<String, String> RULE_FILED_MAP = new HashMap(16);
    static {
        RULE_FILED_MAP.put("realfinishdate", "realfinishdateap");
    }
    /**
     * Category codes of configured area fields; getOrderedAllField places fields of category 10,
     * then 20, then 30 first and appends every other category after them.
     */
    public static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
    public static final String RAREAFIELDREG_CATEGORY_FINISHDES = "20";
    public static final String RAREAFIELDREG_CATEGORY_SCOREDES = "30";

    private static final List<String> TIPS_FILED_LIST = new ArrayList(16);

    static {
        TIPS_FILED_LIST.add("perfindctr");
        TIPS_FILED_LIST.add("keyactname");
        TIPS_FILED_LIST.add("keyacttype");
        TIPS_FILED_LIST.add("keyactnumber");
        TIPS_FILED_LIST.add("milestone");
        TIPS_FILED_LIST.add("yardstick");
        TIPS_FILED_LIST.add("planfinishdate");
        TIPS_FILED_LIST.add("remarks");
        TIPS_FILED_LIST.add("realfinishdate");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The cast needs confid to be a Long; the area name is cached only when a configuration is
        // found, so a missing one leaves the cache key unset.
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        final FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
        List<String> indicatorDesList = new ArrayList(10);
        // Built from an empty list, so customDrawArea receives an empty array of ignored fields.
        final String[] ignoreFields = indicatorDesList.toArray(new String[indicatorDesList.size()]);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        EvaluteDrawEntryEntityUtils.customDrawArea(args, conf, ignoreFields, AssessRuleConstants.ATTACH_AREA_PK,
            fieldEntryEvaDtos);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Turns the binding flag on before rows are created; afterBindData turns it off again in
        // its finally block.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 用页面参数初始化区域字段
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
        // Runs after the header copy, so the area and flowrutask parameters are read from the page
        // parameters, not from the model.
        this.initIndicatorEntry(parameter);
    }

    /**
     * 设置附加区域任务标题和文本提示
     * 
     * @param conf
     */
    public void setTitleAndTips(DynamicObject conf) {
        // conf must be non-null here, since its name and description are read directly;
        // afterBindData passes the queried configuration without a null check.
        Label titleLable = (Label)this.getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        boolean isShowTips = false;
        String description = conf.getString("description");
        StringBuilder tipsBuilder = new StringBuilder();
        if (!HRStringUtils.isBlank(description)) {
            isShowTips = true;
            String descTit = ResManager.loadKDString("描述：", "AttachAreaEvaluationEdit_0", "opmc-epa-formplugin");
            tipsBuilder.append(descTit).append(description);
        }
        // 获取区域名称放入缓存，供弹出空ap实体用
        this.getView().getPageCache().put("attachAreaTitleCacheKey", areCustName);
        // The hover tip is attached only when the configuration has a non-blank description, and
        // its text is the localized prefix followed by that description.
        if (isShowTips) {
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(tipsBuilder.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            titleLable.addTips(tips);
        }
    }

    /**
     * 设置是否按编码流转，适用于自定义的表格
     * 
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Stores the platform page-cache switch as false before binding, for the grid that
        // customDrawArea lays out.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        // Sets the binding flag again for the bind pass, which also covers pages that are opened
        // without creating new data.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        this.freezeEntryCol();
    }

    private void freezeEntryCol() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            // Pins the keyactname column when the grid exists; if the control is absent nothing is
            // changed.
            entryGrid.setColumnProperty("keyactname", "isFixed", true);
        }
    }

    /** 是否交叉评价模式 **/
    public boolean isCrossEval() {
        Boolean isCrossEvaluate = (Boolean)this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        // A missing isCrossEvaluate parameter counts as false, so only an explicit Boolean true
        // returns true.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Any exception from the steps below is logged and rethrown unchanged, and the finally
        // block still clears the binding flag.
        try {
            super.afterBindData(e);
            Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
            DynamicObject conf = ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
            // If no configuration exists for confid, conf is null and this call fails, which sends
            // control to the catch block.
            this.setTitleAndTips(conf);
            // 获取客户名称放入缓存，供自定义字段说明用
            String areCustName = conf.getString("areacustname");
            ObjEvaluationUtils.cacheMustInputFieldInfo(this.getView(), conf, areCustName, AreaRegEnum.ATTACH_AREA,
                false);
            ObjEvaluationUtils.setInitFields(this.getView(), INDICATOR_INIT_FIELDS);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // VIEW status makes the whole grid read-only; every other status enables it before the
            // row locks below narrow that down.
            this.getView().setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE,
                new String[] {"entryentity"});
            // 根据前面环节评价结果，填充当前环节评价结果
            Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
            // Fills the current rows from earlier flow nodes' results for the task, before
            // locking, so locked rows still show carried values.
            ObjEvaluationUtils.dealPreNodeCarryInfo(this.getView(), status, taskId, AreaRegEnum.ATTACH_AREA, null);
            Map<String, Object> map = new HashMap(16);
            map.put("columnResizeMode", "preset");
            this.getView().updateControlMetadata("entryentity", map);
            // Marks the page as fully loaded only after the carry-over above has run.
            this.getView().getPageCache().put("page_load_finished_key", "true");
            setNotEditRowOfCross();
            // The grid starts expanded, so only the collapse control stays visible; click swaps
            // the two controls.
            this.getView().setVisible(Boolean.FALSE, new String[] {"expandvector"});
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage(),exception);
            throw exception;
        } finally {
            ObjEvaluationUtils.cacheBindingData(this.getView(), false);
        }
    }
    
    /**锁定不可编辑的行**/
    private void setNotEditRowOfCross() {
        List<Integer> canNotEditIndexList = new ArrayList(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {
            // Gathers row indexes whose iscanedit is false; for example, flags true, false, false
            // give indexes 1 and 2, which are then locked in one setRowLock call.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (entry != null) {
                    boolean crossCanEdit = entry.getBoolean("iscanedit");
                    if (!crossCanEdit) {
                        canNotEditIndexList.add(i);
                    }
                }
            }
            if (!canNotEditIndexList.isEmpty()) {
                int[] notEditIndexArr = new int[canNotEditIndexList.size()];
                for (int i = 0; i < canNotEditIndexList.size(); i++) {
                    notEditIndexArr[i] = canNotEditIndexList.get(i);
                }
                EntryGrid grid = (EntryGrid)this.getControl("entryentity");
                grid.setRowLock(Boolean.valueOf(true), notEditIndexArr);
            }
        }
    }

    /**
     * 根据附加区域配置表的字段顺序，把跟区域相关的字段排在最前面 列顺序排序分三步 第一步：按照附加区域配置表的指标说明，完成指标、实际完成时间、自定义字段的填写模块顺序，
     * 再按照配置表的完成情况说明填写模块顺序，最后按照配置表的打分说明填写模块顺序 第二步：完成所有字段的列表数据，根据配置表的其他填写说明，设置字段标题，使其跟配置表一致，但排在后面
     * 第三步：界面表格的列，设置成隐藏，不显示，再把上面两步的字段，一个列对应一个字段的合并为一个列集合
     * 
     * @param conf 附加区域配置表
     */
    public void adjustTabelColOrder(DynamicObject conf) {
        // 收集区域配置中的所有字段
        Map<String, List<Map<String, Object>>> areaCateMap = this.getConfigColMapByCategory(conf);
        // Fields come back grouped by category and ordered 10, 20, 30, then the rest before grid
        // rows are built.
        List<Map<String, Object>> allFieldList = this.getOrderedAllField(areaCateMap);
        List<GridConfigurationRow> beans = this.constructGridConfigBeans(allFieldList);
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Saves the column layout as the grid configuration for this form id and the entryentity
        // grid, then refreshes the grid so the layout shows.
        gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "entryentity", beans);
        this.getView().updateView("entryentity");
    }

    /**
     * 构建配置行模型集合
     * 
     * @param allFieldList 配置区域中所有字段的集合，按列顺序排序后
     * @return 表格列配置行集合
     */
    public List<GridConfigurationRow> constructGridConfigBeans(List<Map<String, Object>> allFieldList) {
        List<GridConfigurationRow> beans = new ArrayList();
        // Keys already emitted as visible rows, so the second pass can hide only the grid fields
        // the configuration did not name.
        Set<String> visiableColSet = new HashSet(16);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        List<FieldEdit> fields = entryGrid.getFieldEdits();
        for (Map<String, Object> fieldMap : allFieldList) {
            if (fieldMap == null) {
                continue;
            }
            String number = (String)fieldMap.get("number");
            // Configured entries with a blank number are skipped, and nothing is matched if the
            // grid has no field edits, though the hidden pass is also skipped then.
            if (HRStringUtils.isBlank(number) || fields == null) {
                continue;
            }
            for (FieldEdit field : fields) {
                String key = field.getKey();
                // Only configured numbers that match a grid field key produce a column; a
                // configured number repeated in the configuration yields one visible row per
                // occurrence.
                if (number.equals(key)) {
                    String customerName = (String)fieldMap.get("customerName");
                    LocaleString displayName = field.getProperty().getDisplayName();
                    // A non-blank customer name from the configuration replaces the field's own
                    // display name as the column title.
                    if (!HRStringUtils.isBlank(customerName)) {
                        displayName = new LocaleString(customerName);
                    }
                    GridConfigurationRow bean = new GridConfigurationRow();
                    bean.setColWidth(0);
                    bean.setFreeze(false);
                    bean.setHide(false);
                    bean.setTextAlign("default");
                    bean.setFieldKey(key);
                    bean.setFieldName(displayName);
                    beans.add(bean);
                    visiableColSet.add(number);
                }
            }
        }
        // 把不需要排序的列设置为隐藏
        if (fields != null) {
            // Example: configured [indicator, realfinishdate] with grid fields [indicator,
            // keyactname, realfinishdate] gives visible indicator and realfinishdate in that
            // order, then keyactname hidden.
            for (FieldEdit field : fields) {
                String key = field.getKey();
                if (visiableColSet.contains(key)) {
                    // 已经填充的定制字段
                    continue;
                }
                GridConfigurationRow bean = new GridConfigurationRow(); 
                bean.setColWidth(0);
                bean.setFreeze(false);
                bean.setHide(true);
                bean.setTextAlign("default");
                bean.setFieldKey(key);
                bean.setFieldName(field.getProperty().getDisplayName());
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * 把附加区域配置表中的各字段按其字段分类区分开，收集到以下的Map对象中。 Map的key为字段分类值，value为该分类下各字段的集合。 例如，一个字段分类为指标说明的各字段集合，做为value,key为“10”。
     * 字段集合的值Map中，包含了字段的标识和客户标识。
     * 
     * @param conf 区域配置表
     * @return 按字段分类分组的字段集合
     */
    public Map<String, List<Map<String, Object>>> getConfigColMapByCategory(final DynamicObject conf) {
        Map<String, List<Map<String, Object>>> areaCateMap = new HashMap(16);
        // conf must be non-null; a configuration without an entryentity collection yields an empty
        // map.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        if (entryEntity != null) {
            for (DynamicObject configCol : entryEntity) {
                String fieldNumber = configCol.getString("areafield.number");
                String fieldCategory = configCol.getString("areafield.category");
                String fieldCustomerName = configCol.getString("fieldcustname");
                // Each category keeps its fields in configuration row order, and a new list is
                // created the first time a category appears.
                List<Map<String, Object>> fieldList = areaCateMap.get(fieldCategory);
                if (fieldList == null) {
                    fieldList = new ArrayList(10);
                }
                Map<String, Object> fieldMap = new HashMap(16);
                // The configuration names this field perfindctr, while the grid column is keyed
                // indicator, so the number is rewritten for constructGridConfigBeans to match it.
                if ("perfindctr".equals(fieldNumber)) {
                    fieldNumber = "indicator";
                }
                fieldMap.put("number", fieldNumber);
                fieldMap.put("customerName", fieldCustomerName);
                fieldList.add(fieldMap);
                areaCateMap.put(fieldCategory, fieldList);
            }
        }
        return areaCateMap;
    }

    /**
     * 对附加区域配置中各个字段集合进行排序
     * 首先以“指标说明”、“完成情况说明”、“打分说明”为顺序，排列各字段集合，再把其他字段的集合和跟再其后
     */
    public List<Map<String, Object>> getOrderedAllField(final Map<String, List<Map<String, Object>>> areaCateMap) {
        List<Map<String, Object>> indicatorDesList = areaCateMap.get(RAREAFIELDREG_CATEGORY_INDICATORDES);
        List<Map<String, Object>> finishDesList = areaCateMap.get(RAREAFIELDREG_CATEGORY_FINISHDES);
        List<Map<String, Object>> scoreDesList = areaCateMap.get(RAREAFIELDREG_CATEGORY_SCOREDES);
        List<Map<String, Object>> otherList = new ArrayList(10);
        // Every category other than 10, 20 and 30, including a null category key, is merged into
        // otherList in HashMap iteration order, so their relative order is not fixed.
        Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = areaCateMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
            if (next == null) {
                continue;
            }
            String key = next.getKey();
            if (!RAREAFIELDREG_CATEGORY_INDICATORDES.equals(key) && !RAREAFIELDREG_CATEGORY_FINISHDES.equals(key)
                    && !RAREAFIELDREG_CATEGORY_SCOREDES.equals(key)) {
                List<Map<String, Object>> value = next.getValue();
                if (value != null) {
                    otherList.addAll(value);
                }
            }
        }
        // Example: groups 10:[a], 20:[b], 30:[c], 40:[d] produce [a, b, c, d]; a missing group
        // adds nothing.
        List<Map<String, Object>> allFieldList = new ArrayList(10);
        this.addALLData(indicatorDesList, allFieldList);
        this.addALLData(finishDesList, allFieldList);
        this.addALLData(scoreDesList, allFieldList);
        this.addALLData(otherList, allFieldList);
        return allFieldList;
    }

    public void addALLData(List<Map<String, Object>> indicatorDesList, List<Map<String, Object>> allFieldList) {
        // Null groups are ignored, so a category absent from the configuration leaves the result
        // unchanged.
        if (indicatorDesList != null) {
            allFieldList.addAll(indicatorDesList);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncindicator":
                DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
                // Passes the current grid rows to the service to sync their indicator information
                // for the attached area.
                APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.ATTACH_AREA, null);
                break;
            case "submitvalid":
                ObjEvaluationUtils.validateAreaMustEnterField(this.getView(), args);
                break;
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    // A successful save hides the operation's result message; failed saves keep
                    // theirs.
                    operationResult.setShowMessage(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化重点工作评价明细表
     */
    private void initIndicatorEntry(FormShowParameter parameter) {
        Long areaId = (Long)parameter.getCustomParam("area");
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.ATTACH_AREA);
        // On the first node and role, values are taken from the indicator records themselves;
        // otherwise they come from the previous role's last task records, excluding cross
        // evaluation, keyed by indicator id.
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        if (firstNodeAndRole) {
            this.addEntryRowAndSetInitData(indicatorDys);
        } else {
            Map<Long, DynamicObject> indEvalRecordMap =
                APP_SERVICE.queryIndEvalRecordOfPreRoleLastTaskNotCross(taskId, AreaRegEnum.ATTACH_AREA);
            this.addEntryRowAndSetInitData(indicatorDys, indEvalRecordMap);
        }
    }

    /**
     * 添加明细数据
     * 
     * @param indicatorDys 重点工作对象数组
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys) {
        // Columns are declared in the order indicator, realfinishdate, customfield, and each
        // addRow below must supply values in that same order.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("indicator", new Object[0]);
        vs.addField("realfinishdate", new Object[0]);
        vs.addField("customfield", new Object[0]);
        for (DynamicObject indicator : indicatorDys) {// 填充指标的完成情况和自定义字段
            // Skips null indicators and those without a primary key or with id 0, so such entries
            // create no row.
            if (indicator != null && indicator.getPkValue() != null && indicator.getLong("id") != 0) {
                Object realfinishdate = indicator.get("realfinishdate");
                // A null custom field is stored as an empty string, while a null finish date stays
                // null.
                Object customField = indicator.get("customfield") == null ? "" : indicator.get("customfield");
                vs.addRow(new Object[] {indicator.getPkValue(), realfinishdate, customField});
            }
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // 插入单据体数据
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 添加明细数据
     * 
     * @param indicatorDys 重点工作对象数组
     * @param indEvalRecordMap 指标评价对象明细
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys,
        Map<Long, DynamicObject> indEvalRecordMap) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("indicator", new Object[0]);
        vs.addField("realfinishdate", new Object[0]);
        vs.addField("customfield", new Object[0]);
        for (DynamicObject indicator : indicatorDys) {// 填充指标的完成情况和自定义字段
            if (indicator != null && indicator.getPkValue() != null && indicator.getLong("id") != 0) {
                Object realfinishdate = null;
                Object customfield = "";
                if (indEvalRecordMap != null) {
                    // The map is looked up by the indicator's primary key, so a row gets carried
                    // values only when a record exists for that key; otherwise it keeps a null
                    // date and an empty custom field.
                    DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
                    if (finishRecord != null) {
                        realfinishdate = finishRecord.get("realfinishdate");
                        customfield = finishRecord.get("customfield") == null ? ""
                            : finishRecord.get("customfield");
                    }
                }
                vs.addRow(new Object[] {indicator.getPkValue(), realfinishdate, customfield});
            }
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // 插入单据体数据
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }

    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Row clicks on the grid reach entryRowClick, and the two vector controls reach click.
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[] {"collapsevector", "expandvector"});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();// 获取点击事件源对象
        String key = source.getKey();// 获取事件源标识
        switch (key) {
            case "collapsevector":
                // 收起表格
                this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity", "collapsevector"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"expandvector"});
                break;
            case "expandvector":
                // 展开表格
                this.getView().setVisible(Boolean.TRUE, new String[] {"entryentity", "collapsevector"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"expandvector"});
                break;
            default:
                break;
        }

    }
    
    @Override
    public void entryRowClick(final RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
            IFormView view = this.getView();
            // Opens the empty ap page using the area title that setTitleAndTips cached under this
            // key.
            IndicatorDetailUtils.showEmptyap(view, "attachAreaTitleCacheKey");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // Used as the only element of the dirty and business-change flag arrays set on the
                // header and on every grid row before the save runs.
                long max = 0x7fffffffL;
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.getDataEntityState().setDirtyFlags(new long[] {max});
                dataEntity.getDataEntityState().setBizChangeFlags(new long[] {max});
                DynamicObjectCollection recordEntry = dataEntity.getDynamicObjectCollection("entryentity");
                if (recordEntry != null) {
                    // One timestamp is taken before the loop, so every row gets the same
                    // indmodifytime.
                    Date currDate = new Date();
                    for (int i = 0; i < recordEntry.size(); i++) {
                        DynamicObject dynamicObject = recordEntry.get(i);
                        dynamicObject.set("indmodifytime", currDate);
                        dynamicObject.getDataEntityState().setDirtyFlags(new long[] {max});
                        dynamicObject.getDataEntityState().setBizChangeFlags(new long[] {max});
                    }
                }
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // The replace path applies only in EDIT status when the page entity has a null or
                // 0 primary key; with a real key such as 1234 the normal save proceeds.
                if (OperationStatus.EDIT == status) {
                    Long pkValue = (Long)this.getView().getModel().getDataEntity().getPkValue();
                    // 已有主键，直接走普通保存
                    if (pkValue == null || 0L == pkValue) {
                        Long areaId = (Long)(this.getView().getFormShowParameter().getCustomParam("area"));
                        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
                        boolean flag = APP_SERVICE.isExistsAreaRecordByTaskAndAreaId(taskId, areaId,
                            AssessRuleConstants.ATTACH_AREA_PK);
                        // When a record already exists for this task and area, it is deleted, the
                        // current entity is saved through the service, and the normal save is
                        // cancelled; with no existing record the normal save continues.
                        if (flag) {
                            APP_SERVICE.deleteAreaRecordByTaskAndAreaId(taskId, areaId,
                                AssessRuleConstants.ATTACH_AREA_PK);
                            APP_SERVICE.saveAreaRecord(dataEntity, AssessRuleConstants.ATTACH_AREA_PK);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
