/*
 * Builds the column metadata for the dynamic entry grid "entryentity" on the "epa_evaloverall"
 * form from lists of field-descriptor maps. Each map is read through the keys id, key, name,
 * proptype, mustinput, visible, lock, operation, scale and comboitem. assembleToListFields orders
 * one set of descriptors around fixed static descriptors. drawDynamicEntry merges two descriptor
 * lists and turns them into an EntryAp through createEntryAp, createEntryFieldAp, createField and
 * createFieldByPropType. It then copies that control's columns into the load arguments. The static
 * descriptor maps and lists are built once in the static block and shared by every call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * @Description: 绘制综合评估动态列表录入界面工具类
 */
public class EvaluteOverallDrawEntryUtil {

    /**
     * Descriptors placed first by assembleToListFields; nothing in this class adds to it.
     */
    private static final List<Map<String, Object>> ENTRY_FIXED_PREFIX_FIELDS_LIST = new ArrayList<>(10);
    private static final Map<String, Object> NAME_FIELD = new HashMap<>(16);
    private static final Map<String, Object> NUMBER_FIELD = new HashMap<>(16);
    private static final Map<String, Object> ADMINORG_FIELD = new HashMap<>(16);
    private static final Map<String, Object> POSITION_FIELD = new HashMap<>(16);
    private static final Map<String, Object> ADMINORG_SORT_FIELD = new HashMap<>(16);
    private static final Map<String, Object> POSITION_INDEX_FIELD = new HashMap<>(16);
    /**
     * Descriptor for the detail column; its "operation" value equals OPERATION, which sends it
     * down the operation-column branch of createEntryFieldAp instead of becoming a data field.
     */
    private static final Map<String, Object> OPERATE_FIELD = new HashMap<>(16);
    /**
     * Descriptors appended last by assembleToListFields; after static initialisation it holds only
     * TASKSTATUS_FIELD.
     */
    private static final List<Map<String, Object>> ENTRY_FIXED_SUFFIX_FIELDS_LIST = new ArrayList<>(10);
    private static final Map<String, Object> TASKSTATUS_FIELD = new HashMap<>(16);
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String OPERATION = "operationcolumnap";
    private static final String NODE = "node";
    /**
     * Lock list used when a descriptor's "lock" flag is true; it names two more statuses (new,
     * edit) than NORMAL_LOCK_STR.
     */
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";
    private static final String NORMAL_LOCK_STR = "view,submit,audit";
    /**
     * A visible descriptor gets the full status list; a hidden one gets the empty string.
     */
    private static final String VISIBLE_TRUE_STR = "init,new,edit,view,submit,audit";
    private static final String VISIBLE_FALSE_STR = "";
    /**
     * Maximum length applied to every text-like field type built in createFieldByPropType.
     */
    private static final int MAX_MULTI_LAN_TEXT_LENGTH = 1000;
    private static final ActEvalObjOverallApplicationService APP_SERVICE  = ActEvalObjOverallApplicationService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    static {
        // No proptype, visible or lock entries are needed here, because the operation branch reads
        // only id, key and name.
        OPERATE_FIELD.put("id", "operationcolumnap");
        OPERATE_FIELD.put("name", ResManager.loadKDString("详情模式","EvaluteOverallDrawEntryUtil_0", "opmc-epa-formplugin" ,  new Object[0]));
        OPERATE_FIELD.put("key", "operationcolumnap");
        OPERATE_FIELD.put("operation", OPERATION);


        // The key "taskstatus" is what makes createFieldByPropType fill this combo from
        // getTaskStatusComboList, and its lock value of true selects ALL_LOCK_STR.
        TASKSTATUS_FIELD.put("id", "taskstatus");
        TASKSTATUS_FIELD.put("name", ResManager.loadKDString("状态","EvaluteOverallDrawEntryUtil_1", "opmc-epa-formplugin" ,  new Object[0]));
        TASKSTATUS_FIELD.put("key", "taskstatus");
        TASKSTATUS_FIELD.put("proptype", FieldTypeEnum.Combo);
        TASKSTATUS_FIELD.put("mustinput", false);
        TASKSTATUS_FIELD.put("visible", true);
        TASKSTATUS_FIELD.put("lock", true);
        ENTRY_FIXED_SUFFIX_FIELDS_LIST.add(TASKSTATUS_FIELD);

    }
    /**
     * 绘制动态列表录入界面
     */
    public static void drawDynamicEntry(LoadCustomControlMetasArgs args, List<Map<String,Object>> empPersonInfoFields, List<Map<String,Object>> entryFields){
        // The event source must be a FormShowParameter; any other source type throws
        // ClassCastException.
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        List<Map<String, Object>> taskList = getTaskList(formShowParameter);
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Stored grid settings for this form's entryentity grid are removed before the columns are
        // regenerated, so a stored layout is not applied on top of the new column set.
        gridConfigDAO.deleteGridConfig("epa_evaloverall", "entryentity");
        // Person-info descriptors come first and entry descriptors second; this order becomes the
        // left-to-right column order.
        List<Map<String, Object>> mergedEntryFields = Stream.of(empPersonInfoFields, entryFields).flatMap(Collection::stream).collect(Collectors.toList());
        EntryAp entryAp = createEntryAp(args,mergedEntryFields);
        Map<String,Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id","entryentity");
        // The item id matches the EntryAp key, so the columns and the selection-checkbox setting
        // are applied to the entryentity grid; only these two entries of the built control are
        // passed on.
        mapEntry.put("columns",entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox",entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);

    }

    /**
     * Configures the grid to show a sequence column and selection checkboxes, to allow
     * multi-select, and to page its rows 20 at a time. It then adds one column per descriptor.
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args,List<Map<String,Object>> entryFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setToolbarLocation("1");
        entryAp.setSplitPage(true);
        entryAp.setPageType("1");
        entryAp.setPageRow(20);
        createEntryFieldAp(args,entryAp,entryFields);
        return entryAp;
    }

    private static void createEntryFieldAp(LoadCustomControlMetasArgs args, EntryAp entryAp,List<Map<String,Object>> entryFields) {
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        List<Map<String, Object>> taskList = getTaskList(formShowParameter);
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        // taskId is null when getTaskList returns no tasks, for example when
        // "batchTaskId" is absent.
        Long taskId = taskIdList.isEmpty() ? null : taskIdList.get(0);
        // Each descriptor becomes exactly one column, in list order.
        for(int i=0;i<entryFields.size();i++){
            Map<String, Object> fieldInfo = entryFields.get(i);
            String id = (String)fieldInfo.get("id");
            String key = (String)fieldInfo.get("key");
            String name = (String)fieldInfo.get("name");
            String operation = (String) fieldInfo.get("operation");
            Boolean visible = (Boolean) fieldInfo.get("visible");
            // Only a descriptor whose "operation" equals OPERATION becomes an operation column;
            // every other descriptor becomes a data column.
            if(!HRStringUtils.isEmpty(operation) && operation.equals(OPERATION)){
                OperationColumnAp operationColumnAp = new OperationColumnAp();
                operationColumnAp.setId(id);
                operationColumnAp.setKey(key);
                operationColumnAp.setName(new LocaleString(name));
                // The column holds a single item keyed "detail", with an empty caption and an
                // icon.
                OperationColItem operationColItem = new OperationColItem();
                operationColItem.setId("detail");
                operationColItem.setOperationKey("detail");
                operationColItem.setOperationName(new LocaleString(""));
                operationColItem.setShowStyle(1);
                operationColItem.setIcon("kdfont kdfont-chakanxiangqing");
                operationColumnAp.setOperationColItems(Collections.singletonList(operationColItem));
                entryAp.getItems().add(operationColumnAp);
            }
            else {
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                // Non-operation descriptors must carry a Boolean "visible"; a missing value fails
                // when it is unboxed. For example, visible false gives "", so the column is shown
                // in no status.
                entryFieldAp.setVisible(visible?VISIBLE_TRUE_STR:VISIBLE_FALSE_STR);
                // "lock" must likewise be present. True selects ALL_LOCK_STR and false selects
                // NORMAL_LOCK_STR.
                Boolean editable = (Boolean) fieldInfo.get("lock");
                if (editable){
                    entryFieldAp.setLock(ALL_LOCK_STR);
                }else {
                    entryFieldAp.setLock(NORMAL_LOCK_STR);
                }
                entryFieldAp.setId(id);
                entryFieldAp.setKey(key);
                entryFieldAp.setNoDisplayScaleZero(false);

                entryFieldAp.setName(new LocaleString(name));

                // The field's type and its type-specific settings come from the descriptor's
                // proptype.
                entryFieldAp.setField(createField(fieldInfo));

                entryFieldAp.isFireUpdEvt();
                entryAp.getItems().add(entryFieldAp);
            }
        }
    }
    /**
     * 获取报活动评估任务
     */
    private static List<Map<String,Object>> getTaskList(FormShowParameter formShowParameter){

        // "batchTaskId" must be a String holding a long. A value of another type throws
        // ClassCastException, and non-numeric text throws NumberFormatException.
        Object batchTaskIdObj = formShowParameter.getCustomParam("batchTaskId");
        if(batchTaskIdObj != null){
            Long batchTaskId = Long.parseLong((String)batchTaskIdObj);
            // Tasks are limited to the same four statuses that getTaskStatusComboList captions, so
            // each returned status has a combo entry.
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(
                    FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        }
       // An absent parameter yields an empty list, not a query.
       return  new ArrayList<>(10);
    }
    /**
     *
     * 根据字段属性创建Field类型对象
     */
    private static Field createField(Map<String,Object> fieldInfo){
        // createFieldByPropType handles the per-type settings. After that, id, key, name and
        // mustinput are set the same way on whatever field it returns.
        String id = (String)fieldInfo.get("id");
        String key = (String)fieldInfo.get("key");
        String name = (String)fieldInfo.get("name");
        Boolean mustInput = (Boolean) fieldInfo.get("mustinput");
        Field field = createFieldByPropType(fieldInfo);
        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        return field;
    }

    /**
     * 根据字段类型创建不同Field类型实例
     */
    private static Field createFieldByPropType(Map<String,Object> fieldInfo){
        String id = (String)fieldInfo.get("id");
        String key = (String)fieldInfo.get("key");
        String name = (String)fieldInfo.get("name");
        // proptype must be a FieldTypeEnum. A null value makes the switch throw
        // NullPointerException, and any type without a case below throws KDBizException.
        FieldTypeEnum fieldTypeEnum = (FieldTypeEnum) fieldInfo.get("proptype");
        Boolean mustInput = (Boolean) fieldInfo.get("mustinput");
        int min = 0;
        int max = 0;
        switch (fieldTypeEnum){
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // For this type the mustinput flag also decides multi-line display, so a required
                // multilingual text field is multi-line.
                muliLangTextField.setMutiLine(mustInput);
                muliLangTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Integer:
                return new IntegerField();
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                textField.setMinLength(min);
                return textField;
            case Combo:
                ComboField comboField = new ComboField();
                // Only the key "ole" takes its items from the descriptor's "comboitem" list, and
                // only "taskstatus" gets the fixed status list; any other key yields a combo with
                // no items.
                if (HRStringUtils.equals(key,"ole")) {
                    List<ComboItem> comboItems = (List<ComboItem>) fieldInfo.get("comboitem");
                    comboField.getItems().addAll(comboItems);
                }
                if (HRStringUtils.equals(key,"taskstatus")) {
                    List<ComboItem> comboItems = getTaskStatusComboList();
                    comboField.getItems().addAll(comboItems);
                }
                return comboField;
            case Date:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // "scale" must be an Integer. Precision adds 13 integer digits to the scale; for
                // example, scale 2 gives precision 15 and scale 2.
                int numAccuracy = (int)fieldInfo.get("scale");
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setZeroShow(true);
                return decimalField;
            case TextAreaProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                textAreaField.setMinLength(min);
                return textAreaField;
            // Unlike MuliLangText, this type and LargeTextProp are always multi-line, whatever
            // mustinput says.
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            case LargeTextProp:
                MuliLangTextField lamuliLangTextField = new MuliLangTextField();
                lamuliLangTextField.setMutiLine(true);
                lamuliLangTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                lamuliLangTextField.setMinLength(min);
                return lamuliLangTextField;
            default: throw new KDBizException(ResManager.loadKDString("未知的字段类型!","EvaluteOverallDrawEntryUtil_2", "opmc-epa-formplugin" ,  new Object[0]));
        }
    }
    /**
     * Returns a new list ordered as prefix, node descriptors, the detail column, summary
     * descriptors, then taskstatus. For example, two node and three summary descriptors give 7
     * entries, with the detail column at index 2. The maps inside are the shared static ones, not
     * copies, so changing one affects every later call.
     */
    public static  List<Map<String,Object>> assembleToListFields( List<Map<String, Object>> evalObjNodeFieldsList ,  List<Map<String, Object>> sumConfFieldsList){
        List<Map<String,Object>> fields = new ArrayList<>(10);
        fields.addAll(ENTRY_FIXED_PREFIX_FIELDS_LIST);
        fields.addAll(evalObjNodeFieldsList);
        fields.add(OPERATE_FIELD);
        fields.addAll(sumConfFieldsList);
        fields.addAll(ENTRY_FIXED_SUFFIX_FIELDS_LIST);
        return fields;
    }
    /**
     * Builds the four taskstatus options in a fixed order: waiting, processing, processed,
     * returned. Each option's value is its FlowRuTaskStatusEnum code.
     */
    private static List<ComboItem> getTaskStatusComboList() {
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboItem comboItem0 = new ComboItem();
        comboItem0.setCaption(new LocaleString(ResManager.loadKDString("待评估","EvaluteOverallDrawEntryUtil_3", "opmc-epa-formplugin" ,  new Object[0])));
        comboItem0.setValue(FlowRuTaskStatusEnum.WAITING.getCode());
        comboItems.add(comboItem0);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("评估中","EvaluteOverallDrawEntryUtil_4", "opmc-epa-formplugin" ,  new Object[0])));
        comboItem1.setValue(FlowRuTaskStatusEnum.PROCESSING.getCode());
        comboItems.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("已评估","EvaluteOverallDrawEntryUtil_5", "opmc-epa-formplugin" ,  new Object[0])));
        comboItem2.setValue(FlowRuTaskStatusEnum.PROCESSED.getCode());
        comboItems.add(comboItem2);
        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("已退回","EvaluteOverallDrawEntryUtil_6", "opmc-epa-formplugin" ,  new Object[0])));
        comboItem3.setValue(FlowRuTaskStatusEnum.RETURNED.getCode());
        comboItems.add(comboItem3);
        return comboItems;
    }



}
