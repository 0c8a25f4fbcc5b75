/*
 * After the list binds its data, opens the epa_rollbacknode report inside the "datalist" container
 * of the same page. It passes on only the PROC_RU_ID custom param from its own show parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class IndicatorRollbackPlugin extends HRDataBaseList {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setCustomParam("PROC_RU_ID", getView().getFormShowParameter().getCustomParam("PROC_RU_ID"));
        showParameter.setFormId("epa_rollbacknode");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("datalist");
        getView().showForm(showParameter);
    }
}
