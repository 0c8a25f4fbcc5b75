/*
 * Shows the score records of one evaluated object as cards in the "entryentity" card entry, one
 * card per record. afterBindData builds a filter from the form's custom parameters, queries only
 * the record ids and passes them to initEvalModInfo. initEvalModInfo creates the rows and then
 * fills each row's score and level display from the referenced record. It relies on the custom
 * parameters "assessform.id", "numaccuracy" and "scaletype" being present as strings. Level labels
 * are hidden when the assessment form has no performance level items.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Description <br>
 * <p>
 * 评估模型评价详情明细
 * </p>
 *
 */
public class CompeteEvalModInfoEdit extends HRDataBaseEdit {

    /**
     * Shared singleton; afterBindData uses it only to look up score-record ids.
     */
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE =
            ObjsetScoreRecordDomainService.getInstance();

    /**
     * Supplies the performance level combo items for the assessment form, used to turn level codes
     * into captions.
     */
    protected static final ActEvalObjDetailApplicationService APP_SERVICE =
            ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // The custom parameter is cast to Long, so the caller must pass the id as a Long and not
        // as a string.
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("epa_actevalobj");
        QFilter qFilter = new QFilter("actevalobj", QCP.equals, evalObjId);
        String isEval = (String) this.getView().getFormShowParameter().getCustomParam("isEval");
        // Only the exact string "1" narrows the records to the evaluation-process node; any other
        // value, including null, keeps records from all nodes.
        if ("1".equals(isEval)) {
            QFilter nodeFilter = new QFilter("assessnode", QCP.in, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            qFilter = qFilter.and(nodeFilter);
        }
        // Only "id" is selected; the other record fields are read later through the row's
        // "objsetscorerecord" reference, for example "objsetscorerecord.score".
        DynamicObject[] objSetScoreRecords =
                OBJSET_SCORERECORD_ENTITY_SERVICE.query("id", new QFilter[] { qFilter });
        this.initEvalModInfo(objSetScoreRecords);
    }

    /**
     * Rebuilds the card entry from the given records, then formats each row's score and level and
     * hides level labels when no levels exist.
     */
    protected void initEvalModInfo(final DynamicObject[] objSetScoreRecords) {
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        // Rows are created between beginInit and endInit, and setDataChanged(false) afterwards
        // keeps this rebuild from marking the form as modified.
        model.beginInit();
        // Clearing existing rows first keeps a repeated bind from adding duplicate cards.
        model.deleteEntryData("entryentity");
        // One column, "objsetscorerecord", with one row per record id, so the cards follow the
        // order of the query result.
        TableValueSetter vs = new TableValueSetter(new String[] {});
        vs.addField("objsetscorerecord", new Object[] {});
        for (DynamicObject recordDy : objSetScoreRecords) {
            vs.addRow(new Object[] {recordDy.getLong("id")});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        DynamicObjectCollection recordEntry = this.getView().getModel().getEntryEntity("entryentity");

        // The parameter must be a numeric string; Long.valueOf throws NumberFormatException for
        // null or non-numeric text.
        Long assessFormId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("assessform.id"));
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessFormId);
        // Maps each combo value to its localized caption; if two items share a value, the later
        // caption wins.
        Map<String, String> levelMap = new HashMap<>(16);
        for(ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }

        Integer numAccuracy =
                Integer.parseInt((String)this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        String scaleType = (String)this.getView().getFormShowParameter().getCustomParam("scaletype");
        for (DynamicObject record : recordEntry) {
            // Rounds the referenced score to numAccuracy places with the rounding mode mapped from
            // scaleType; for example, 87.456 with accuracy 2 and a half-up mode becomes 87.46.
            record.set("ose", record.getBigDecimal("objsetscorerecord.score").setScale(numAccuracy, ScalaTypeEnum.
                    get(scaleType).getType()));
            String ole = levelMap.get(record.get("objsetscorerecord.level"));
            // A level code with no matching item, or no level at all, is shown as "-".
            record.set("ole", ole != null ? ole : "-");
        }
        model.endInit();
        view.updateView("entryentity");
        this.getView().getModel().setDataChanged(false);

        // 无绩效等级时隐藏等级显示
        if(levelMap.isEmpty()) {
            // Visibility is set per row index, so both label controls are hidden on every card.
            CardEntry entryEntity = this.getControl("entryentity");
            for (int i = 0; i < recordEntry.size(); i++) {
                entryEntity.setChildVisible(Boolean.FALSE, i, new String[]{"labelap3", "oleap"});
            }
        }
    }
}
