/*
 * Extension point that receives property-change arguments with the form view and returns a boolean
 * result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public interface AttachAreaInstancePropertyChangedService {

    public boolean  propertyChanged(PropertyChangedArgs pargs, IFormView view) ;
}
