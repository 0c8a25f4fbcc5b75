// Stand-in for the host platform's base of bill form plugins: listens to the bill's main toolbar.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
