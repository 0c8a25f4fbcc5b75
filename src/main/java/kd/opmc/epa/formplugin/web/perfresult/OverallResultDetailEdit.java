/*
 * When the form is created, it locks the overallresultentity grid. If the form was opened with a
 * perfResultId parameter, it fills the grid from the referenced performance result's
 * overall-result rows. Each grid row starts with the result's file, activity and person numbers.
 * Role type and assessor are copied as ids. Rows are written in one batch inside an init block,
 * and then the grid is refreshed.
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
 * 不能手工录入作为明细分录，根据绩效结果单据级联创建
 */
public class OverallResultDetailEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject event) {
        // 设置分录不能手动编辑
        this.getView().setEnable(Boolean.FALSE, "overallresultentity");

        // Without the parameter, the form stays with an empty, locked grid.
        Object perfResultId = getView().getFormShowParameter().getCustomParam("perfResultId");
        if (ObjectUtils.isEmpty(perfResultId)) {
            return;
        }

        // Setting the id on the F7 field loads the referenced result, which is read back as an
        // object on the next line.
        getModel().setValue("perfresultf7", perfResultId);
        DynamicObject perfResult = (DynamicObject) getModel().getDataEntity().get("perfresultf7");

        DynamicObjectCollection overallResultEntry = perfResult.getDynamicObjectCollection("overallresultentity");
        if (ObjectUtils.isEmpty(overallResultEntry)) {
            return;
        }

        String perffileNum = perfResult.getDynamicObject("perffilef7").getString("number");
        String activityNum = perfResult.getDynamicObject("activity").getString("number");
        String personNum = perfResult.getDynamicObject("person").getString("number");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 设置状态为初始化状态，告诉控件，下面的值是初始的，要放到dao里
        model.beginInit();
        // The field order here must match the order of values in each row array below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("perffilenumber");
        vs.addField("activitynumber");
        vs.addField("personnumber");
        vs.addField("roletype");
        vs.addField("assessuser");
        vs.addField("overall");
        vs.addField("oeveralldefshow");
        for (DynamicObject row : overallResultEntry) {
            // roletype and assessuser are passed as ids rather than objects. The other detail
            // values are copied as they are.
            vs.addRow(new Object[]{perffileNum, activityNum, personNum, row.getLong("roletype.id"),
                    row.getLong("assessuser.id"), row.get("overall"), row.get("oeveralldefshow")});
        }
        // All rows are created in one call, between beginInit and endInit.
        model.batchCreateNewEntryRow("overallresultentity", vs);
        model.endInit();
        // 刷新整个分录区域
        this.getView().updateView("overallresultentity");
    }
}
