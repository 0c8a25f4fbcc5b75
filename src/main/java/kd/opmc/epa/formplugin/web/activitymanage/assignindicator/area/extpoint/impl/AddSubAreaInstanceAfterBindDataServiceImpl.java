/*
 * Default implementation that makes no change: afterBindData returns the same event object it was
 * given and never reads the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AddSubAreaInstanceAfterBindDataService;

public class AddSubAreaInstanceAfterBindDataServiceImpl  implements AddSubAreaInstanceAfterBindDataService {

    @Override
    public EventObject afterBindData(EventObject eo, IFormView view) {
        return eo;
    }
}
