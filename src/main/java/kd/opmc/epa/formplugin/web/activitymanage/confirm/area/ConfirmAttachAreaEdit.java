/*
 * Edits the result of an attachment area. Its controls are drawn at metadata-load time from the
 * attachment configuration, and the base class supplies the rest of the editing flow.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public class ConfirmAttachAreaEdit extends ConfirmAreaBaseEdit {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The show parameter comes from the event source rather than the view. The configuration
        // is queried here and queried again by the base class in afterBindData.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = this.getAreaConfig(confId);
        DrawAreaUtils.customDrawAttachAreaOfEvalResult(args, conf);
    }

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        return ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return null;
    }
}
