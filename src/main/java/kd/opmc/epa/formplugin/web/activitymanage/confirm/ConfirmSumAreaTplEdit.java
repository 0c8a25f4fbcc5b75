/*
 * Builds the read-only list of summary-evaluation cards shown when an evaluation object is
 * confirmed. afterBindData collects three kinds of rows: summary evaluation records, processed
 * batch score adjustments, and rows for cross-node tasks. It writes them into the sumrecordentry
 * card entry, reads them back to sort them by node index, then rewrites the entry with display
 * values taken from the assessment form. Once the data is fixed, it sets which parts of each card
 * are visible, based on the summary configuration, the hidden-field set, anonymity and the
 * score-show settings. The three overrides at the end supply those settings from the comment, sum
 * and level keys of the score-show map.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ConfirmSumAreaTplEdit extends ConfirmAreaTplBaseEdit {
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LocaleString forTitle = ResManager.getLocaleString(ResManager
                        .loadKDString("总评详情", "ConfirmSumAreaTplEdit_0", "opmc-epa-formplugin"),
                "ConfirmSumAreaTplEdit_0", "opmc-epa-formplugin");
        this.getView().setFormTitle(forTitle);

        // 2.查询总评详情数据
        Long actevalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] recordList = APP_SERVICE.querySumAreaEvalRecord(actevalObjId);
        // With no summary records the method stops here, before beginInit, so the entry stays as
        // bound and no visibility rules run, even if adjustment or cross-node records exist.
        if (ObjectUtils.isEmpty(recordList)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit enclose every model write, so both rebuilds of the entry happen in
        // init mode.
        model.beginInit();
        // Bound rows are cleared first so the added rows replace them rather than join them.
        model.deleteEntryData("sumrecordentry");
        // Each addRow array must follow this field order: handler, sumrecord, flowrunode,
        // flowrurole, objadjrecord.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("sumrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        vs.addField("objadjrecord");

        // 批量加行
        for (DynamicObject recordDy : recordList) {
            // Summary rows point to their record through sumrecord and leave objadjrecord empty.
            vs.addRow(new Object[]{
                    recordDy.get("flowrutask.handler.id"),
                    recordDy.getPkValue(),
                    recordDy.get("flowrunode"),
                    recordDy.get("flowrurole"),
                    null
            });
        }
        // 补充完成的批量调整评分记录
        DynamicObject[] adjScoreRecords = APP_SERVICE.queryBatchAdjScoreRecord(actevalObjId);
        for (DynamicObject adjScoreRecord : adjScoreRecords) {
            // 批量导入调整的 任务状态为 已处理
            if (HRStringUtils.equals(adjScoreRecord.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                vs.addRow(new Object[]{
                        adjScoreRecord.get("flowrutask.handler.id"),
                        null,
                        adjScoreRecord.get("flowrunode"),
                        adjScoreRecord.get("flowrurole"),
                        adjScoreRecord.getPkValue()
                });
            }
        }
        // 处理跨节点记录 查询跨节点的记录
        String evalFlowInstId = (String) this.getView().getFormShowParameter().getCustomParam("evalflowins");
        // evalflowins arrives as a string and is converted to Long for the query.
        DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actevalObjId, Long.valueOf(evalFlowInstId));
        // Gathers the task ids of records on a cross node; the next statement adds a row for every
        // record that shares one of those tasks, so a cross task with two records yields two rows,
        // each carrying only node and role.
        List<Long> crossTaskIdList = Arrays.stream(genAreaRecord).filter(record -> record.getBoolean("flowrunode.iscrossnode")).map(record -> record.getLong("flowrutask")).collect(Collectors.toList());
        Arrays.stream(genAreaRecord).filter(record -> crossTaskIdList.contains(record.getLong("flowrutask"))).forEach(record -> {
            vs.addRow(new Object[]{
                    "",
                    "",
                    record.get("flowrunode.id"),
                    record.get("flowrurole.id"),
                    ""
            });
        });
        model.batchCreateNewEntryRow("sumrecordentry", vs);

        // 重新排序
        DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");
        // Sorts by node index, ascending; sorting a list stream is stable, so rows of one node
        // keep the order they were added in: summary, then adjustment, then cross rows.
        List<DynamicObject> sumRecordList = sumRecordEntry.stream().sorted(Comparator.comparingInt((DynamicObject dy) -> dy.getInt("flowrunode.index"))).collect(Collectors.toList());

        // The eleven fields added here must match, in order, the eleven values added for each row
        // below.
        TableValueSetter sortVs = new TableValueSetter();
        sortVs.addField("handler");
        sortVs.addField("sumrecord");
        sortVs.addField("flowrunode");
        sortVs.addField("flowrurole");
        sortVs.addField("nodeweight");
        sortVs.addField("roleweight");
        // String handlerHead, BigDecimal ose, String eval, String ole
        sortVs.addField("handlerhead");
        sortVs.addField("ose");
        sortVs.addField("evaldes");
        sortVs.addField("ole");
        sortVs.addField("objadjrecord");

        //查询规则，设置规则精度
        Long assessFormId = (Long) getView().getFormShowParameter().getCustomParam("assessformId");
        DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
        // numaccuracy is stored as a string and parsed here; a non-numeric value throws.
        Integer numAccuracy = Integer.parseInt(assessformDy.getString("numaccuracy"));
        String scaleType = assessformDy.getString("scaletype");
        //设置绩效等级的值
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessFormId);
        // Maps each performance level value to its localized caption, so stored level values can
        // be shown by name.
        Map<String, String> levelMap = new HashMap<>(16);
        for (ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }

        for (DynamicObject recordDy : sumRecordList) {
            BigDecimal ose = recordDy.getBigDecimal("sumrecord.ose");
            Object eval = recordDy.get("sumrecord.eval");
            Object ole = recordDy.get("sumrecord.ole");
            // 存在批量调整的记录，显示批量调整的
            if (recordDy.get("objadjrecord.id") != null) {
                ose = recordDy.getBigDecimal("objadjrecord.atcs");
                eval = recordDy.get("objadjrecord.ins");
                ole = recordDy.get("objadjrecord.atcl");
            }
            if (ObjectUtils.isEmpty(eval)) eval = "-";
            // 等级值转换为等级名称
            ole = levelMap.get(ole);
            if (ObjectUtils.isEmpty(ole)) ole = "-";
            // The score is rescaled to the form's precision using the rounding mode that
            // ScalaTypeEnum gives for scaletype; with numaccuracy 2, a score of 85.456 is kept
            // with two decimals.
            sortVs.addRow(new Object[]{
                    recordDy.get("handler.id"),
                    recordDy.get("sumrecord.id"),
                    recordDy.get("flowrunode.id"),
                    recordDy.get("flowrurole.id"),
                    recordDy.get("flowrunode.nodeweight"),
                    recordDy.get("flowrurole.roleweight"),
                    recordDy.get("handler.picturefield"),
                    ose.setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType()),
                    eval,
                    ole,
                    recordDy.get("objadjrecord.id")
            });
        }

        // Replaces the unsorted rows with the sorted and enriched ones in one batch.
        model.deleteEntryData("sumrecordentry");
        model.batchCreateNewEntryRow("sumrecordentry", sortVs);

        model.endInit();
        this.getView().updateView("sumrecordentry");
        // Marks the model unchanged so the rebuilt rows do not count as user edits.
        this.getModel().setDataChanged(false);

        // 5.处理控件显隐
        CardEntry sumRecordCard = this.getControl("sumrecordentry");

        // 评分字段全局隐藏，维度不可见
        this.getView().setVisible(false, new String[]{"oseap", "oleap", "evalap"});
        // 查询总评方案，并循环展示字段
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // 同一节点只在第一条卡片显示节点信息
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getLong("flowrunode.id"), filedInfo -> true, (v1, v2) -> v1));
        // This loop and those below treat row i of sumRecordEntry as card i of the control.
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, false);
            } else {
                sumRecordCard.setChildVisible(false, i, new String[]{"nodeinfoap"});
            }
            // 评分字段默认隐藏
            sumRecordCard.setChildVisible(false, i, new String[]{"oseap", "oleap", "evalap", "iscrosslab"});
            Long objadjrecordId = sumRecordEntry.get(i).getLong("objadjrecord.id");
            // Cards that come from an adjustment hide the weight labels.
            if (objadjrecordId != null && objadjrecordId != 0) {
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap21", "nodeweight", "labelap41"});
            }
        }
        // 标记评估详情是否配置,默认不展示评估详情，按配置展示
        boolean isConfigEval = false;
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            // isShow never changes, so a configured field with isshow set is made visible on every
            // non-cross card.
            boolean isShow = true;
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                // 跨节点评分隐藏评价，不能显示的字段
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                // Cross-node cards hide the evaluation panels and show the cross-node label,
                // whatever the field configuration says.
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"cardentryflexpanelap8", "evalap"});
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[]{"iscrosslab"});
                } else {
                    // 存在数据库，显示配置的
                    if (filedInfo.getBoolean("isshow")) {
                        sumRecordCard.setChildVisible(isShow, i, new String[]{filedKey + "ap"});
                    }
                }
            }
            // 填充前段控件值
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                String fieldCustName = filedInfo.getString("fieldcustname");
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName);
                // Names longer than ten characters widen their label to 133px through a metadata
                // update.
                if (fieldName.length() > 10) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("w", new LocaleString("133px"));
                    this.getView().updateControlMetadata(filedNameLab.getKey(), map);
                }
            }
            // Records whether the comment field is configured; if it is not, comments are hidden
            // on every card below.
            if ("eval".equals(filedKey)) isConfigEval = true;
        }
        // 根据评分展示范围隐藏评估记录
        Set<String> notShowFieldSet = getNotShowFieldSet();
        // When comments show only on the last card, every card but the last hides evalap; when
        // comments are blocked or not configured, the last card hides it too, so no card shows
        // them.
        if (isEvalapShowLast() || notShowFieldSet.contains("eval") || !isConfigEval) {
            for (int i = 0; i < sumRecordEntry.size() - 1; i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"evalap"});
            }
            if (notShowFieldSet.contains("eval") || !isConfigEval) {
                //如果被屏蔽了，无论展示范围为何，都不展示最后一条人员的评语
                sumRecordCard.setChildVisible(Boolean.FALSE, sumRecordEntry.size()-1, new String[]{"evalap"});
            }

        }
        // 根据采取归一展示设置隐藏评分
        if (isOseapShowResult() || notShowFieldSet.contains("ose")) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oseap"});
            }
        }
        if (isOleapShowResult() || notShowFieldSet.contains("ole")) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oleap"});
            }
        }
        // 匿名时仅本人的评价记录显示评价人信息，其他记录显示匿名控件
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Under anonymity, only cards handled by the current user keep the real handler controls
        // and hide the anonymous placeholders, and all other cards do the reverse.
        if (this.isAnonymous()) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                long handlerId = sumRecordEntry.get(i).getLong("handler.id");
                if (handlerId != currentUserId) {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"handler"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"basedatapropfield2"});
                } else {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});
                }
            }
        } else {
            // 非匿名时隐藏匿名控件
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});

            }
        }
        // Styling is applied last, after every visibility change.
        customStyle();
    }

    @Override
    protected Set<String> permissionNotShowSet() {
        // Delegates to ListUtils to get this area's set of fields that are not shown.
        return ListUtils.getShowAreaNotShowFieldSet(getView(), Long.valueOf(5L));
    }

    @Override
    protected boolean isEvalapShowLast() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(getView());
        // True only when the score-show map's comment entry is show_last; a missing entry gives
        // false.
        return "show_last".equals(scoreShowMap.get("comment"));
    }

    @Override
    protected boolean isOseapShowResult() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(getView());
        // True only when the sum entry is show_result; a missing entry gives false.
        return "show_result".equals(scoreShowMap.get("sum"));
    }

    protected boolean isOleapShowResult() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(getView());
        // True only when the level entry is show_result; a missing entry gives false.
        return "show_result".equals(scoreShowMap.get("level"));
    }

}
