/*
 * Builds the column metadata of the dynamic entry grid "entryentity" while custom control metadata
 * loads. drawDynamicEntry first clears the saved grid configuration. It then joins the field
 * descriptor maps in a fixed order (person fields, the operation column, the plan's adjustment
 * fields, and the fixed suffix task-status column), and createEntryAp turns each map into a grid
 * item. The operation column becomes an OperationColumnAp, while every other map becomes an
 * EntryFieldAp whose typed Field comes from createFieldByPropType, keyed by "proptype". The
 * serialized columns go back through args. The descriptors for the operation column and task
 * status are static and built once, so their captions are resolved at class initialization, not
 * per call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils;

import java.util.ArrayList;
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
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * @title 绘制绩效调整明细分录的工具类
 */
public class EvalAdjDrawEntryUtil {

    /**
     * Descriptor of the operation column. Its "operation" value is what createEntryFieldAp tests
     * to take the operation-column branch, so it needs no visible, lock or proptype entries.
     */
    private static final Map<String, Object> OPERATE_FIELD = new HashMap<>(16);

    /**
     * 评估状态字段
     */
    private static final Map<String, Object> TASKSTATUS_FIELD = new HashMap<>(16);

    /**
     * Columns that are always appended after the adjustment fields. The static block fills it with
     * the task-status descriptor only.
     */
    private static final List<Map<String, Object>> ENTRY_FIXED_SUFFIX_FIELDS_LIST =
            new ArrayList<>(10);

    /**
     * Maximum length used for every text-like field type built below.
     */
    private static final int MAX_MULTI_LAN_TEXT_LENGTH = 1000;

    static {
        OPERATE_FIELD.put("id", "operationcolumnap");
        OPERATE_FIELD.put("name", ResManager
                .loadKDString("详情模式", "EvalAdjDrawEntryUtil_0", "opmc-epa-formplugin", new Object[0]));
        OPERATE_FIELD.put("key", "operationcolumnap");
        OPERATE_FIELD.put("operation", "operationcolumnap");
        TASKSTATUS_FIELD.put("id", "taskstatus");
        TASKSTATUS_FIELD.put("name",
                ResManager.loadKDString("状态", "EvalAdjDrawEntryUtil_1", "opmc-epa-formplugin", new Object[0]));
        TASKSTATUS_FIELD.put("key", "taskstatus");
        TASKSTATUS_FIELD.put("proptype", FieldTypeEnum.Combo);
        TASKSTATUS_FIELD.put("mustinput", Boolean.FALSE);
        TASKSTATUS_FIELD.put("visible", Boolean.TRUE);
        TASKSTATUS_FIELD.put("lock", Boolean.TRUE);
        ENTRY_FIXED_SUFFIX_FIELDS_LIST.add(TASKSTATUS_FIELD);
    }

    /**
     * 创建明细的行列
     *
     * @param args 初始化参数
     */
    public static void drawDynamicEntry(LoadCustomControlMetasArgs args,
            List<Map<String, Object>> empPersonInfoFields, // 人员信息字段
            List<Map<String, Object>> adjFields) { // 方案的绩效字段

        // 释放动态列表中对应字段的历史缓存
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // The column set differs per plan, so stored column settings for this entry are removed
        // before the new columns are built.
        gridConfigDAO.deleteGridConfig("epa_evaloverall", "entryentity");

        // 人员信息字段、操作列、绩效字段、固定后缀字段依次合并为分录列
        List<Map<String, Object>> mergedEntryFields =
                Stream.of(empPersonInfoFields, Collections.singletonList(OPERATE_FIELD), adjFields,
                        ENTRY_FIXED_SUFFIX_FIELDS_LIST).flatMap(Collection::stream).collect(Collectors.toList());

        EntryAp entryAp = createEntryAp(args, mergedEntryFields);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        // Only the columns and the selection-checkbox setting of the generated control are kept,
        // under id "entryentity" so they attach to that entry. createControl is called once for
        // each value.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        // The map is handed back through the load-metadata args, which is how the built columns
        // reach the form.
        args.getItems().add(mapEntry);
    }

