/*
 * Points the print preview form's iframeap frame at the address passed in the src custom
 * parameter, and leaves the frame unchanged when none is passed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.print;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EPAPrintPreviewPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject evt) {
		Object src = this.getView().getFormShowParameter().getCustomParams().get("src");
		IFrame iframeCtrl = this.getView().getControl("iframeap");
		if (src == null) {
			return;
		}
		iframeCtrl.setSrc(src.toString());
	}

}
