/*
 * Shows the confirmation history of one evaluated object as a card entry. Before binding,
 * afterCreateNewData loads that object's records at the confirming node and fills one row per
 * record. Each row holds the status text, a label, the overall score rounded to the cached
 * precision, and the level name. The first and last records also fill the start and end summary
 * fields. It writes "isHiddenOle" and "isHiddenLast" to the page cache, and afterBindData reads
 * those flags to hide the level controls or the last panel. afterBindData also sizes the panels by
 * row count, so it depends on afterCreateNewData having run first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

public class ConfirmRecordTplPlugin extends AbstractBasePlugIn {



    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY
            = ActivityObjRecordEntityService.getInstance();

    protected static final ActEvalObjDetailApplicationService APP_SERVICE
            = ActEvalObjDetailApplicationService.getInstance();

    protected static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE
            = ActivityEvaluationObjectDomainService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //查询当前被评估对象在确认节点的记录
        Long actevalobjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] confirmRecords = ACTIVITY_RECORD_ENTITY
                .queryRecordsByEvalIdAndNodeId(actevalobjId, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        // With no records, the entry and summary fields are left untouched and no hide flags are
        // set.
        if (ObjectUtils.isEmpty(confirmRecords)) {
            return;
        }
        // Rows are rebuilt between beginInit and endInit so the batch fill happens as one
        // initialisation.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 初始化模型
        model.beginInit();
        // 删除表格所有行
        model.deleteEntryData("entryentity");
        // 构造tablevalueSetter
        TableValueSetter valueSetter = new TableValueSetter();
        // The field order here must match the argument order of every addRow call below.
        valueSetter.addField("nodestatus");
        valueSetter.addField("label");
        valueSetter.addField("ose");
        valueSetter.addField("ole");
        valueSetter.addField("confirmdate");

        // 查询被评估对象及评估等级字典

        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE
                .queryEvalObjWithScoreById(Collections.singletonList(actevalobjId));
        // Only the first returned object is used, because the query is given a single id.
        DynamicObject evalObj = evalObjs[0];
        long activityId = evalObj.getDynamicObject("activity").getLong("id");
        // A null or zero level id means the object has no performance-level scheme.
        Long perfLevelId = evalObj.getLong("cfloplevel.id");
        Map<String,String> levelMap = new HashMap<>(16);
        // levelMap maps a level sequence string to its level name. If the scheme is not found, it
        // stays empty, so every level shows "-".
        if (perfLevelId != null && perfLevelId != 0) {
            Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils
                    .getPerfLevelIdLevelSeqLevelNameMap(
                    activityId, "seq", "levelname");
            levelMap = perfLevelIdLevelSeqLevelNameMap
                    .get(perfLevelId) != null ? perfLevelIdLevelSeqLevelNameMap.get(perfLevelId) : levelMap;
        }

        //得到需要显示的精度和方法
        ScoreAndLevelUtils.cacheScoreConfig(this.getView(),activityId);
        // These cache entries are read right after cacheScoreConfig. A missing precision would
        // make parseInt throw.
        Integer numAccuracy = Integer.parseInt(this.getView().getPageCache().get("numAccuracy"));
        String scaleType = this.getView().getPageCache().get("scaleType");
        // 遍历评估记录并对tablevalueSetter赋值
        for (DynamicObject recordDy : confirmRecords) {
            AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum
                    .getEnumByIdAndStatus(AssessNodeStatusEnum.CONFIRMING.getNodeId(),
                            recordDy.getString("nodestatus"));
            String labelStr = ResManager.loadKDString("确认结果：","ConfirmRecordTplPlugin_0",
                    "opmc-epa-formplugin",new Object[]{});
            BigDecimal ose = recordDy.getBigDecimal("ose")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType());
            // The record's level is looked up by its sequence key; an unknown key yields null,
            // which getOle turns into "-".
            String ole = levelMap.get(recordDy.getString("ole"));
            Date confirmDate = recordDy.getDate("endtime");
            valueSetter.addRow(assessNodeStatusEnum.getText(),labelStr,ose,getOle(ole),confirmDate);
        }
        // 批量赋值存入模型dataEntity
        model.batchCreateNewEntryRow("entryentity", valueSetter);
        // 结束初始化
        model.endInit();
        getView().updateView("entryentity");
        // Clears the changed flag so this programmatic fill does not mark the form as edited.
        model.setDataChanged(false);
        // The first and last records, in query order, become the start and end summaries. With a
        // single record, both summaries show the same values.
        DynamicObject startConfirmRecord = confirmRecords[0];
        this.getModel().setValue("startose", startConfirmRecord.getBigDecimal("ose")
                .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()));
        this.getModel().setValue("startole", getOle(levelMap.get(startConfirmRecord.getString("ole"))));
        this.getModel().setValue("startdate", startConfirmRecord.getDate("endtime"));
        DynamicObject endConfirmRecord = confirmRecords[confirmRecords.length - 1];
        this.getModel().setValue("endose", endConfirmRecord.getBigDecimal("ose")
                .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()));
        this.getModel().setValue("endole", getOle(levelMap.get(endConfirmRecord.getString("ole"))));
        this.getModel().setValue("enddate", endConfirmRecord.getDate("endtime"));

        // Flag read in afterBindData to hide every level control when there is no level scheme.
        if (perfLevelId == null || perfLevelId == 0) {
            this.getView().getPageCache().put("isHiddenOle","true");
        }



        DynamicObject node = evalObj.getDynamicObject("assessnode");
        // The last-panel flag is only considered when the object currently sits on the confirming
        // node.
        if (node == null || AssessNodeStatusEnum.CONFIRMING
                .getNodeId() != node
                .getLong("id")) {
            return;
        }
        // Confirming, to-be-appealed or terminated status hides the last panel.
        if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(),evalObj.getString("nodestatus"))
                ||HRStringUtils.equals(AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(),evalObj.getString("nodestatus"))
                ||HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(),evalObj.getString("nodestatus"))) {
            this.getView().getPageCache().put("isHiddenLast","true");
        }
    }

    /**
     * Returns "-" for a missing level name so the cell is never blank.
     */
    private String getOle(String ole){
        if (ole == null) {
            ole = "-";
        }
        return ole;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry recordCard = this.getView().getControl("entryentity");
        String isHiddenOle = this.getView().getPageCache().get("isHiddenOle");
        if (HRStringUtils.equals("true",isHiddenOle)) {
            this.getView().setVisible(Boolean.FALSE,"labelap2","startole","labelap22","endole");
            // Hides the level label and value in each card row from index 0 up to the entry's end
            // index.
            for (int i = 0; i < recordCard.getEntryData().getEndIndex(); i++) {
                recordCard.setChildVisible(Boolean.FALSE, i, "labelap21", "ole");
            }
        }
        String isHiddenLast = this.getView().getPageCache().get("isHiddenLast");
        if (HRStringUtils.equals("true",isHiddenLast)) {
            this.getView().setVisible(Boolean.FALSE,"flexpanelap2","labelap511","labelap5111");
        }

        //调节高度，东西塞多了放不下
        int length = recordCard.getEntryData().getEndIndex();
        // Above five rows, the outer panel height is fixed at 200px.
        if (length > 5) {
            Map<String, Object> heightMap = new HashMap<>(16);
            heightMap.put("h", new LocaleString("200px"));
            this.getView().updateControlMetadata("flexpanelap1", heightMap);
        }
        //按记录条数设置标签高度
        String labelHeight = 10 + length * 32 + "px";
        Map<String, Object> labelMap = new HashMap<>(16);
        labelMap.put("h", new LocaleString(labelHeight));
        this.getView().updateControlMetadata("labelap511", labelMap);
    }

}
