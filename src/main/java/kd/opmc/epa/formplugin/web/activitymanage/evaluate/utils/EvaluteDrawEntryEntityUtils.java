/*
 * Builds the layout metadata for one evaluation area while a form loads its custom controls, and
 * adds it to the load arguments as plain maps. customDrawArea handles grid areas. It clears stored
 * grid settings for the area's page and makes one column per configured field that passes the
 * ignore list and the per-field permission data. It then adds score-adjustment columns for the
 * indicator area, runs the external render hook, and writes out the columns. drawCustomField
 * handles panel areas: every configured field becomes a full-width panel field. Both paths first
 * write the area title, and decimal fields take their scale from the "numaccuracy" show parameter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldgroupPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.outservice.IEvalPageRenderService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class EvaluteDrawEntryEntityUtils {

    /**
     * Used only to log the default value that the adjustment column's field had before it is
     * cleared.
     */
    private static final Log LOGGER = LogFactory.getLog(EvaluteDrawEntryEntityUtils.class);

    /**
     * Filled once by the static block below. Both createEntryAp and assembleField use it to turn a
     * configuration field number into a form key, so a column and its field get the same key.
     */
    public static final Map<String, String> ASSESS_FORM_FILED_MAP = new HashMap<String, String>(16);

    /**
     * Fetched once when the class loads and handed to HRPluginProxy each time the external hook
     * runs.
     */
    private static final IEvalPageRenderService I_EVAL_PAGE_RENDER_SERVICE = IEvalPageRenderService.getInstance();

    /**
     * Lock statuses that make a column read-only in every listed status, including new and edit.
     */
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";

    /**
     * Lock statuses that leave a column editable in new and edit but lock it in view, submit and
     * audit.
     */
    private static final String NORMAL_LOCK_STR = "view,submit,audit";

    static {
        // Each key maps to itself except evalscore, which becomes the soe column. The identity
        // entries still matter because only keys in the map get the isalloweval check in
        // createEntryAp.
        ASSESS_FORM_FILED_MAP.put("realfinishdate", "realfinishdate");
        ASSESS_FORM_FILED_MAP.put("qualityres", "qualityres");
        ASSESS_FORM_FILED_MAP.put("finishdesc", "finishdesc");
        ASSESS_FORM_FILED_MAP.put("evalscore", "soe");
        ASSESS_FORM_FILED_MAP.put("evaldesc", "evaldesc");

    }

    /**
     * Key of the score column. createEntryAp compares against it after renaming, and
     * afterCreateEntryAp uses it to find where to insert the adjustment columns.
     */
    private static final String SOE = "soe";

    private static final String AREA_ID = "areatitle";

    /**
     * 设置了这些字段，只有指标评价取这些字段时，不触发更新事件
     */
    public static final String[] GEN_NOT_FIRE_UP_FIELDS = {"realfinishdate", "finishdesc", "evaldesc", "customfiled1",
            "customfiled2", "customfiled3", "customfiled4", "customfiled5"};

    /**
     * Keys that notFireUpFild switches to no update event when the area is the plus-minus area.
     */
    public static final String[] ADDSUB_NOT_FIRE_UP_FIELDS = {"evaldesc", "finishdesc", "evaldesc"};

    /**
     * Key that notFireUpFild switches to no update event when the area is the attachment area.
     */
    public static final String[] ATTACH_NOT_FIRE_UP_FIELDS = {"customfield"};

    /**
     * Boolean on the area configuration. When it is false in the indicator area, createEntryAp
     * leaves out the soe column.
     */
    private static final String IS_ALLOW_EVAL = "isalloweval";

    /**
     * The steps run in a fixed order. createEntryAp already adds the area title map to args. The
     * built-in adjustment step runs before the external hook, so the hook sees the beforeadjust
     * and adjustval columns when they apply. Only the "columns" and "selchexkbox" entries of the
     * created control go back to the page, under the id "entryentity".
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField,
                                      Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        String formId = AreaRegEnum.get(areaReg).getEvalObjAreaPageIdOfEval();
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Removes the stored grid configuration for this area page's entryentity before the
        // columns are rebuilt from the current configuration.
        gridConfigDAO.deleteGridConfig(formId, "entryentity");
        EntryAp entryAp = createEntryAp(args, conf, ignoreField, areaReg, fieldEntryEvaDtos);
        entryAp.setOrderAndFilter(1);
        afterCreateEntryAp(args, entryAp, areaReg, conf);
        afterCreateEntryByOutService(args, entryAp, areaReg, conf);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        // 列
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // 复选
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * Looks up the service through HRPluginProxy under the interface name plus
     * "#afterCreateEntryAp" and calls afterCreateEntryAp on it when a replacement is present. It
     * returns the first result, or FALSE when the result list is empty.
     */
    private static Boolean afterCreateEntryByOutService(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg,
                                                        DynamicObject conf) {
        HRPluginProxy<IEvalPageRenderService> proxy = new HRPluginProxy<>(
                I_EVAL_PAGE_RENDER_SERVICE, IEvalPageRenderService.class,
                IEvalPageRenderService.class.getName() + "#afterCreateEntryAp",
                (PluginFilter) null);
        List<Boolean> results = proxy
                .callReplaceIfPresent(service -> service.afterCreateEntryAp(args, entryAp, areaReg, conf));
        return CollectionUtils.isEmpty(results) ? Boolean.FALSE : results.get(0);
    }

    /**
     * Runs only for the indicator area with score adjustment switched on in conf. It inserts a
     * read-only "before adjustment" column and a required "adjustable score" column just before
     * the soe column. It renames soe to "after adjustment" and locks it, and it renames evaldesc
     * and indctrscore. If there is no soe column, the new columns are not added.
     */
    public static void afterCreateEntryAp(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg,
                                          DynamicObject conf) {
        // 指标评价，开启分值调整后，在实际分值前新增调整前分值、可调整分值两列，实际分值改为调整后分值
        if (areaReg != null && areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                && ObjEvaluationUtils.isOpenAdjustScore(conf)) {
            List<ControlAp<?>> addItems = new ArrayList<>(10);
            EntryFieldAp beforeadjustAp = new EntryFieldAp();
            beforeadjustAp.setId("beforeadjust");
            beforeadjustAp.setKey("beforeadjust");
            beforeadjustAp.isFireUpdEvt();
            beforeadjustAp.setNoDisplayScaleZero(false);
            String msgTips = ResManager.loadKDString("调整前分值", "EvaluteDrawEntryEntityUtils_0", "opmc-epa-formplugin",
                    new Object[0]);
            beforeadjustAp.setName(new LocaleString(msgTips));
            beforeadjustAp.setLock(ALL_LOCK_STR);
            FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
            // Integer.parseInt throws NumberFormatException if "numaccuracy" is missing or not a
            // number. For "2", the scale is 2 and the precision is 15, the same sizing createField
            // gives decimal fields.
            int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
            DecimalField beforeadjustField = new DecimalField();
            beforeadjustField.setPrecision(numAccuracy + 13);
            beforeadjustField.setScale(numAccuracy);
            beforeadjustField.setZeroShow(true);
            beforeadjustField.setId("beforeadjust");
            beforeadjustField.setKey("beforeadjust");
            beforeadjustField.setName(new LocaleString(msgTips));
            beforeadjustAp.setField(beforeadjustField);
            beforeadjustAp.setWidth(new LocaleString("100px"));
            addItems.add(beforeadjustAp);

            // 可调整分值，必填且默认值为空
            String adjustTips = ResManager.loadKDString("可调整分值", "EvaluteDrawEntryEntityUtils_1", "opmc-epa-formplugin",
                    new Object[0]);
            EntryFieldAp adjustvalAp = new EntryFieldAp();
            adjustvalAp.setId("adjustval");
            adjustvalAp.setKey("adjustval");
            adjustvalAp.isFireUpdEvt();
            adjustvalAp.setNoDisplayScaleZero(false);
            adjustvalAp.setName(new LocaleString(adjustTips));
            // Unlike beforeadjust, this column stays editable in new and edit, because it is the
            // value the user types.
            adjustvalAp.setLock(NORMAL_LOCK_STR);
            DecimalField adjustvalField = new DecimalField();
            adjustvalField.setPrecision(numAccuracy + 13);
            adjustvalField.setScale(numAccuracy);
            adjustvalField.setZeroShow(true);
            adjustvalField.setId("adjustval");
            adjustvalField.setKey("adjustval");
            adjustvalField.setName(new LocaleString(adjustTips));
            // The field is required but may be empty, and its default is set to null after being
            // logged, so a new row starts with a blank adjustable score.
            adjustvalField.setMustInput(true);
            adjustvalField.setEnableNull(true);
            BigDecimal defValue = adjustvalField.getDefValue();
            LOGGER.info("adjustval defaValue:{}", defValue);
            adjustvalField.setDefValue(null);
            adjustvalAp.setField(adjustvalField);
            adjustvalAp.setWidth(new LocaleString("100px"));
            addItems.add(adjustvalAp);

            String afterTips = ResManager.loadKDString("调整后分值", "EvaluteDrawEntryEntityUtils_2", "opmc-epa-formplugin",
                    new Object[0]);
            String adjustDetailMsg = ResManager.loadKDString("调整说明", "EvaluteDrawEntryEntityUtils_3",
                    "opmc-epa-formplugin", new Object[0]);
            String scoreColName = ResManager.loadKDString("基础分值", "EvaluteDrawEntryEntityUtils_4",
                    "opmc-epa-formplugin", new Object[0]);
            // -1 means no soe column was found, and then addItems is dropped without being
            // inserted.
            int soeIndex = -1;
            List<ControlAp<?>> items = entryAp.getItems();
            if (items != null) {
                // 把列'实际分值'替换为 ’分值调整后‘
                for (int i = 0; i < items.size(); i++) {
                    ControlAp<?> item = items.get(i);
                    if (item != null) {
                        String id = item.getId();
                        if (SOE.equals(id)) {
                            soeIndex = i;
                            item.setName(new LocaleString(afterTips));
                            item.setLock(ALL_LOCK_STR);

                            // The cast expects an EntryFieldAp, which is what createEntryAp builds
                            // for every column.
                            EntryFieldAp item1 = (EntryFieldAp) item;
                            // 调整后分值不可编辑，取消必填与提示
                            Field<?> field = item1.getField();
                            if (field != null) {
                                field.setMustInput(false);
                            }
                            // Clearing the field's must-input flag and the column tip removes the
                            // required marking from a column that is now locked in every status.
                            item1.setCtlTips(null);
                        }
                        if (("evaldesc").equals(id)) {
                            item.setName(new LocaleString(adjustDetailMsg));
                        }
                        if (("indctrscore").equals(id)) {
                            item.setName(new LocaleString(scoreColName));
                        }
                    }
                }
                // addAll shifts soe and the columns after it to the right. With soe at index 3,
                // beforeadjust ends up at 3, adjustval at 4 and soe at 5.
                if (soeIndex != -1) {
                    items.addAll(soeIndex, addItems);
                }
            }
        }
    }

    /**
     * Makes one EntryFieldAp per entryentity row of conf. It skips rows that are null, that have
     * no field number, that are on the ignore list, that have no permission DTO, or that fail the
     * display or modify check. Permissions also decide the lock set and the must-input flag. As a
     * side effect it first adds the area title map to args.
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField,
                                         Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // 填充区域标题的名称
        setAreaNameByConfDynObj(args, conf);

        // 不需要加载的字段
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        // 移除附件字段、各自定义字段
        removeCustomeField(notLoadFiled);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // 给entryap中item字段赋值
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(false);
        entryAp.setShowSelChexkbox(false);
        entryAp.setMulti(false);
        entryAp.setAutoRowHeight(true);
        // Keyed by area field id. If two DTOs share an id, the later one wins. A null or empty
        // list gives an empty map, and then every row is skipped.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        for (DynamicObject fieldInfo : entryEntity) {
            // 实体字段配置为空的不导入
            if (fieldInfo == null) {
                continue;
            }
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            // 有部分需要过滤字段不导入
            if (fieldKey == null || notLoadFiled.contains(fieldKey)) {
                continue;
            }
            // 过滤实体字段控制
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 没有字段权限配置的不导入
            if (permFileDto == null) {
                continue;
            }

            // Ordinary fields need the display flag. A null flag counts as false, so the column is
            // hidden.
            if (!fieldKey.startsWith("customfiled") && !fieldKey.equals("customfield")) {
                Boolean fieldDisplayItem = permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto
                        .getFieldDisplayItem();
                if (!fieldDisplayItem) {
                    continue;
                }
            } else {
                // 附件区域的自定义字段按是否显示判断，其他区域的自定义字段按是否可修改判断
                if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {
                    Boolean fieldDisplayItem = permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto
                            .getFieldDisplayItem();
                    if (!fieldDisplayItem) {
                        continue;
                    }
                } else {
                    Boolean fieldModifyItem = permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto
                            .getFieldModifyItem();
                    if (!fieldModifyItem) {
                        continue;
                    }
                }
            }
            if (ASSESS_FORM_FILED_MAP.containsKey(fieldKey)) {
                fieldKey = ASSESS_FORM_FILED_MAP.get(fieldKey);
                // 指标评价，字段isalloweval为false，分值字段不导入
                if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK) && fieldKey.equals(SOE)
                        && !conf.getBoolean(IS_ALLOW_EVAL)) {
                    continue;
                }
            }

            Boolean fieldModifyItem = permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto
                    .getFieldModifyItem();
            // 可修改字段只在查看、提交、审核状态锁定，其余字段全部锁定
            if (fieldModifyItem) {
                entryFieldAp.setLock(NORMAL_LOCK_STR);
            } else {
                entryFieldAp.setLock(ALL_LOCK_STR);
            }
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.setFireUpdEvt(true);
            // Update events are switched on first, so notFireUpFild can switch them off for the
            // keys listed for this area.
            notFireUpFild(fieldKey, areaReg, entryFieldAp);
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                entryFieldAp.setHyperlink(false);
            }
            // Only the score column shows trailing zero decimals, so "85.00" stays as written
            // while other numeric columns drop the zeros.
            if (SOE.equals(fieldKey)) {
                // 实际分值，所有小数位显示
                entryFieldAp.setNoDisplayScaleZero(false);
            } else {
                // 其他数值类型字段，小数位都为0时，不显示
                entryFieldAp.setNoDisplayScaleZero(true);
            }
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // 是否必填取字段权限配置
            boolean mustInput = false;
            // A null must-input flag counts as not required. assembleField only ever sets required
            // to true.
            Boolean fieldMustInputItem = permFileDto.getFieldMustInputItem() == null ? Boolean.FALSE : permFileDto
                    .getFieldMustInputItem();
            mustInput = fieldMustInputItem;
            // assembleField reads numaccuracy again from the same show parameter, so it has the
            // same parse requirement as afterCreateEntryAp.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource(), mustInput));
            setFieldWidth(entryFieldAp, fieldInfo, areaReg);
            entryAp.getItems().add(entryFieldAp);
        }
        return entryAp;
    }

    /**
     * Turns off update events only for the keys listed for the given area. Every other field is
     * left as it is.
     */
    private static void notFireUpFild(String fieldKey, Long areaReg, EntryFieldAp entryFieldAp) {
        // 指标评价，设置指定字段不触发更新事件
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg) && GEN_NOT_FIRE_UP_FIELDS != null) {
            for (String notFireUpField : GEN_NOT_FIRE_UP_FIELDS) {
                // A key can match only within the list for the given area, because each block
                // checks areaReg on its own.
                if (notFireUpField.equals(fieldKey)) {
                    entryFieldAp.setFireUpdEvt(false);
                }
            }
        }
        // 加减评分，设置指定字段不触发更新事件
        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg) && ADDSUB_NOT_FIRE_UP_FIELDS != null) {
            for (String notFireUpField : ADDSUB_NOT_FIRE_UP_FIELDS) {
                if (notFireUpField.equals(fieldKey)) {
                    entryFieldAp.setFireUpdEvt(false);
                }
            }
        }
        //附件区域的自定义字段设置不触发更新事件
        if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg) && ATTACH_NOT_FIRE_UP_FIELDS != null) {
            for (String notFireUpField : ATTACH_NOT_FIRE_UP_FIELDS) {
                if (notFireUpField.equals(fieldKey)) {
                    entryFieldAp.setFireUpdEvt(false);
                }
            }
        }
    }

    /**
     * Name columns (indctrname, keyactname) are 300px wide in the plus-minus area and 200px in
     * other areas. Other columns are 425px for the text property types and 100px for the rest. For
     * example, a Decimal column gets 100px.
     */
    private static void setFieldWidth(EntryFieldAp entryFieldAp, DynamicObject fieldInfo, Long areaReg) {
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // The property type is looked up before the name check, so it is read for name columns
        // too.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        String fieldKey = fieldInfo.getString("areafield.number");
        if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
            if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)) {
                entryFieldAp.setWidth(new LocaleString("300px"));
            } else {
                entryFieldAp.setWidth(new LocaleString("200px"));
            }
        } else {
            switch (fieldTypeEnum) {
                case MuliLangText:
                case Text:
                case TextAreaProp:
                case MuliLangGlTextProp:
                case LargeTextProp:
                    entryFieldAp.setWidth(new LocaleString("425px"));
                    break;
                default:
                    entryFieldAp.setWidth(new LocaleString("100px"));
                    break;
            }
        }
    }

    /**
     * 移除附件字段、各自定义字段
     */
    private static void removeCustomeField(Set<String> notLoadFiled) {
        // A null set is left alone and null entries are passed over. Removal goes through the
        // iterator so that changing the set during the loop does not throw
        // ConcurrentModificationException.
        if (notLoadFiled != null) {
            Iterator<String> iterator = notLoadFiled.iterator();
            while (iterator.hasNext()) {
                String fieldKeyNumber = iterator.next();
                if (fieldKeyNumber == null) {
                    continue;
                }
                if (fieldKeyNumber.startsWith("customfiled") || fieldKeyNumber.equals("customfield")) {
                    iterator.remove();
                }
            }
        }
    }

    private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<Long, ContentFieldEntryEvaDto>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                // Null DTOs are skipped, so they never hide an entry for the same area field id.
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 界面修改  区域名称
     */
    private static void setAreaNameByConfDynObj(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // The caption is passed as stored and may be null. The map targets the control whose id is
        // "areatitle".
        Object customName = conf.get("areacustname");
        Map<String, Object> mapAreaName = new HashMap<>(16);
        mapAreaName.put("id", "areatitle");
        mapAreaName.put("caption", customName);
        args.getItems().add(mapAreaName);
    }

    /**
     * Builds the field for one column from its area field type. Its id and key go through the same
     * rename as the column, so evalscore gives a field keyed soe. The display name is the
     * configured custom name. Required is only switched on, never explicitly off.
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter,
                                       boolean mustInput) {

        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        Field field = createField(areaField, numAccuracy);
        String fieldKey = areaField.getString("number");
        if (ASSESS_FORM_FILED_MAP.containsKey(fieldKey)) {
            fieldKey = ASSESS_FORM_FILED_MAP.get(fieldKey);
        }
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        // 只有必填字段才设置字段必填，字段没必填直接适配系统原来“非必填”
        if (mustInput) {
            field.setMustInput(Boolean.TRUE);
        }
        return field;
    }

    /**
     * Picks the field class from the area field's property type. The three multilingual variants
     * differ only in the multi-line flag. The max and min lengths apply to text types, and the
     * data scope applies to decimals. Any type not listed throws KDBizException, which stops the
     * whole area from being drawn.
     */
    private static Field createField(DynamicObject areaField, int numAccuracy) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            case TextAreaProp:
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
            case Combo:
                ComboField comboField = new ComboField();
                // 下拉值
                String key = areaField.getString("number");
                // Only the evaltype combo gets options, with values "10" and "20" and localized
                // captions. Any other combo is returned with no items.
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField,
                            ResManager.loadKDString("定性", "EvaluteDrawEntryEntityUtils_5", "opmc-epa-formplugin",
                                    new Object[0]),
                            "10");
                    addItem(comboField,
                            ResManager.loadKDString("定量", "EvaluteDrawEntryEntityUtils_6", "opmc-epa-formplugin",
                                    new Object[0]),
                            "20");
                }
                return comboField;
            case Date:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // Precision is scale plus 13, the same as the adjustment columns, so decimal
                // columns of one area share the same digit budget.
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setDataScope(dataScope);
                decimalField.setZeroShow(true);
                return decimalField;
            default:
                throw new KDBizException(ResManager.loadKDString("未知的字段类型!", "EvaluteDrawEntryEntityUtils_7",
                        "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 选项值
     */
    private static void addItem(ComboField comboField, String caption, String value) {
        // Appends to the combo's item list, so options appear in the order the calls are made.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        comboField.getItems().add(comboItem);
    }

    /**
     * Panel variant of customDrawArea. It has no ignore list, no permission DTOs and no key
     * renaming: every entryentity row becomes a full-width FieldAp in the "custompanelap" group,
     * with update events on. Only the panel's "items" are sent back, keyed by the panel key. A
     * null row here would throw, unlike in createEntryAp, where null rows are skipped.
     */
    public static void drawCustomField(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // 填充区域标题的名称
        setAreaNameByConfDynObj(args, conf);

        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();

        fieldOfRuleAp.setKey("custompanelap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // 添加更新事件
            fieldAp.setFireUpdEvt(true);
            // 小数位为0时也显示
            fieldAp.setNoDisplayScaleZero(false);

            // createCustomField accepts only two property types, so any other configured type
            // throws and the whole panel fails to draw.
            fieldAp.setField(assembleCustomAreaField(fieldInfo, (FormShowParameter) args.getSource()));
            setCustomAreaFieldStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * Unlike assembleField, the area field number is used as the key without mapping, and no
     * required flag is set.
     */
    private static Field assembleCustomAreaField(DynamicObject fieldInfo, FormShowParameter source) {
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        Field field = createCustomField(areaField);
        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        return field;
    }

    /**
     * Every panel field takes a full line. Attachments get zero left and right padding, and the
     * multi-line text types get a 92px height, field style 2 and default text alignment.
     */
    private static void setCustomAreaFieldStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        fieldAp.setFullLine(true);
        // 附件字段去掉左右内边距
        if (FieldTypeEnum.Attachment.equals(fieldTypeEnum)) {
            Style style = new Style();
            Padding padding = new Padding();
            padding.setLeft("0px");
            padding.setRight("0px");
            style.setPadding(padding);
            fieldAp.setStyle(style);
        }
        if (FieldTypeEnum.TextAreaProp.equals(fieldTypeEnum)
                || FieldTypeEnum.MuliLangGlTextProp.equals(fieldTypeEnum)
                || FieldTypeEnum.LargeTextProp.equals(fieldTypeEnum)) {
            fieldAp.setHeight(new LocaleString("92px"));
            fieldAp.setFieldStyle(2);
            // 多行文本字段默认居左
            fieldAp.setTextAlign("default");
        }
    }

    /**
     * Only multi-line multilingual text, with the configured max and min lengths, and attachments
     * are supported. Every other property type throws KDBizException with the same message as
     * createField.
     */
    private static Field createCustomField(DynamicObject areaField) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        switch (fieldTypeEnum) {
            case MuliLangGlTextProp:
                int max = areaField.getInt("max");
                int min = areaField.getInt("min");
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(Boolean.TRUE);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Attachment:
                return new AttachmentField();
            default:
                throw new KDBizException(ResManager.loadKDString("未知的字段类型!", "EvaluteDrawEntryEntityUtils_7",
                        "opmc-epa-formplugin", new Object[0]));
        }
    }

}
