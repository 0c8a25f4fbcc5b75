/*
 * Base form plugin for indicator evaluation detail pages. A subclass's afterBindData calls
 * setLableAp, initEvalRecordInfo and initIndicatorInfo in turn. Which parts are shown depends on
 * the form's custom parameters, on the score-show map from ListUtils.getScoreShowMap, on the area
 * configuration entries, and on getNotShowFieldSet. getNotShowFieldSet joins the subclass's hidden
 * columns with the show-area permission set. The custom parameters "numaccuracy", "scaletype",
 * "scorecalcway" and "confid" are read as strings or Long and must be supplied by the caller.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * Description <br>
 * <p>
 * 通用加减分区域模板适配
 * </p>
 *
 */
public abstract class ConfirmAreaTplBaseEdit extends HRDataBaseEdit {

    /**
     * Sets the form title from a localized template filled with the indicator's "indctrname".
     */
    protected void setLableAp(DynamicObject indicatorDy) {
        String title = ResManager.loadKDString("评估详情-{0}", "ConfirmAreaTplBaseEdit_0",
                "opmc-epa-formplugin", new Object[]{indicatorDy.getString("indctrname")});
        this.getView().setFormTitle(new LocaleString(title));
    }

    /**
     * Builds one card per evaluation record and then decides, per row, which parts of each card
     * are visible.
     */
    protected void initEvalRecordInfo(final DynamicObject[] evalRecords, DynamicObject conf) {
        IFormView view = this.getView();
        Integer numAccuracy =
                Integer.parseInt((String)view.getFormShowParameter().getCustomParam("numaccuracy"));
        String scaleType = (String)view.getFormShowParameter().getCustomParam("scaletype");
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        // Each row holds the handler id, the record's primary key and the flow node and role ids,
        // in the order of evalRecords.
        TableValueSetter vs = new TableValueSetter(new String[] {});
        vs.addField("handler", new Object[] {});
        vs.addField("indrecord", new Object[] {});
        vs.addField("flowrunode", new Object[] {});
        vs.addField("flowrurole", new Object[] {});
        for (DynamicObject recordDy : evalRecords) {
            vs.addRow(new Object[] {recordDy.get("flowrutask.handler.id"), recordDy.getPkValue(),
                    recordDy.get("flowrunode.id"), recordDy.get("flowrurole.id")});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        DynamicObjectCollection recordEntry = view.getModel().getEntryEntity("entryentity");
        // Copies weights, the handler picture and the rounded score from the referenced objects
        // into plain row fields for display.
        for (DynamicObject record : recordEntry) {
            record.set("nodeweight", record.get("flowrunode.nodeweight"));
            record.set("roleweight", record.get("flowrurole.roleweight"));
            record.set("handlerhead", record.get("handler.picturefield"));
            record.set("ose",
                    record.getBigDecimal("indrecord.soe").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()));
            record.set("evaldes", record.get("indrecord.evaldesc"));
            // An empty evaluation description is shown as "-".
            if (ObjectUtils.isEmpty(record.get("indrecord.evaldesc"))) {
                record.set("evaldes", "-");
            }
        }
        model.endInit();
        view.updateView("entryentity");
        this.getView().getModel().setDataChanged(false);

        String scoreCalcWay = (String)view.getFormShowParameter().getCustomParam("scorecalcway");
        // The overall score panel is kept only when the score calculation way is SUM.
        if (!ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            view.setVisible(Boolean.FALSE, new String[] {"oseap"});
        }

        // 同一节点只在首行显示节点信息
        CardEntry sumRecordCard = view.getControl("entryentity");
        // Marks each distinct node id true; the merge function keeps the first value when a node
        // appears on several rows.
        Map<Long, Boolean> nodeIdMap = recordEntry.stream()
                .collect(
                        Collectors.toMap(filedInfo -> filedInfo.getLong("flowrunode.id"), filedInfo -> true,
                                (v1, v2) -> v1));
        for (int i = 0; i < recordEntry.size(); i++) {
            Long nodeId = recordEntry.get(i).getLong("flowrunode.id");
            // The first row of a node flips its entry to false and keeps its node info. Later rows
            // of that node hide it. For nodes A, A, B, rows 0 and 2 show node info and row 1 hides
            // it. The rows need not be adjacent: for A, B, A, row 2 also hides it.
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, false);
            } else {
                sumRecordCard.setChildVisible(false, i, new String[] {"nodeinfoap"});
            }
        }

        Set<String> notShowFieldSet = getNotShowFieldSet();
        boolean isConfig = false;
        // The evaluation description counts as configured only when some configuration entry has
        // the area field number "evaldesc".
        DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : confEntryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if ("evaldesc".equals(fieldKey)) {
                isConfig = true;
            }
        }
        // With "show_last" and a visible, configured description, only the last card keeps its
        // description panel. If the description is hidden or not configured, the last card hides
        // it too. For three rows, rows 0 and 1 are always hidden in this branch.
        if (isEvalapShowLast() || notShowFieldSet.contains("evaldesc") || !isConfig) {
            for (int i = 0; i < recordEntry.size() - 1; i++) {
                sumRecordCard.setChildVisible(false, i, new String[] {"evalap"});
            }
            if (notShowFieldSet.contains("evaldesc") || !isConfig) {
                sumRecordCard.setChildVisible(false, recordEntry.size() - 1, new String[] {"evalap"});
            }
        }
        // 评估得分可配置
        boolean isalloweval = true;
        // Configuration types without an "isalloweval" property keep the default true.
        if (conf.getDataEntityType().getProperties().containsKey("isalloweval")) {
            isalloweval = conf.getBoolean("isalloweval");
        }
        // Hides the score panel on every card when only results are shown, when the score field is
        // excluded, or when evaluation is not allowed.
        if (isOseapShowResult() || notShowFieldSet.contains("evalscore") || !isalloweval) {
            for (int i = 0; i < recordEntry.size(); i++) {
                sumRecordCard.setChildVisible(false, i, new String[] {"oseap"});
            }
        }

        // In anonymous mode, other handlers' cards hide the real handler fields. The current
        // user's own card hides the anonymous placeholder fields instead. Outside anonymous mode,
        // every card hides the placeholders.
        if (isAnonymous()) {
            long currentUserId = UserServiceHelper.getCurrentUserId();
            for (int i = 0; i < recordEntry.size(); i++) {
                long handlerId = recordEntry.get(i).getDynamicObject("handler").getLong("id");
                if (handlerId != currentUserId) {
                    sumRecordCard.setChildVisible(false, i, new String[] {"handlerhead"});
                    sumRecordCard.setChildVisible(false, i, new String[] {"handler"});
                    sumRecordCard.setChildVisible(false, i, new String[] {"basedatapropfield2"});
                } else {
                    sumRecordCard.setChildVisible(false, i, new String[] {"handlerhead1"});
                    sumRecordCard.setChildVisible(false, i, new String[] {"labelap1"});
                    sumRecordCard.setChildVisible(false, i, new String[] {"labelap2111"});
                }
            }
        } else {
            for (int i = 0; i < recordEntry.size(); i++) {
                sumRecordCard.setChildVisible(false, i, new String[] {"handlerhead1"});
                sumRecordCard.setChildVisible(false, i, new String[] {"labelap1"});
                sumRecordCard.setChildVisible(false, i, new String[] {"labelap2111"});
            }
        }
    }

    /**
     * True when the score-show map's "description" entry is "show_last".
     */
    protected boolean isEvalapShowLast() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "show_last".equals(scoreShowMap.get("description"));
    }

    /**
     * True when the score-show map's "scope" entry is "show_result".
     */
    protected boolean isOseapShowResult() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "show_result".equals(scoreShowMap.get("scope"));
    }

    /**
     * True when the score-show map's "anonymous" entry is "anonymous".
     */
    protected boolean isAnonymous() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "anonymous".equals(scoreShowMap.get("anonymous"));
    }

    /**
     * Builds the indicator panel at runtime. It adds one row of name and value labels for each
     * configuration entry that passes isShow, then pushes the new metadata to the view.
     */
    protected void initIndicatorInfo(DynamicObject indicatorDy, DynamicObject conf) {
        DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");
        FlexPanelAp indicatorListAp = ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) (new HRFlexPanelAp.Builder(
                "indicatorpanelap")).setDirection("column").setJustifyContent("flex-start").setAlignItems("stretch")
                .setWrap(false).setPaddingTop("12px")).setPaddingRight("20px")).setPaddingLeft("20px")).setPaddingTop(
                        "10px")).setGrow(0).setShrink(0).setBackColor("#ffffff").build();
        int numAccuracy =
                Integer.parseInt((String)this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        int roundingMode = ScalaTypeEnum.get((String)this.getView().getFormShowParameter().getCustomParam("scaletype"))
                .getType();
        // The index makes control keys unique and is increased only for shown fields, giving keys
        // such as indicatorap0, indicatorkey0 and indicatorvalue0.
        int index = 0;
        Set<String> notShowFieldSet = getNotShowFieldSet();
        for (DynamicObject fieldInfo : confEntryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            String fieldCategory = fieldInfo.getString("areafield.category");
            if (isShow(fieldCategory, fieldKey, indicatorDy, notShowFieldSet)) {
                String fieldName = fieldInfo.getString("fieldcustname");
                String value = formatFieldValue(indicatorDy, fieldKey, numAccuracy, roundingMode);
                FlexPanelAp indicatorAp = ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) (new HRFlexPanelAp.Builder(
                        "indicatorap" + index)).setDirection("row").setWrap(false).setMarginBottom("4px")).setBackColor(
                                "#ffffff")).build();
                LabelAp nameLab = ((HRLabelAp.Builder) ((HRLabelAp.Builder) ((HRLabelAp.Builder) (new HRLabelAp.Builder(
                        "indicatorkey" + index)).setWidth(new LocaleString("60px")).setForeColor("#666666")
                                .setTextAlign("right").setGrow(0).setShrink(0)).setName(fieldName))).build();
                indicatorAp.getItems().add(nameLab);
                FlexPanelAp valueAp = ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder("indicatorvalueap" + index)
                        .setDirection("row").setWrap(false)).setBackColor("#ffffff").build();
                // formatFieldValue can return blank text, for example an empty string value; blank
                // text is shown as "-".
                if (HRStringUtils.isBlank(value)) {
                    value = "-";
                }
                LabelAp valueLab = ((HRLabelAp.Builder) ((HRLabelAp.Builder) ((HRLabelAp.Builder) (new HRLabelAp.Builder(
                        "indicatorvalue" + index)).setAutoTextWrap(true).setGrow(0).setShrink(1)).setName(
                                "：" + value))).build();
                valueAp.getItems().add(valueLab);
                indicatorAp.getItems().add(valueAp);
                indicatorListAp.getItems().add(indicatorAp);
                index++;
            }
        }
        // Replaces the metadata of the "indicatorpanelap" control, so the rows built above are
        // what the page shows.
        this.getView().updateControlMetadata(indicatorListAp.getKey(), indicatorListAp.createControl());
    }

    /**
     * 获取不展示的字段集合
     */
    protected Set<String> getNotShowFieldSet() {
        // Union of the subclass's hidden columns and the fields excluded by show-area permissions;
        // duplicates collapse in the set.
        Set<String> result = new HashSet<>(16);
        result.addAll(this.setHiddenColFieldSet());
        result.addAll(this.permissionNotShowSet());
        return result;
    }

    /**
     * 基类隐藏字段集合
     */
    protected Set<String> setHiddenColFieldSet() {
        // Empty by default; subclasses override it and add their own keys.
        return new HashSet<>(16);
    }

    /**
     * 按展示区域配置获取不展示的字段集合
     */
    protected Set<String> permissionNotShowSet() {
        // Uses the "confid" custom parameter, which must be a Long, to look up the fields the
        // show-area configuration excludes.
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(),
                (Long)this.getView().getFormShowParameter().getCustomParam("confid"));
    }

    /**
     * 加减分项是否显示
     */
    private boolean isShow(final String fieldCategory, final String fieldKey, final DynamicObject indicatorDy,
        final Set<String> notShowFieldSet) {
        // A field is shown only if it exists on the indicator's entity type, its category is "10"
        // or "20", and it is not in the hidden set.
        boolean isShow = false;
        if (!ObjectUtils.isEmpty(indicatorDy.getDataEntityType().getProperties().get(fieldKey))) {
            if (HRStringUtils.equals(fieldCategory, "10") || HRStringUtils.equals(fieldCategory, "20")) {
                isShow = true;
            }
            if (notShowFieldSet.contains(fieldKey)) {
                isShow = false;
            }
        }
        return isShow;
    }

    /**
     * 格式化加减分项的值
     */
    private String formatFieldValue(final DynamicObject indicatorDy, final String fieldKey, final int numAccuracy,
        final int roundingMode) {
        // An empty value returns "-" early. Otherwise the property type picks the format:
        // decimals, dates and booleans only when the stored value has the matching Java type.
        // Combo values become the item name, and all other values use their string form.
        String value = "-";
        if (ObjectUtils.isEmpty(indicatorDy.get(fieldKey))) {
            return value;
        }
        IDataEntityProperty property = (IDataEntityProperty)indicatorDy.getDataEntityType().getProperties().get(fieldKey);
        if (property instanceof DecimalProp && indicatorDy.get(fieldKey) instanceof BigDecimal) {
            // For example, 12.345 with accuracy 2 and a half-up mode gives "12.35"; toPlainString
            // keeps exponent notation out of the label.
            value = indicatorDy.getBigDecimal(fieldKey).setScale(numAccuracy, roundingMode).toPlainString();
        } else if (property instanceof DateProp && indicatorDy.get(fieldKey) instanceof Date) {
            value = ObjectUtils.isEmpty(indicatorDy.get(fieldKey)) ? "" : HRDateTimeUtils.formatDate(indicatorDy.getDate(fieldKey));
        } else if (property instanceof BooleanProp && indicatorDy.get(fieldKey) instanceof Boolean) {
            value = indicatorDy.getBoolean(fieldKey) ? ResManager.loadKDString("是", "ConfirmAreaTplBaseEdit_1", "opmc-epa-formplugin")
                    : ResManager.loadKDString("否", "ConfirmAreaTplBaseEdit_2", "opmc-epa-formplugin");
        } else if (property instanceof ComboProp) {
            // Looks up the display name of the stored combo value on the indicator's own entity
            // type.
            value = EntityMetaDataUtils.getEntityComboFieldItemName(indicatorDy.getDataEntityType().getName(), fieldKey,
                    indicatorDy.getString(fieldKey));
        } else {
            value = indicatorDy.getString(fieldKey);
        }

        return value;
    }

    /**
     * Hook run after the page is filled; empty by default, so subclasses can override it for extra
     * styling.
     */
    protected void customStyle() {}

}
