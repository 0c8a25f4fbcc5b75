/*
 * Extension point that takes an event object and form view after data binding and returns an event
 * object.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface GenAreaInstanceAfterBindDataService {
    public EventObject afterBindData(EventObject eo, IFormView view);
}
