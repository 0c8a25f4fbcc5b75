/*
 * Fills the widgets of an evaluation-result form. initIndicatorInfo builds a column panel of
 * name/value label rows from the area-field configuration and pushes it to the view.
 * FormatFieldValue turns each raw value into text. initEvalRecordInfo and initRecordEntryData load
 * card entries between beginInit and endInit, copy weights and pictures through the node, role and
 * handler references, then set per-row visibility. initRecordEntryData also merges ordinary
 * records, processed batch-adjust records and cross-node area records, then rebuilds the entry
 * sorted by node index. The remaining helpers turn level codes and scores into text or hide empty
 * panels.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 控件展示 工具类
 */
public class EvalResultViewUtils implements AreaFieldConstants {
    /**
     * Shared service instances used by the entry-loading methods.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * The view must have been opened with "numaccuracy" and "scaletype" custom params, because the
     * first is parsed as an int and the second is looked up as a scale type. The built panel
     * replaces the metadata of control "indicatorpanelap".
     */
    public static void initIndicatorInfo(DynamicObject indicatorDy, DynamicObject conf, IFormView view) {
        // entryentity
        DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");
        // FlexPanel
        FlexPanelAp indicatorListAp = new HRFlexPanelAp.Builder("indicatorpanelap")
                .setDirection("column")
                .setJustifyContent("flex-start")
                .setAlignItems("stretch")
                .setWrap(false)
                .setPaddingTop("12px")
                .setPaddingRight("20px")
                .setPaddingLeft("20px")
                .setPaddingBottom("10px")
                .setGrow(0)
                .setShrink(0)
                .setBackColor("#ffffff")
                .build();
        // 精度、舍入规则
        int numAccuracy = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("numaccuracy"));
        // The enum's type is passed to BigDecimal.setScale as its int rounding mode.
        int roundingMode = ScalaTypeEnum.get((String) view.getFormShowParameter().getCustomParam("scaletype")).getType();
        // Counts only the rows actually shown, so generated keys stay unique and gapless, e.g.
        // indicatorap0, indicatorkey0, indicatorvalue0.
        int index = 0;
        for (DynamicObject fieldInfo : confEntryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            String fieldCategory = fieldInfo.getString("areafield.category");
            // Shows only config rows of category "10" or "20" whose field number exists as a
            // property on the indicator's entity type. Other rows are skipped without using an
            // index.
            if ((HRStringUtils.equals(fieldCategory, "10") || HRStringUtils.equals(fieldCategory, "20"))
                    && !ObjectUtils.isEmpty(indicatorDy.getDataEntityType().getProperties().get(fieldKey))) {
                String fieldName = fieldInfo.getString("fieldcustname");
                String value = FormatFieldValue(indicatorDy, fieldKey, numAccuracy, roundingMode);
                // FlexPanel
                FlexPanelAp indicatorAp = new HRFlexPanelAp.Builder("indicatorap" + index)
                        .setDirection("row")
                        .setWrap(false)
                        .setMarginBottom("4px")
                        .setBackColor("#ffffff")
                        .build();
                // label
                LabelAp nameLab = new HRLabelAp.Builder("indicatorkey" + index)
                        .setWidth(new LocaleString("60px"))
                        .setForeColor("#666666")
                        .setTextAlign("right")
                        .setGrow(0)
                        .setShrink(0)
                        .setName(fieldName + "：")
                        .build();
                // The fixed-width, right-aligned name label comes first in the row, so names line
                // up in a column.
                indicatorAp.getItems().add(nameLab);
                // FlexPanel
                FlexPanelAp valueAp = new HRFlexPanelAp.Builder("indicatorvalueap" + index)
                        .setDirection("row")
                        .setWrap(false)
                        .setBackColor("#ffffff")
                        .build();
                // label
                LabelAp valueLab = new HRLabelAp.Builder("indicatorvalue" + index)
                        .setAutoTextWrap(true)
                        .setGrow(0)
                        .setShrink(1)
                        .setName(value)
                        .build();
                // The value label wraps and may shrink, so long text wraps inside the row instead
                // of widening it.
                valueAp.getItems().add(valueLab);

                indicatorAp.getItems().add(valueAp);
                // Each finished row is added to the column panel, which is sent to the view once
                // after the loop.
                indicatorListAp.getItems().add(indicatorAp);
                index++;
            }
        }
        // update
        view.updateControlMetadata(indicatorListAp.getKey(), indicatorListAp.createControl());

    }


    /**
     * normalized field value
     */
    private static String FormatFieldValue(DynamicObject indicatorDy, String fieldKey, int numAccuracy, int roundingMode) {
        // An empty value gives "". A decimal is scaled, so 3.14159 with accuracy 2 gives "3.14"
        // under a half-up or down mode. A date is formatted, a boolean becomes the localized
        // yes/no text, and anything else uses getString.
        String value = "";
        if (ObjectUtils.isEmpty(indicatorDy.get(fieldKey))) {
            return value;
        }
        if (indicatorDy.get(fieldKey) instanceof BigDecimal) {
            value = indicatorDy.getBigDecimal(fieldKey).setScale(numAccuracy, roundingMode).toPlainString();
        } else if (indicatorDy.get(fieldKey) instanceof Date) {
            value = ObjectUtils.isEmpty(indicatorDy.get(fieldKey)) ? "" : HRDateTimeUtils.formatDate(indicatorDy.getDate(fieldKey));
        } else if (indicatorDy.get(fieldKey) instanceof Boolean) {
            value = indicatorDy.getBoolean(fieldKey) ? ResManager.loadKDString("是", "EvalResultViewUtils_0", "opmc-epa-formplugin")
                    : ResManager.loadKDString("否", "EvalResultViewUtils_1", "opmc-epa-formplugin");

        } else {
            value = indicatorDy.getString(fieldKey);
        }
        // For evaltype and evalmode, the stored code is replaced by its combo item caption from
        // the entity metadata, whatever branch ran above.
        if (HRStringUtils.equals(fieldKey, "evaltype") || HRStringUtils.equals(fieldKey, "evalmode")) {
            value = EntityMetaDataUtils.getEntityComboFieldItemName(indicatorDy.getDataEntityType().getName(), fieldKey, indicatorDy.getString(fieldKey));
        }
        return value;
    }

    /**
     * Rebuilds "entryentity" with one card per evaluation record. conf may be null, in which case
     * the per-row evaluation and description hiding is skipped.
     */
    public static void initEvalRecordInfo(DynamicObject[] evalRecords, DynamicObject conf, IFormView view) {
        // 评价记录
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Clearing, batch creation and the copies of derived fields all happen before endInit.
        // updateView runs after it, so the view shows the finished rows.
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("indrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        // Each row's values must follow the addField order: handler id, the record's own pk as
        // indrecord, node id, role id.
        for (DynamicObject recordDy : evalRecords) {
            vs.addRow(new Object[]{
                    recordDy.get("flowrutask.handler.id"),
                    recordDy.getPkValue(),
                    recordDy.get("flowrunode.id"),
                    recordDy.get("flowrurole.id")
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        // Reads the created rows back so that values can be copied through the reference fields
        // just set.
        DynamicObjectCollection recordEntry = view.getModel().getEntryEntity("entryentity");
        for (DynamicObject record : recordEntry) {
            record.set("nodeweight", record.get("flowrunode.nodeweight"));
            record.set("roleweight", record.get("flowrurole.roleweight"));
            record.set("handlerhead", record.get("handler.picturefield"));
            // Copies the score and description from the referenced record into the card's own
            // fields. The evaluation-panel check below tests this copied value.
            record.set("ose", record.get("indrecord.soe"));
            record.set("evaldes", record.get("indrecord.evaldesc"));
        }
        model.endInit();
        view.updateView("entryentity");
        // 重置数据变更标识
        view.getModel().setDataChanged(false);
        // 检查评分方式，是否显示总评分
        String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
        // The total-score panel is hidden for the whole form unless the calc way equals SUM.
        if (!ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            view.setVisible(Boolean.FALSE, new String[]{"oseap"});
        }
        // CardEntry
        CardEntry sumRecordCard = (CardEntry) view.getControl("entryentity");
        // 节点标识，true 表示该节点的轨迹尚未出现过
        Map<Long, Boolean> nodeIdMap = recordEntry.stream().collect(Collectors.toMap(
                filedInfo -> filedInfo.getLong("flowrunode.id"), filedInfo -> true, (v1, v2) -> v1));
        // 节点定义
        Map<Long, Long> nodeTypeMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryNodeDefById(nodeIdMap.keySet());
        // Only the first row of each node keeps its node-info panel. For rows on nodes A, A, B,
        // rows 0 and 2 show it and row 1 hides it. The toMap merge keeps the first value, so
        // repeated node ids do not throw.
        for (int i = 0; i < recordEntry.size(); i++) {
            Long nodeId = recordEntry.get(i).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                // 第一条轨迹显示节点信息
                nodeIdMap.put(nodeId, false);
            } else {
                sumRecordCard.setChildVisible(false, i, new String[]{"nodeinfoap"});
            }
            //不允许节点评价，批量调整环节，隐藏总评分
            if (conf != null && (!conf.getBoolean("isalloweval") || NodeTypeEnum.BATCH_ADJUST.getValue().longValue() == nodeTypeMap.get(nodeId).longValue())) {
                // Needs queryNodeDefById to return a type for every node id, since the value is
                // unboxed. Rows on a batch-adjust node, or every row when conf disallows
                // evaluation, hide the score panel.
                sumRecordCard.setChildVisible(false, i, new String[]{"oseap"});
            }
            if (conf != null && StringUtils.isBlank(recordEntry.get(i).getString("evaldes"))) {
                // A card with a blank copied description hides its evaluation panel.
                sumRecordCard.setChildVisible(false, i, new String[]{"evalap"});
            }

        }
    }

    /**
     * set tips on area info
     */
    public static void showAreaInfoTips(IFormView view, String title, String content) {
        // Empty content hides the tips icon. Otherwise a hover text tip with the given title, with
        // no icon and placed to the right, is set as the "tips" property of "tipsvector".
        if (HRStringUtils.isEmpty(content)) {
            view.setVisible(Boolean.FALSE, new String[]{"tipsvector"});
        } else {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setShowIcon(false);
            tips.setTitle(new LocaleString(title));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setPlace("right");
            props.put("tips", tips);
            view.updateControlMetadata("tipsvector", props);
        }
    }

    /**
     * Each field maps to a panel key with "ap" appended, e.g. "ose" becomes "oseap". The panel is
     * hidden when the value is empty, or is a decimal ≤ 0 (0.00 hides, 0.5 shows). Other non-empty
     * values stay visible. i must be a valid row for both the collection and the card.
     */
    public static void hideFieldIfNull(CardEntry sumRecordCard, DynamicObjectCollection sumRecordEntry, int i, String... fields) {
        for (String field : fields) {
            Object fieldVal = sumRecordEntry.get(i).get(field);
            if (HRObjectUtils.isEmpty(fieldVal)) {
                sumRecordCard.setChildVisible(false, i, new String[]{field + "ap"});
            } else if (fieldVal instanceof BigDecimal) {
                if (((BigDecimal) fieldVal).compareTo(BigDecimal.ZERO) <= 0) {
                    sumRecordCard.setChildVisible(false, i, new String[]{field + "ap"});
                }
            }
        }
    }

    /**
     * Precision and rounding come from the rule object, not from show params. The rows are built
     * in three passes into one setter, created, given derived fields, then deleted and recreated
     * in node order.
     */
    public static DynamicObjectCollection initRecordEntryData(IFormView view, DynamicObject ruleDy, List<DynamicObject> recordList) {
        int numAccuracy = ruleDy.getInt("numaccuracy");
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        // ose, ole and eval are filled with display text: a formatted score, a level caption and
        // the evaluation.
        vs.addField("ose");
        vs.addField("ole");
        vs.addField("eval");

        // Level items are fetched once per call and reused by getOle for every row.
        List<ComboItem> perfLevelItems = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE
                .queryPerfLevelItemByRule(ruleDy.getLong("id"));

        for (DynamicObject recordDy : recordList) {
            BigDecimal ose = recordDy.getBigDecimal("ose");
            String oseStr = "";
            if (ose != null) {
                // A null score stays "". For example, 87.456 with accuracy 1 gives "87.5" under
                // half-up.
                oseStr = ose.setScale(numAccuracy, roundingMode).toPlainString();
            }

            vs.addRow(new Object[]{
                    recordDy.get("flowrutask.handler.id"),
                    recordDy.get("flowrunode"),
                    recordDy.get("flowrurole"),
                    oseStr,
                    getOle(perfLevelItems, recordDy.getString("ole")),
                    recordDy.get("eval")
            });
        }

        // 批量调整评分记录
        // 评价对象 id
        long objId = view.getModel().getDataEntity().getLong("id");
        // Uses the current data entity's id as the evaluation object id.
        DynamicObject[] adjRecords = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryBatchAdjScoreRecord(objId);
        // Only adjustments whose task status equals PROCESSED are added, with their score and
        // level shown as before → after and their eval taken from "ins".
        Arrays.stream(adjRecords).filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .forEach(record -> vs.addRow(new Object[]{
                        record.get("flowrutask.handler.id"),
                        record.get("flowrunode"),
                        record.get("flowrurole"),
                        formatAdjOse(numAccuracy, roundingMode, record),
                        formatAdjOle(perfLevelItems, record),
                        record.get("ins")
                }));

        // 区域字段评分，跨环节，跨角色的轨迹，需要显示
        // 评价流程实例 id
        long evalFlowInstId = view.getModel().getDataEntity().getLong("evalflowins.id");
        // Uses the same object id plus the evaluation flow instance id.
        DynamicObject[] genAreaRecord = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryGenRecordByActEvalObjId(objId, evalFlowInstId);
        // 跨环节的关联工作任务
        List<Long> crossTaskIdList = Arrays.stream(genAreaRecord).filter(record -> record.getBoolean("flowrunode.iscrossnode"))
                .map(record -> record.getLong("flowrutask")).collect(Collectors.toList());
        // Adds every area record that shares one of those tasks, even one whose own node is not a
        // cross node. These rows carry only node and role, with empty strings for handler, score,
        // level and eval.
        Arrays.stream(genAreaRecord).filter(record -> crossTaskIdList.contains(record.getLong("flowrutask")))
                .forEach(record -> vs.addRow(new Object[]{
                        "", record.get("flowrunode.id"), record.get("flowrurole.id"), "", "", "",
                }));

        // 跨环节评分
        model.batchCreateNewEntryRow("sumrecordentry", vs);
        // Reads the first batch of rows back to copy node weight, role weight and handler picture
        // through their references.
        DynamicObjectCollection sumRecordEntry = view.getModel().getEntryEntity("sumrecordentry");
        for (DynamicObject sumRecord : sumRecordEntry) {
            sumRecord.set("nodeweight", sumRecord.get("flowrunode.nodeweight"));
            sumRecord.set("roleweight", sumRecord.get("flowrurole.roleweight"));
            sumRecord.set("handlerhead", sumRecord.get("handler.picturefield"));
        }
        // 根据环节序号排序
        List<DynamicObject> sortSumRecords = sumRecordEntry.stream()
                .sorted(Comparator.comparingInt(dy -> ((DynamicObject) dy).getInt("flowrunode.index")))
                .collect(Collectors.toList());

        // Sorting is stable, so rows on the same node keep their insertion order: records, then
        // adjustments, then area rows.
        TableValueSetter sortVs = new TableValueSetter();
        sortVs.addField("handler");
        sortVs.addField("flowrunode");
        sortVs.addField("flowrurole");
        sortVs.addField("nodeweight");
        sortVs.addField("roleweight");
        sortVs.addField("handlerhead");
        sortVs.addField("ose");
        sortVs.addField("eval");
        sortVs.addField("ole");

        // Ids are read back from the references, and the derived fields are carried over, so the
        // rebuilt rows need no second copy pass.
        for (DynamicObject recordDy : sortSumRecords) {
            sortVs.addRow(new Object[]{
                    recordDy.get("handler.id"),
                    recordDy.get("flowrunode.id"),
                    recordDy.get("flowrurole.id"),
                    recordDy.get("nodeweight"),
                    recordDy.get("roleweight"),
                    recordDy.get("handlerhead"),
                    recordDy.get("ose"),
                    recordDy.get("eval"),
                    recordDy.get("ole")
            });
        }
        // The unsorted rows are cleared before the sorted ones are created, so each record appears
        // once.
        model.deleteEntryData("sumrecordentry");
        model.batchCreateNewEntryRow("sumrecordentry", sortVs);
        model.endInit();
        view.updateView("sumrecordentry");
        // 重置数据变更标识
        view.getModel().setDataChanged(false);
        return sumRecordEntry;
    }

    /**
     * No "before" level gives just the "after" caption, which may be "". Both levels give "X → Y".
     * A "before" with no "after" gives "".
     */
    private static String formatAdjOle(List<ComboItem> perfLevelItems, DynamicObject record) {
        String batcl = getOle(perfLevelItems, record.getString("batcl"));
        String atcl = getOle(perfLevelItems, record.getString("atcl"));
        if (HRStringUtils.isEmpty(batcl)) {
            return atcl;
        } else if (HRStringUtils.isNotEmpty(atcl)) {
            return batcl + " → " + atcl;
        }
        return "";
    }

    /**
     * No adjusted score gives "". No original gives only the adjusted score. Both give, with
     * accuracy 2, e.g. "80.00 → 85.00".
     */
    private static String formatAdjOse(int numAccuracy, int roundingMode, DynamicObject record) {
        BigDecimal batcs = record.getBigDecimal("batcs");
        BigDecimal atcs = record.getBigDecimal("atcs");
        if (atcs == null) {
            return "";
        }
        String atcsStr = atcs.setScale(numAccuracy, roundingMode).toPlainString();
        if (batcs == null) {
            return atcsStr;
        } else {
            return batcs.setScale(numAccuracy, roundingMode).toPlainString() + " → " + atcsStr;
        }
    }

    /**
     * Returns the localized caption of the first level item whose value equals the code, or ""
     * when none matches.
     */
    private static String getOle(List<ComboItem> perfLevelItems, String ole) {
        String oleStr = "";
        Optional<ComboItem> oleItem = perfLevelItems.stream()
                .filter(perfLevelItem -> HRStringUtils.equals(perfLevelItem.getValue(), ole)).findFirst();
        if (oleItem.isPresent()) {
            oleStr = oleItem.get().getCaption().getLocaleValue();
        }
        return oleStr;
    }

}
