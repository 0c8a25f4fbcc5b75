/*
 * When the form is created, it locks the levelresultentity grid. If the form was opened with a
 * perfResultId parameter, it fills the grid from the referenced performance result. Each
 * level-result row of that result becomes one grid row, prefixed with the result's file, activity
 * and person numbers. Rows are written in one batch inside an init block, and then the grid is
 * refreshed.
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
 * 不能手工录入，根据绩效结果单据级联创建
 */
public class LevelResultDetailEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject event) {
        //设置分录不能手动编辑
        this.getView().setEnable(Boolean.FALSE, "levelresultentity");

        // Without the parameter, the form stays with an empty, locked grid.
        Object perfResultId = getView().getFormShowParameter().getCustomParam("perfResultId");
        if (ObjectUtils.isEmpty(perfResultId)) {
            return;
        }

        // Setting the id on the F7 field loads the referenced result, which the next line reads
        // back as an object.
        getModel().setValue("perfresultf7", perfResultId);
        DynamicObject perfResult = (DynamicObject) getModel().getDataEntity().get("perfresultf7");

        DynamicObjectCollection levelResultEntry = perfResult.getDynamicObjectCollection("levelresultentity");
        if (ObjectUtils.isEmpty(levelResultEntry)) {
            return;
        }

        String perffileNum = perfResult.getDynamicObject("perffilef7").getString("number");
        String activityNum = perfResult.getDynamicObject("activity").getString("number");
        String personNum = perfResult.getDynamicObject("person").getString("number");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        //设置状态为初始化状态，告诉控件，下面的值是初始的，要放到dao里
        model.beginInit();
        // The fields are registered in the same order as the values in each addRow array, so the
        // two must be kept aligned.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("perffilenumber");
        vs.addField("activitynumber");
        vs.addField("personnumber");
        vs.addField("rulelevelnumber");
        vs.addField("rulelevelname");
        vs.addField("rulelevel");
        vs.addField("levelrankshow");
        for (DynamicObject row : levelResultEntry) {
            vs.addRow(new Object[]{perffileNum, activityNum, personNum, row.get("rulelevelnumber"),
                    row.get("rulelevelname"), row.get("rulelevel"),
                    row.get("levelrankshow")});
        }
        // All rows are created in one call. endInit closes the block opened by beginInit, so it
        // must follow the batch.
        model.batchCreateNewEntryRow("levelresultentity", vs);
        model.endInit();
        //刷新整个分录区域
        this.getView().updateView("levelresultentity");
    }
}
