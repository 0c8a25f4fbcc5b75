/*
 * Fills a read-only rank-result detail form from the performance result whose id arrives as the
 * perfResultId custom parameter, set by PerfResultList when a rank detail link is clicked. It
 * links that result through perfresultf7, then copies each of its rank rows, prefixed with the
 * file, activity and person numbers, into this form's rankresultentity grid in one batch.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @ClassName RankResultDetailEdit
 * @Desc 排名结果详情表单
 **/
public class RankResultDetailEdit extends HRDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is disabled before any early return, so it stays read-only even when left
        // empty.
        this.getView().setEnable(Boolean.FALSE, "rankresultentity");
        Object perfResultId = this.getView().getFormShowParameter().getCustomParam("perfResultId");
        // Opened without a result id, the form stays empty.
        if (ObjectUtils.isEmpty(perfResultId)) {
            return;
        }
        this.getModel().setValue("perfresultf7", perfResultId);
        // Reading the reference back after setValue gives the loaded result together with its rank
        // entries.
        DynamicObject perfResult = this.getModel().getDataEntity().getDynamicObject("perfresultf7");
        DynamicObjectCollection rankResultEntry = perfResult.getDynamicObjectCollection("rankresultentity");
        if (ObjectUtils.isEmpty(rankResultEntry)) {
            return;
        }
        String perffileNum = perfResult.getDynamicObject("perffilef7").getString("number");
        String activityNum = perfResult.getDynamicObject("activity").getString("number");
        String personNum = perfResult.getDynamicObject("person").getString("number");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch between beginInit and endInit, and updateView then
        // redraws the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("perffilenumber");
        vs.addField("activitynumber");
        vs.addField("personnumber");
        vs.addField("rankdimension");
        vs.addField("dimensionname");
        vs.addField("totalrankpeople");
        vs.addField("ranking");
        vs.addField("rankproportion");
        vs.addField("rankdefshow");
        for (DynamicObject row : rankResultEntry) {
            // Values follow the addField order above; rankdimension is passed as its id, the other
            // rank values unchanged.
            vs.addRow(new Object[]{perffileNum, activityNum, personNum, row.getLong("rankdimension.id"), row.get("dimensionname"), row.get("totalrankpeople"), row.get("ranking"), row.get("rankproportion"), row.get("rankdefshow")});
        }
        model.batchCreateNewEntryRow("rankresultentity", vs);
        model.endInit();
        this.getView().updateView("rankresultentity");

    }
}
