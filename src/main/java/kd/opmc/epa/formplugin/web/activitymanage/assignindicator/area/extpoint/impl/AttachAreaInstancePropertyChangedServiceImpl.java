/*
 * Default implementation that ignores both the change arguments and the view and always returns
 * false, whatever property changed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AttachAreaInstancePropertyChangedService;

public class AttachAreaInstancePropertyChangedServiceImpl implements AttachAreaInstancePropertyChangedService {

    @Override
    public boolean propertyChanged(PropertyChangedArgs pargs, IFormView view) {
        return false ;
    }

}
