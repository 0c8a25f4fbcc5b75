/*
 * Builds runtime layout metadata for assessment-rule area forms from a configuration object whose
 * "entryentity" rows each point at an area field with its number, property type, length limits,
 * data scope, must-input flag and a custom caption. The draw methods turn each row into a grid
 * column (EntryFieldAp) or a panel field (FieldAp), build the Field through assembleField or
 * assembleGenField and then createField or createGenField, and add a map keyed by "id" to
 * args.getItems() carrying the generated "columns" or "items". Decimal sizing comes from the
 * "numaccuracy" custom parameter of the form show parameter, and each decimal built here gets a
 * precision of that value plus 13. Other helpers build metadata-update maps for decimal controls,
 * set visibility, titles and hover tips on an already open view, and check numeric strings. The
 * class holds no mutable state; its fields are constants.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FieldgroupPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFieldEnterBo;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.impl.DrawAreaStyleServiceImpl;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * All members are static, and the class implements AreaFieldConstants only so that the interface's
 * constants can be used without qualification.
 */
public class DrawAreaUtils implements AreaFieldConstants {

    /**
     * 全字段锁定不可编辑。
     */
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";
    /**
     * Used by the permission-driven panel drawers when a field may be modified: unlike
     * ALL_LOCK_STR it leaves out new and edit, so the field stays open in those states and is
     * locked in view, submit and audit.
     */
    private static final String NORMAL_LOCK_STR = "view,submit,audit";

    /**
     * Public name for the lock string that grid columns get in createEntryAp and
     * customDrawAreaOfAssignIndicator; because it equals ALL_LOCK_STR, those columns are locked in
     * every listed status.
     */
    public static final String LOCK_STR = ALL_LOCK_STR;