    /**
     * 创建EntryAp
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, List<Map<String, Object>> entryFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        // The grid shows a sequence column and a row checkbox, allows selecting several rows, and
        // is paged at 20 rows per page (page type "1", as commented below).
        entryAp.setOrderAndFilter(0);
        entryAp.setMulti(true);
        entryAp.setToolbarLocation("1");
        entryAp.setSplitPage(true);
        // 1：分页
        entryAp.setPageType("1");
        entryAp.setPageRow(20);
        createEntryFieldAp(args, entryAp, entryFields);
        return entryAp;
    }

    /**
     * 创建EntryFieldAp
     */
    private static void createEntryFieldAp(LoadCustomControlMetasArgs args, EntryAp entryAp,
            List<Map<String, Object>> entryFields) {
        // Each descriptor becomes exactly one grid item, added in list order.
        for (int i = 0; i < entryFields.size(); i++) {
            Map<String, Object> fieldInfo = entryFields.get(i);
            String id = (String)fieldInfo.get("id");
            String key = (String)fieldInfo.get("key");
            String name = (String)fieldInfo.get("name");
            String operation = (String)fieldInfo.get("operation");
            Boolean visible = (Boolean)fieldInfo.get("visible");
            // A map is an operation column only when its "operation" equals "operationcolumnap".
            // The isEmpty check keeps null from reaching equals.
            if (!HRStringUtils.isEmpty(operation) && operation.equals("operationcolumnap")) {
                // 操作列的Ap与普通字段不同，这里单独新增一个操作列
                OperationColumnAp operationColumnAp = new OperationColumnAp();
                operationColumnAp.setId(id);
                operationColumnAp.setKey(key);
                operationColumnAp.setName(new LocaleString(name));

                // The column has a single item with operation key "detail" and an empty caption,
                // shown with an icon in a 50px column.
                OperationColItem operationColItem = new OperationColItem();
                operationColItem.setId("detail");
                operationColItem.setOperationKey("detail");
                operationColItem.setOperationName(new LocaleString(""));
                operationColItem.setShowStyle(1);
                operationColItem.setIcon("kdfont kdfont-chakanxiangqing");
                operationColumnAp.setOperationColItems(Collections.singletonList(operationColItem));
                operationColumnAp.setWidth(new LocaleString("50px"));
                entryAp.getItems().add(operationColumnAp);
            } else {
                // 实例化
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                // 是否可见
                entryFieldAp.setVisible(visible ? "init,new,edit,view,submit,audit" : "");
                // 是否锁定
                Boolean editable = (Boolean)fieldInfo.get("lock");
                // A true "lock" locks the field in new and edit too, which makes it read-only
                // everywhere, as for task status. A false "lock" leaves it editable in new and
                // edit only. The value must not be null.
                if (editable) {
                    entryFieldAp.setLock("new,edit,view,submit,audit");
                } else {
                    entryFieldAp.setLock("view,submit,audit");
                }
                // 唯一标识
                entryFieldAp.setId(id);
                // 字段的key，不能重复
                entryFieldAp.setKey(key);
                // 显示小数末尾的零
                entryFieldAp.setNoDisplayScaleZero(false);
                // 本地化名称
                entryFieldAp.setName(new LocaleString(name));

                // The field carries the data-type settings such as length, precision and combo
                // options, while the EntryFieldAp holds the display settings.
                entryFieldAp.setField(createField(fieldInfo));
                 entryFieldAp.isFireUpdEvt();
                // 宽度为100px
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryAp.getItems().add(entryFieldAp);
            }
        }
    }

    /**
     * 创建字段，以同时兼具表头字段和明细字段的完整property
     *
     * @return Field
     */
    private static Field createField(Map<String, Object> fieldInfo) {
        // Type-specific settings come first in createFieldByPropType. The id, key, name and
        // must-input flag are then set the same way for every type.
        String id= (String)fieldInfo.get("id");
        String key = (String)fieldInfo.get("key");
        String name = (String)fieldInfo.get("name");
        Boolean mustInput = (Boolean)fieldInfo.get("mustinput");
        Field field = createFieldByPropType(fieldInfo);
        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        return field;
    }

