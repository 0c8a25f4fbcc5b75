/*
 * Confirmation dialog that sets a localized caption before opening; clicking the confirm button
 * returns the activity_id custom parameter to the parent form and closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AssessActivityComfirmDlgPlugin extends AbstractFormPlugin {

    public static final String BTNOK = "confirm";
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addClickListeners(new String[] { BTNOK});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("提示", "AssessActivityComfirmDlgPlugin_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTNOK:         //获取回调返回给源表单的值
                // The parent receives only the activity id it passed in, which signals
                // confirmation.
                this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("activity_id"));
                this.getView().close();;
        }
    }
}