    /**
     * Field numbers whose panel FieldAp gets setFireUpdEvt(true) in all four panel drawers, so
     * edits to these quantity fields raise update events; the other panel fields do not.
     */
    private static final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare",
        "qualitybase", "qualityres");

    /**
     * Sets the area caption first, then adds one grid column per configuration row in row order,
     * and finally sends only the "columns" part of the generated entry metadata under the existing
     * control id "entryentity". It has no ignore list, sequence column or lock. args.getSource()
     * must be a FormShowParameter whose "numaccuracy" custom parameter is a String holding an
     * integer; otherwise the cast or Integer.parseInt inside assembleField fails.
     */
    public static void drawArea(LoadCustomControlMetasArgs args, DynamicObject conf) {
        setAreaNameByConfDynObj(args, conf);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");

        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();

            // The area field number serves as both id and key, so the column key matches the key
            // of the Field that assembleField builds from the same area field.
            String fieldKey = fieldInfo.getString("areafield.number");
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.isFireUpdEvt();

            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

            // Must-input here comes from the area field's own "ismustinput" flag and not from any
            // permission data.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter)args.getSource()));

            entryAp.getItems().add(entryFieldAp);
        }

        // Only the column definitions are passed on; the map is tied to the grid by the id
        // "entryentity".
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * Adds a caption update for the label "lblareaname" from "areacustname". It is called first by
     * drawArea, setCustomAreaFieldNameByConf and both createEntryAp variants, so each of those
     * also sets the area title.
     */
    private static void setAreaNameByConfDynObj(LoadCustomControlMetasArgs args, DynamicObject conf) {
        Object customName = conf.get("areacustname");
        Map<String, Object> mapAreaName = new HashMap<>(16);
        mapAreaName.put("id", "lblareaname");
        mapAreaName.put("caption", customName);
        args.getItems().add(mapAreaName);
    }

    /**
     * Only relabels controls that already exist: for each configuration row it sends a caption
     * keyed by the area field number, and it creates no fields. The caption order follows HashMap
     * iteration, not row order.
     */
    public static void setCustomAreaFieldNameByConf(LoadCustomControlMetasArgs args, DynamicObject conf) {

        setAreaNameByConfDynObj(args, conf);

        DynamicObjectCollection collection = conf.getDynamicObjectCollection("entryentity");
        // Collectors.toMap throws IllegalStateException if two rows share an area field number,
        // and NullPointerException if a row's "fieldcustname" is null, because it merges into a
        // HashMap that rejects null values.
        Map<String, Object> areaFieldNumberAndNameMap =
            collection.stream().collect(Collectors.toMap((dyn) -> dyn.getString("areafield.number"), (dyn) -> dyn.get("fieldcustname")));
        for (Map.Entry<String, Object> entry : areaFieldNumberAndNameMap.entrySet()) {
            Map<String, Object> mapAreaName = new HashMap<>(4);
            mapAreaName.put("id", entry.getKey());
            mapAreaName.put("caption", entry.getValue());
            args.getItems().add(mapAreaName);
        }

    }

    /**
     * Builds the Field for one configuration row: createField picks the concrete type from
     * "proptype", and this method then sets id and key from the area field number, the caption
     * from the row's custom name and must-input from the area field's "ismustinput". The
     * "numaccuracy" parameter is parsed again on every call, once per row.
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // 常规属性字段组装
        Field field = createField(areaField, numAccuracy);

        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        // 区域配置，自定义字段名称；
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

        field.setMustInput(areaField.getBoolean("ismustinput"));

        return field;
    }

    /**
     * Same steps as the two-argument assembleField, except that the Field comes from
     * createGenField, where isOutWeight only affects the data scope of the "evasumlimit" decimal.
     */
    private static Field assembleGenField(DynamicObject fieldInfo, FormShowParameter formShowParameter, boolean isOutWeight) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // 常规属性字段组装
        Field field = createGenField(areaField, numAccuracy, isOutWeight);

        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        // 区域配置，自定义字段名称；
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

        field.setMustInput(areaField.getBoolean("ismustinput"));

        return field;
    }

    /**
     * Permission-driven overload: must-input comes from the caller, which passes the DTO's
     * must-input item, instead of the area field's "ismustinput". This is the only assemble method
     * that trims the field number before using it as id and key.
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter, Boolean mustInput) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // 常规属性字段组装
        Field field = createField(areaField, numAccuracy);

        String fieldKey = HRStringUtils.trim(areaField.getString("number"));
        field.setId(fieldKey);
        field.setKey(fieldKey);
        // 区域配置，自定义字段名称；
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

        // The caller's value replaces the area field's own must-input setting.
        field.setMustInput(mustInput);

        return field;
    }

    /**
     * Combines both variations: createGenField with the isOutWeight rule, and must-input taken
     * from the caller. Unlike the permission overload of assembleField, it does not trim the field
     * number.
     */
    private static Field assembleGenField(DynamicObject fieldInfo, FormShowParameter formShowParameter,
                                          Boolean mustInput, boolean isOutWeight) {

        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // 常规属性字段组装
        Field field = createGenField(areaField, numAccuracy, isOutWeight);

        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        // 区域配置，自定义字段名称；
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

        field.setMustInput(mustInput);

        return field;
    }

    /**
     * Builds the default style service and wraps it in an HR plugin proxy registered under the
     * extension-point name below. A new service and proxy are made on each call, which means once
     * per panel field. Only the panel drawers call this, after the Field is attached, so a style
     * extension sees a complete FieldAp; grid columns get no style.
     */
    private static void setStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        DrawAreaStyleService drawAreaStyleService = new DrawAreaStyleServiceImpl();
        HRPluginProxy<DrawAreaStyleService> proxy = HRPlugInProxyFactory.create(drawAreaStyleService,
            DrawAreaStyleService.class,
            "kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService.setStyle", (PluginFilter) null);
        // 有扩展实现时替换执行，否则执行默认实现
        proxy.callReplaceIfPresent(service -> service.setStyle(fieldAp, fieldInfo));
    }

    /**
     * 根据字段属性组装 字段类型
     */
    private static Field createField(DynamicObject areaField, int numAccuracy) {
        // Maps the stored property type to FieldTypeEnum. "max" and "min" are read for every type
        // but only applied to the text kinds, and "datascope" only to Decimal.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        // The text kinds differ only in class and line mode: MuliLangText gives a single-line
        // multilingual field, TextAreaProp a TextAreaField, and Text a plain TextField, each with
        // the configured min and max length.
        switch (fieldTypeEnum) {
            case MuliLangText:
                // 多语言文本类型
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case TextAreaProp:
                // 文本类型
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            // MuliLangGlTextProp and LargeTextProp produce identical multi-line multilingual
            // fields with the same length limits.
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            case LargeTextProp:
                MuliLangTextField lamuliLangTextField = new MuliLangTextField();
                lamuliLangTextField.setMutiLine(true);
                lamuliLangTextField.setMaxLength(max);
                lamuliLangTextField.setMinLength(min);
                return lamuliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            // Items are added only for the numbers "evaltype" and "evalmode", each as value "10"
            // then "20"; a combo with any other number is returned with no items.
            case Combo:
                // 下拉列表项类型
                ComboField comboField = new ComboField();
                // 评估类型转化方式 定性10，定量20
                String key = areaField.getString("number");
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField, ResManager.loadKDString("定性", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("定量", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]), "20");
                }
                if (HRStringUtils.equals(key, "evalmode")) {
                    addItem(comboField, ResManager.loadKDString("评分", "DrawAreaUtils_6", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("后台录入", "DrawAreaUtils_7", "opmc-epa-formplugin", new Object[0]), "20");
                }

                return comboField;
            case Date:
                // 日期类型
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                // 小数点类型
                DecimalField decimalField = new DecimalField();
                // Precision is the scale plus 13 integer digits; for example, numaccuracy 2 gives
                // precision 15 and scale 2.
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                // Here the configured data scope applies to every decimal field; createGenField
                // applies it more narrowly.
                decimalField.setDataScope(dataScope);
                decimalField.setZeroShow(true);
                return decimalField;
            // Any FieldTypeEnum value not listed above ends here and stops the drawing with a
            // business exception.
            default:
                throw new KDBizException(
                    ResManager.loadKDString("字段类型未知。", "DrawAreaUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * Same as createField in every branch except Decimal, where isOutWeight and the field number
     * decide whether the configured data scope applies.
     */
    private static Field createGenField(DynamicObject areaField, int numAccuracy, boolean isOutWeight) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        switch (fieldTypeEnum) {
            case MuliLangText:
                // 多语言文本类型
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case TextAreaProp:
                // 文本类型
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            case LargeTextProp:
                MuliLangTextField lamuliLangTextField = new MuliLangTextField();
                lamuliLangTextField.setMutiLine(true);
                lamuliLangTextField.setMaxLength(max);
                lamuliLangTextField.setMinLength(min);
                return lamuliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            case Combo:
                // 下拉列表项类型
                ComboField comboField = new ComboField();
                // 评估类型转化方式 定性10，定量20
                String key = areaField.getString("number");
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField, ResManager.loadKDString("定性", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("定量", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]), "20");
                }
                if (HRStringUtils.equals(key, "evalmode")) {
                    addItem(comboField, ResManager.loadKDString("评分", "DrawAreaUtils_6", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("后台录入", "DrawAreaUtils_7", "opmc-epa-formplugin", new Object[0]), "20");
                }

                return comboField;
            case Date:
                // 日期类型
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                // 小数点类型
                DecimalField decimalField = new DecimalField();
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                String dKey = areaField.getString("number");
                // Only "evasumlimit" gets the configured scope, and only when isOutWeight is
                // false. Every other decimal, and "evasumlimit" when isOutWeight is true, is built
                // without the configured scope.
                if (HRStringUtils.equals(dKey, "evasumlimit") && !isOutWeight) {
                    decimalField.setDataScope(dataScope);
                }
                decimalField.setZeroShow(true);
                return decimalField;
            default:
                throw new KDBizException(
                    ResManager.loadKDString("字段类型未知。", "DrawAreaUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * Items are appended in call order, so the order of addItem calls is the dropdown order.
     */
    private static void addItem(ComboField comboField, String caption, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        comboField.getItems().add(comboItem);
    }

    /**
     * 构建以模态、编辑状态打开配置界面的参数。
     */
    public static BaseShowParameter getConfShowParam(String formId, Long pkId, CloseCallBack closeCallBack) {
        // pkId selects the record that opens in edit status; the close callback lets the caller
        // react when the modal closes. The caller still has to show the form with this parameter.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * Returns {"item": {"pc": numaccuracy + 13, "sc": numaccuracy}}, the shape passed to
     * view.updateControlMetadata to resize a decimal control; for example, numaccuracy 4 gives pc
     * 17 and sc 4. The evaluation init methods use it for "soe", "ssr" and "ssrec".
     */
    public static Map<String, Object> getPcScItemMap(FormShowParameter formShowParameter) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);

        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);

        return itemMap;
    }

    /**
     * Adds a closed range from 0 to a ratio limit to the precision map. The limit starts at 100
     * and is read from "limitmaxratio" when that parameter is a BigDecimal or a String; any other
     * type, including null, keeps 100.
     */
    public static Map<String, Object> getPcScopeItemMap(FormShowParameter formShowParameter) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        BigDecimal hundredRatio = new BigDecimal(100);
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        // The branches read the custom parameter again instead of casting limitMaxRatioObj, but
        // they get the same value. An empty String reaches new BigDecimal and throws
        // NumberFormatException, which getPcScopeItemMapFromStr avoids by skipping empty text.
        if(limitMaxRatioObj instanceof  BigDecimal){
            limitMaxRatioBD = (BigDecimal)formShowParameter.getCustomParam("limitmaxratio");
        }else if(limitMaxRatioObj instanceof  String){
            String limitMaxRatioStr = (String)formShowParameter.getCustomParam("limitmaxratio");
            limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
        }
        // The limit never drops below 100: "80" becomes 100, while "120" stays 120.
        if(limitMaxRatioBD.compareTo(hundredRatio)<0){
            limitMaxRatioBD = hundredRatio;
        }

        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("min", 0);
        // The bound is sent as a double, so a ratio with more digits than a double can hold is
        // rounded.
        pcScMap.put("max", limitMaxRatioBD.doubleValue());
        // The markers use interval notation: "[" and "]" make both 0 and the maximum inclusive,
        // which gives [0, 120] for a ratio of 120.
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", "]");

        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);

        return itemMap;
    }

    /**
     * String-only variant of getPcScopeItemMap: a BigDecimal or any other non-String parameter is
     * ignored, and so is an empty String, leaving the limit at 100. A parsed value replaces 100
     * only when it is greater, so "150" gives max 150.0 and "90" gives 100.0.
     */
    public static Map<String, Object> getPcScopeItemMapFromStr(FormShowParameter formShowParameter) {
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        if(limitMaxRatioObj instanceof  String){
            String limitMaxRatioStr = (String)limitMaxRatioObj;
            if(!limitMaxRatioStr.isEmpty()){
                BigDecimal limitMaxRatioStrBD = new BigDecimal(limitMaxRatioStr);
                if(limitMaxRatioStrBD.compareTo(limitMaxRatioBD) > 0){
                    limitMaxRatioBD = limitMaxRatioStrBD;
                }
            }
        }
        // Parsed after the ratio, so a malformed ratio string fails before "numaccuracy" is
        // checked.
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("min", 0);
        pcScMap.put("max", limitMaxRatioBD.doubleValue());
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", "]");

        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);

        return itemMap;
    }

    /**
     * Range for bonus scores: min 0 with "[" and no max with ")", that is [0, +∞) in interval
     * notation.
     */
    public static Map<String, Object> getAddScoreMap(FormShowParameter formShowParameter) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("min", 0);
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", ")");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * Range for deduction scores: max 0 with "]" and no min with "(", that is (−∞, 0], so only
     * zero or negative values fit.
     */
    public static Map<String, Object> getSubScoreMap(FormShowParameter formShowParameter) {
        // 这里直接取一次，避免重复取
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("max", 0);
        pcScMap.put("minm", "(");
        pcScMap.put("maxm", "]");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * Builds the grid through the four-argument createEntryAp, which includes the ignore list,
     * locks and area-specific extra columns. It then sends both the columns and the "selchexkbox"
     * setting, so the selection checkbox set there reaches the form.
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg) {
        EntryAp entryAp = createEntryAp(args, conf, ignoreField, areaReg);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // createControl() is run again here to read the selection-checkbox setting from a second
        // generated map.
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }


    /**
     * Builds the locked, multi-select grid for an area. It emits the area caption, adds a sequence
     * column and a selection checkbox outside view status, and adds one column per configuration
     * row that is not ignored, in row order. Finally it appends extra columns by area type: the
     * normal indicator area gets the adjustment-score columns (when "reversepoints" is set) and
     * "iseditable", the plus/minus area gets only "iseditable", and other areas get nothing extra.
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField,
                                         Long areaReg) {

        setAreaNameByConfDynObj(args, conf);
        // ignoreField must not be null, since Arrays.stream(null) throws NullPointerException;
        // pass an empty array to ignore nothing.
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        FormShowParameter param = (FormShowParameter)args.getSource();
        // In view status no selection checkbox is shown; in every other status rows can be
        // checked.
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        // 支持多选
        entryAp.setMulti(true);

        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);

            // Only the indicator-name and key-action-name columns are shown as hyperlinks.
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                entryFieldAp.setHyperlink(true);
            }
            entryFieldAp.isFireUpdEvt();
            // 全锁住。
            entryFieldAp.setLock(LOCK_STR);
            // 显示小数末尾的0
            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

            // Must-input comes from the area field's own flag, because this variant has no
            // permission data.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter)args.getSource()));
            entryAp.getItems().add(entryFieldAp);
        }

        // 常规指标区域，需要追加针对特殊编辑处理的属性配置项目，是否允许修改；最小调整分，最大调整分。
        if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // areaReg must not be null, because equals is called on it.
            nomalExtendField(conf, entryAp, (FormShowParameter)args.getSource());
        }
        // 加减分指标区域要在原基础上追加属性项目：是否允许修改。
        else if (areaReg.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            addIsEditableFieldAp(entryAp);
        }
        return entryAp;
    }

    /**
     * 按字段权限配置创建分录
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField,
                                            Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {

        // Permission-driven grid builder. A row becomes a column only if it is not ignored and
        // change2PermMap holds a DTO for its area field id whose display item is true. Must-input
        // comes from that DTO, but every column is still locked with LOCK_STR whatever the modify
        // item says. After the loop only the normal indicator area gets the adjustment-score
        // columns (when "reversepoints" is set); no "iseditable" column is added, and the
        // plus/minus area gets nothing extra.
        setAreaNameByConfDynObj(args, conf);

        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        // Lookups are by area field id (a long), not by field number.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        FormShowParameter param = (FormShowParameter)args.getSource();
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        // 支持多选
        entryAp.setMulti(true);

        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            // A missing DTO counts the same as display set to false, so an empty or null DTO list
            // hides every field.
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 未配置显示的字段跳过
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                continue;
            }
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                entryFieldAp.setHyperlink(true);
            }
            entryFieldAp.isFireUpdEvt();
            // 全锁住。
            entryFieldAp.setLock(LOCK_STR);
            // 显示小数末尾的0
            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // The DTO's must-input item replaces the area field's own "ismustinput".
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter)args.getSource(), permFileDto.getFieldMustInputItem()));
            entryAp.getItems().add(entryFieldAp);
        }

        // 常规指标区域，追加最小调整分，最大调整分。
        if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // Unlike the four-argument builder, no "iseditable" column follows the score columns.
            nomalExtendFieldNoIsEditAble(conf, entryAp, (FormShowParameter)args.getSource());
        }
        return entryAp;
    }

    /**
     * Indexes the permission DTOs by area field id. A null list gives an empty map, null elements
     * are skipped, and when two DTOs share an id the later one wins.
     */
    private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {continue;}
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * Removes, in place, every entry that starts with "customfiled" or equals "customfield".
     * Removing through the iterator avoids ConcurrentModificationException. A null set is ignored
     * and null entries are kept.
     */
    private static void removeCustomeField(Set<String> notLoadFiled) {
        if (notLoadFiled != null) {
            for (Iterator<String> iterator = notLoadFiled.iterator(); iterator.hasNext(); ) {
                String fieldKeyNumber = iterator.next();
                if (fieldKeyNumber != null && (fieldKeyNumber.startsWith("customfiled")
                    || fieldKeyNumber.equals("customfield"))) {
                    iterator.remove();
                }
            }

        }
    }

    /**
     * 减分指标配置 需要 最小评分 最大评分，不需要是否可编辑字段
     */
    private static void addSubExtendFieldNoIsEditable(EntryAp entryAp, FormShowParameter formShowParameter) {
        // Adds two decimal columns in this order, "subscoremin" then "addscoremax", both sized
        // from "numaccuracy" and locked in all statuses, with no "iseditable" column.
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        entryAp.getItems().add(createDecimalField("subscoremin",
            ResManager.loadKDString("扣分下限", "DrawAreaUtils_6", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        entryAp.getItems().add(createDecimalField("addscoremax",
            ResManager.loadKDString("加分上限", "DrawAreaUtils_7", "opmc-epa-formplugin", new Object[0]), numAccuracy));

    }

    /**
     * 减分指标配置 需要 最小评分 最大评分，是否可编辑 加分指标和扣分指标需要 是否可编辑字段。
     */
    private static void addSubExtendField(EntryAp entryAp, FormShowParameter formShowParameter) {
        // Same two score columns as addSubExtendFieldNoIsEditable, followed by the locked yes/no
        // "iseditable" column as the last column.
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));

        entryAp.getItems().add(createDecimalField("subscoremin",
            ResManager.loadKDString("扣分下限", "DrawAreaUtils_6", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        entryAp.getItems().add(createDecimalField("addscoremax",
            ResManager.loadKDString("加分上限", "DrawAreaUtils_7", "opmc-epa-formplugin", new Object[0]), numAccuracy));

        entryAp.getItems().add(createIsEditableFieldAp());

    }

    /**
     * 常规指标配置 需要 最小评分 最大评分
     */
    private static void nomalExtendFieldNoIsEditAble(DynamicObject conf, EntryAp entryAp, FormShowParameter formShowParameter) {
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
        // The configuration's "reversepoints" flag gates the columns: when it is false this method
        // adds nothing.
        boolean isAllowEval = conf.getBoolean("reversepoints");
        if (isAllowEval) {
            entryAp.getItems()
                .add(createDecimalField("minevalscore", ResManager
                    .loadKDString("调整分下限", "DrawAreaUtils_1", "opmc-epa-formplugin", new Object[0]), numAccuracy));
            entryAp.getItems().add(createDecimalField("maxevalscore",
                ResManager.loadKDString("调整分上限", "DrawAreaUtils_2", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        }

    }

    /**
     * 常规指标配置 需要 最小评分 最大评分，及是否可编辑字段
     */
    private static void nomalExtendField(DynamicObject conf, EntryAp entryAp, FormShowParameter formShowParameter) {
        // The score columns depend on "reversepoints", but "iseditable" is always added after
        // them. The column order is therefore minevalscore, maxevalscore, iseditable, or only
        // iseditable when the flag is off.
        int numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
        boolean isAllowEval = conf.getBoolean("reversepoints");
        if (isAllowEval) {
            entryAp.getItems()
                .add(createDecimalField("minevalscore", ResManager
                    .loadKDString("调整分下限", "DrawAreaUtils_1", "opmc-epa-formplugin", new Object[0]), numAccuracy));
            entryAp.getItems().add(createDecimalField("maxevalscore",
                ResManager.loadKDString("调整分上限", "DrawAreaUtils_2", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        }

        EntryFieldAp entryFieldAp = createIsEditableFieldAp();

        entryAp.getItems().add(entryFieldAp);
    }

    /**
     * 是否可编辑字段。
     */
    private static void addIsEditableFieldAp(EntryAp entryAp) {
        // Used by the plus/minus indicator area, which gets the "iseditable" column without score
        // columns.
        entryAp.getItems().add(createIsEditableFieldAp());
    }

    /**
     * Fixes the key "iseditable" and a localized caption, then reuses the generic yes/no column
     * builder.
     */
    private static EntryFieldAp createIsEditableFieldAp() {
        String isEditAble = "iseditable";
        String isEditAbleName = ResManager
            .loadKDString("允许修改", "DrawAreaUtils_3", "opmc-epa-formplugin", new Object[0]);
        return crateCheckBoxEntryFieldAp(isEditAble, isEditAbleName);
    }

    /**
     * Despite its name, this builds a two-item ComboField, not a CheckBoxField: "1" is listed
     * first and "0" second, both with localized captions. The column and its field share the same
     * id, key and caption, so the value binds to the given key.
     */
    private static EntryFieldAp crateCheckBoxEntryFieldAp(String filedKey, String filedName) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(filedKey);
        entryFieldAp.setKey(filedKey);
        // Locked in every status, so the value can only be changed by code.
        entryFieldAp.setLock(ALL_LOCK_STR);
        entryFieldAp.isFireUpdEvt();
        entryFieldAp.setName(new LocaleString(filedName));

        ComboField isEditAbleField = new ComboField();

        addItem(isEditAbleField, ResManager.loadKDString("是", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]),
            "1");
        addItem(isEditAbleField, ResManager.loadKDString("否", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]),
            "0");

        isEditAbleField.setId(filedKey);
        isEditAbleField.setKey(filedKey);
        isEditAbleField.setName(new LocaleString(filedName));
        entryFieldAp.setField(isEditAbleField);
        return entryFieldAp;
    }

    /**
     * Builds a decimal grid column that is not backed by configuration: id, key and caption are
     * set on both the column and the field, the column is locked in all statuses, and the size
     * follows "numaccuracy".
     */
    private static EntryFieldAp createDecimalField(String key, String name, int numAccuracy) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(key);
        entryFieldAp.setKey(key);
        entryFieldAp.isFireUpdEvt();
        // 显示小数末尾的0
        entryFieldAp.setNoDisplayScaleZero(false);
        entryFieldAp.setLock(ALL_LOCK_STR);
        entryFieldAp.setName(new LocaleString(name));

        DecimalField decimalField = new DecimalField();
        // Same rule as createField: for example, numaccuracy 3 gives precision 16 and scale 3. No
        // data scope is set, so these columns have no configured range.
        decimalField.setPrecision(numAccuracy + 13);
        decimalField.setScale(numAccuracy);
        decimalField.setId(key);
        decimalField.setKey(key);
        decimalField.setZeroShow(true);
        decimalField.setName(new LocaleString(name));

        entryFieldAp.setField(decimalField);
        return entryFieldAp;
    }

    /**
     * Builds the field-group panel "fieldofruleap" with one FieldAp per configuration row that is
     * not ignored, in row order. Each field gets its caption and Field from the row, raises update
     * events only if it is one of the quantity fields, and goes through setStyle. Only the panel's
     * "items" are sent. No lock is set and no area caption is emitted here.
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField) {
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // As in createEntryAp, a null ignoreField throws NullPointerException.
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }

            FieldAp fieldAp = new FieldAp();

            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);

            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            // 显示小数末尾的0
            fieldAp.setNoDisplayScaleZero(false);

            // Must-input comes from the area field's "ismustinput" flag, as in the two-argument
            // assembleField.
            fieldAp.setField(assembleField(fieldInfo, (FormShowParameter)args.getSource()));
            // 处理自定义样式
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        // Only the generated child items are sent, under the panel key "fieldofruleap".
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * Same panel as the three-argument drawIndicatorField, but the Fields come from
     * assembleGenField, so isOutWeight decides whether "evasumlimit" gets its configured data
     * scope.
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, boolean isOutWeight) {
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }

            FieldAp fieldAp = new FieldAp();

            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);

            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            // 显示小数末尾的0
            fieldAp.setNoDisplayScaleZero(false);

            fieldAp.setField(assembleGenField(fieldInfo, (FormShowParameter)args.getSource(), isOutWeight));
            // 处理自定义样式
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }


    /**
     * 按字段权限（显示、必录、可修改）绘制指标字段。
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Permission-driven panel: a row is drawn only if it is not ignored and its DTO exists
        // with display set to true. The lock depends on the DTO's modify item, and must-input
        // comes from the DTO. This variant trims the field number before both the ignore check and
        // the id and key assignment.
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        // No DTO for an area field means that field is not drawn, so a null or empty list produces
        // an empty panel.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = HRStringUtils.trim(fieldInfo.getString("areafield.number"));
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 未配置显示的字段跳过
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                continue;
            }

            FieldAp fieldAp = new FieldAp();

            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);

            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // For example, modify true gives NORMAL_LOCK_STR, so the field can be edited in new
            // and edit status; modify false gives ALL_LOCK_STR, so it is locked everywhere.
            fieldAp.setLock(permFileDto.getFieldModifyItem() ? NORMAL_LOCK_STR : ALL_LOCK_STR);
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            // 显示小数末尾的0
            fieldAp.setNoDisplayScaleZero(false);

            // The trimmed key and the DTO's must-input item are both passed on through this
            // assembleField overload.
            fieldAp.setField(assembleField(fieldInfo, (FormShowParameter)args.getSource(), permFileDto.getFieldMustInputItem()));
            // 处理自定义样式
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * Permission-driven panel built with assembleGenField, so display, lock and must-input follow
     * the DTO while isOutWeight controls the scope of "evasumlimit". Unlike the five-argument
     * drawIndicatorField, the field number is not trimmed, so the ignore check and the keys use it
     * as stored.
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField,
                                             Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos, boolean isOutWeight) {
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // 跳过忽略的字段
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 未配置显示的字段跳过
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                continue;
            }

            FieldAp fieldAp = new FieldAp();

            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);

            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // The same modify-to-lock rule as in drawIndicatorField: modifiable fields stay open
            // in new and edit status only.
            fieldAp.setLock(permFileDto.getFieldModifyItem() ? NORMAL_LOCK_STR : ALL_LOCK_STR);
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            // 显示小数末尾的0
            fieldAp.setNoDisplayScaleZero(false);

            fieldAp.setField(assembleGenField(fieldInfo, (FormShowParameter)args.getSource(),
                permFileDto.getFieldMustInputItem(), isOutWeight));
            // 处理自定义样式
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * Builds the grid through the four-argument createEntryAp, then appends a locked yes/no
     * "ispreinstall" column after all other columns, including the area-specific ones.
     */
    public static void customDrawAreaOfAssignIndicator(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg) {
        EntryAp entryAp = createEntryAp(args, conf, ignoreField, areaReg);
        // The column comes from the combo-based builder, so its stored values are "1" and "0".
        entryAp.getItems().add(
            crateCheckBoxEntryFieldAp("ispreinstall", ResManager
                .loadKDString("是否预设指标", "DrawAreaUtils_8", "opmc-epa-formplugin", new Object[0])));

        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * Picks the grid builder based on the permission data: with no DTOs it uses the four-argument
     * createEntryAp with ignoreField. Otherwise it uses the permission builder with an empty
     * ignore array, so ignoreField is not used and only the DTO display items decide which columns
     * appear. No "ispreinstall" column is added in either case.
     */
    public static void customDrawAreaOfAssignIndicatorNoIsPreAll(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        EntryAp entryAp = ObjectUtils.isEmpty(fieldEntryEvaDtos)?createEntryAp(args, conf, ignoreField, areaReg):createEntryAp(args,conf,new String[0],areaReg,fieldEntryEvaDtos);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * Prepares an open evaluation view. assessFormFieldMap maps area field numbers to control
     * keys: controls for configured fields are shown and all others in the map are hidden. For
     * example, {a→ctlA, b→ctlB} with only "a" configured shows ctlA and hides ctlB. Then the
     * decimal precision of "soe", "ssr" and "ssrec" is updated, the text of "conentpanel" is set
     * to the area name, and the area name is stored in evalFieldEnterBo.
     */
    public static void initAssessFormConfigOfEvaluation(IFormView view, DynamicObject conf,
                                                       Map<String, String> assessFormFieldMap, EvalFieldEnterBo evalFieldEnterBo) {
        // 设置界面元素可见性。
        Map<String, String> filedMap = new HashMap<>(assessFormFieldMap);
        // The loop removes from a copy of the caller's map, so the caller's map is left unchanged.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // Removing the entry marks the field as configured; a number that is missing from the
            // map, or a duplicate row whose entry is already gone, yields null and is skipped by
            // the empty check.
            String fieldAp = filedMap.remove(fieldKey);
            if (!StringUtils.isEmpty(fieldAp)) {
                view.setVisible(true, fieldAp);
            }
        }

        // Whatever is left in the copy was not matched by any configuration row, so those controls
        // are hidden.
        String[] notConfField = filedMap.values().toArray(new String[0]);
        for (int i = 0; i < notConfField.length; i++) {
            String fieldAp = notConfField[i];
            view.setVisible(false, fieldAp);
        }
        // 更新字段精度
        view.updateControlMetadata("soe", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssr", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssrec", getPcScItemMap(view.getFormShowParameter()));
        // 设置区域名称

        Map<String, Object> props = new HashMap<>(16);
        // The same "areacustname" value is both shown in the panel and recorded in the business
        // object.
        props.put("text", new LocaleString(conf.getString("areacustname")));
        evalFieldEnterBo.setAreacustname(conf.getString("areacustname"));
        view.updateControlMetadata("conentpanel", props);
    }

    /**
     * Sets the "areatitle" label to the area name, adds a hover tip with an icon on its right side
     * whose text is the configuration's "description", and records the area name in
     * evalFieldEnterBo. Visibility and precision are not changed.
     */
    public static void setTipsAndAreaTitleOFAttach(IFormView view, DynamicObject conf,
                                                   EvalFieldEnterBo evalFieldEnterBo) {
        // 增加提示问号
        Label titleLable = view.getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        // The tip has no title and shows an icon, so only the description appears on hover.
        Tips tips = new Tips();
        tips.setTitle(null);
        tips.setShowIcon(true);
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setPlace("right");
        tips.setContent(new LocaleString(conf.getString("description")));
        titleLable.addTips(tips);
        evalFieldEnterBo.setAreacustname(areCustName);
    }


    /**
     * Updates the decimal precision of "soe", "ssr" and "ssrec", then sets the same "areatitle"
     * text and hover tip as setTipsAndAreaTitleOFAttach, and records the area name. Unlike
     * initAssessFormConfigOfEvaluation, it does not change visibility.
     */
    public static void initRuleConfigOfEvaluationNew(IFormView view, DynamicObject conf,
                                                     Map<String, String> ruleFiledMap, EvalFieldEnterBo evalFieldEnterBo) {
        // 更新字段精度
        view.updateControlMetadata("soe", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssr", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssrec", getPcScItemMap(view.getFormShowParameter()));
        // 增加提示问号
        Label titleLable = view.getControl("areatitle");
        // The view must contain a control "areatitle" that can be used as a Label, because the
        // cast comes from getControl.
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        Tips tips = new Tips();
        tips.setTitle(null);
        tips.setShowIcon(true);
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setPlace("right");
        tips.setContent(new LocaleString(conf.getString("description")));
        titleLable.addTips(tips);
        // 设置区域名称
        evalFieldEnterBo.setAreacustname(areCustName);
    }

    /**
     * 绘制附件区域子表格元数据、填充字段数据。
     */
    public static void customDrawAttachAreaOfEvalResult(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // Builds the attachment grid without an area caption or ignore list. It adds a sequence
        // column, a selection checkbox outside view status, multi-select, and one locked column
        // per configuration row. It builds each Field inline, the same way as the two-argument
        // assembleField except that must-input is never set, so it keeps the Field's default.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        entryAp.setOrderAndFilter(1);
        FormShowParameter param = (FormShowParameter)args.getSource();
        // In view status the checkbox is hidden, as in createEntryAp.
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        // 支持多选
        entryAp.setMulti(true);
        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.isFireUpdEvt();
            // 全锁住。
            entryFieldAp.setLock(LOCK_STR);
            // 显示小数末尾的0
            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // 这里直接取一次，避免重复取
            int numAccuracy = Integer.parseInt((String)((FormShowParameter)args.getSource()).getCustomParam("numaccuracy"));

            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            // 常规属性字段组装
            Field field = createField(areaField, numAccuracy);

            // The untrimmed field number serves as the key of both the column and its Field, so
            // they bind to each other.
            field.setId(fieldKey);
            field.setKey(fieldKey);
            // 区域配置，自定义字段名称；
            field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

            entryFieldAp.setField(field);
            entryAp.getItems().add(entryFieldAp);
        }

        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // The selection-checkbox setting is read from a second createControl() run, as in
        // customDrawArea.
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * Accepts plain decimal notation with an optional leading minus and no redundant leading
     * zeros. For example, "12", "-0.5", "0.50", "0.0", "0" and "-0" pass, while "012", "1.", ".5",
     * "+1", "1e3" and values with spaces fail. A null value throws NullPointerException.
     */
    public static boolean validateNumber(String value) {
        // The alternatives are a nonzero integer part with decimals, a zero integer part with at
        // least one nonzero decimal, zero with only zero decimals, a nonzero integer, and a bare
        // zero.
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }
}
