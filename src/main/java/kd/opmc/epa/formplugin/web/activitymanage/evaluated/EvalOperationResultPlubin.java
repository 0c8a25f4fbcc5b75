/*
 * Fills the "listresults" entry with the records that failed, once the form's new data is created.
 * The records come from the "failList" inside the "data" map of the "resultDate" custom show
 * parameter. Each failed record becomes one row: dealer name, dealer number, its detail message
 * and "preffileno", plus a start-type column that always holds the fixed localized text "否". The
 * entry stays empty if the parameter or the list is empty.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 操作结果：将失败记录填入结果分录
 */
public class EvalOperationResultPlubin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(final EventObject e) {
        final FormShowParameter param = this.getView().getFormShowParameter();
        final Map<String, Object> resultDate = param.getCustomParam("resultDate");
        if (HRObjectUtils.isEmpty(resultDate)) {
            return;
        }
        final Map<String, Object> data = MapUtils.getMap(resultDate, "data");
        final List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        if (CollectionUtils.isEmpty(failList)) {
            return;
        } else {
            // The fields declared here fix the column order, so each addRow call must pass exactly
            // five values in this same order.
            final TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
            tableValueSetter.addField("name", new Object[0]);
            tableValueSetter.addField("number", new Object[0]);
            tableValueSetter.addField("starttype", new Object[0]);
            tableValueSetter.addField("message", new Object[0]);
            tableValueSetter.addField("fileno", new Object[0]);
            for (final Map<String, String> failMessage : failList) {
                // Maps the keys of each failure map to the entry fields: dealername → name,
                // dealernum → number, detail → message, preffileno → fileno.
                tableValueSetter.addRow(new Object[]{failMessage.get("dealername"), failMessage.get("dealernum"),
                        ResManager.loadKDString("否", "EvalOperationResultPlubin_0", "opmc-epa-formplugin", new Object[0]),
                        failMessage.get("detail"), failMessage.get("preffileno")});
            }
            final AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            // All collected rows are created in one batch call rather than one row at a time.
            dataModel.batchCreateNewEntryRow("listresults", tableValueSetter);
            return;
        }
    }
}
