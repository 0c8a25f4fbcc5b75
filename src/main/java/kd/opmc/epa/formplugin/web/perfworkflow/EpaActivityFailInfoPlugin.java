/*
 * Fills a detail form with the trace id and the exception description of one upgrade record,
 * loaded by the "recordId" parameter passed in by the opening page.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;

/**
 * 展示升级活动历史数据失败原因
 */
public class EpaActivityFailInfoPlugin extends AbstractFormPlugin {
    private final static DynPermUpdateRecordEntityService DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE = DynPermUpdateRecordEntityService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter must be a Long, as set by the record list's showPage; queryOne then loads
        // that single record.
        Long recordid = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        DynamicObject recordDyn = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.queryOne(recordid);
        lableSetText("traceid", recordDyn.getString("traceid"));
        this.lableSetText("exceptiondesc", recordDyn.getString("exceptiondesc"));
        this.getView().updateView("traceid");
        this.getView().updateView("exceptiondesc");
    }

    private void lableSetText(String key,String text){
        IFormView view = this.getView();
        Label label = view.getControl(key);
        // A form without the label control is left unchanged instead of failing.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        // Null text becomes an empty string, so the label is cleared rather than showing null.
        label.setText(text == null ? "" : text);
    }

}