    private static Field createFieldByPropType(Map<String, Object> fieldInfo) {
        String id= (String)fieldInfo.get("id");
        String key = (String)fieldInfo.get("key");
        String name = (String)fieldInfo.get("name");
        FieldTypeEnum fieldTypeEnum = (FieldTypeEnum)fieldInfo.get("proptype");
        Boolean mustInput = (Boolean)fieldInfo.get("mustinput");
        Field field;
        int max = 0;
        int min = 0 ;
        // Switching on a null "proptype" throws NullPointerException. A type not listed here ends
        // in KDBizException, so each descriptor must name a supported type.
        switch (fieldTypeEnum) {
            case Text: {
                TextField textField = new TextField();
                // 最大长度1000，最小0
                max = MAX_MULTI_LAN_TEXT_LENGTH;
                min = 0;
                textField.setMaxLength(max);
                textField.setMinLength(min);
                textField.setEditStyle(0);
                field = textField;
                break;
            }
            case Combo: {
                ComboField comboField = new ComboField();
                // Only keys "batcl" and "atcl" take options from the descriptor's "comboitem"
                // list, which must then be non-null. Other combo keys, except taskstatus, get no
                // options.
                if (HRStringUtils.equals(key, "batcl") || HRStringUtils.equals(key, "atcl")) {
                    List<ComboItem> comboItems = (List<ComboItem>)fieldInfo.get("comboitem");
                    comboField.getItems().addAll(comboItems);
                }
                // 评估状态列
                if (HRStringUtils.equals(key, "taskstatus")) {
                    List<ComboItem> comboItems = getTaskStatusComboList();
                    comboField.getItems().addAll(comboItems);
                }
                field = comboField;
                break;
            }
            case Date: {
                field = new DateField();
                break;
            }
            case Boolean: {
                field = new CheckBoxField();
                break;
            }
            case Decimal: {
                // "scale" must be present. Precision is the scale plus 13, so scale 2 gives
                // precision 15, leaving 13 integer digits. The data scope is only set when it is
                // non-empty.
                int numAccuracy = (int)fieldInfo.get("scale");
                String dataScope = (String)fieldInfo.get("datascope");
                DecimalField decimalField = new DecimalField();
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setZeroShow(true);
                if (HRStringUtils.isNotEmpty(dataScope)) {
                    decimalField.setDataScope(dataScope);
                }
                field = decimalField;
                break;
            }
            case TextAreaProp: {
                TextAreaField textAreaField = new TextAreaField();
                max = MAX_MULTI_LAN_TEXT_LENGTH;
                min = 0;
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                textAreaField.setEditStyle(0);
                field = textAreaField;
                break;
            }
            // Both types map to the same multi-line multilingual text field.
            case MuliLangGlTextProp:
            case LargeTextProp: {
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(true);
                max = MAX_MULTI_LAN_TEXT_LENGTH;
                min = 0;
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                muliLangTextField.setEditStyle(0);
                field = muliLangTextField;
                break;
            }
            case MuliLangText: {
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // Here the multi-line flag follows the descriptor's "mustinput" value.
                muliLangTextField.setMutiLine(mustInput);
                max = MAX_MULTI_LAN_TEXT_LENGTH;
                min = 0;
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                muliLangTextField.setEditStyle(0);
                field = muliLangTextField;
                break;
            }
            case Integer: {
                IntegerField integerField = new IntegerField();
                field = integerField;
                break;
            }
            default:
                throw new KDBizException(ResManager
                    .loadKDString("未知的字段类型!","EvalAdjDrawEntryUtil_2","opmc-epa-formplugin" ,new Object[0]));
        }

        return field;
    }


    /**
     * 获取评估状态 所有的  已经评估、未评估等等。
     * @return  List<ComboItem>
     */
    private static List<ComboItem> getTaskStatusComboList() {
        // Four options, in the order waiting, processing, processed and returned. Values are
        // FlowRuTaskStatusEnum codes, so a stored task status shows a caption only when it equals
        // one of these codes.
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboItem comboItem0 = new ComboItem();
        comboItem0.setCaption(new LocaleString(ResManager
                .loadKDString("待评估","EvalAdjDrawEntryUtil_3","opmc-epa-formplugin" ,new Object[0])));
        comboItem0.setValue(FlowRuTaskStatusEnum.WAITING.getCode());
        comboItems.add(comboItem0);

        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(ResManager
                .loadKDString("评估中","EvalAdjDrawEntryUtil_4","opmc-epa-formplugin" ,new Object[0])));
        comboItem1.setValue(FlowRuTaskStatusEnum.PROCESSING.getCode());
        comboItems.add(comboItem1);

        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ResManager
                .loadKDString("已评估","EvalAdjDrawEntryUtil_5","opmc-epa-formplugin" ,new Object[0])));
        comboItem2.setValue(FlowRuTaskStatusEnum.PROCESSED.getCode());
        comboItems.add(comboItem2);

        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("已退回","EvalAdjDrawEntryUtil_6","opmc-epa-formplugin" ,new Object[0])));
        comboItem3.setValue(FlowRuTaskStatusEnum.RETURNED.getCode());
        comboItems.add(comboItem3);
        return comboItems;
    }
}
