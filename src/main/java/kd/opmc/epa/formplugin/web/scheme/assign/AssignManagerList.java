/*
 * Sets up the list of manager assignments. Rows are sorted newest first, and empty org, object
 * scope and assessment group name cells show a localized "unlimited" label. The grid margin is set
 * before binding, and every operation goes through a scheme-status check.
 */
package kd.opmc.epa.formplugin.web.scheme.assign;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

public class AssignManagerList extends HRDataBaseList {
	
	private static final String ORG_NAME = "org.name";
	private static final String OBJECT_SCOPE_NAME = "objectscope.name";
	private static final String ASSESS_GROUP_NAME = "assessgroup.name";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorting by creation time, newest first, puts recently added assignments at the top.
        e.setOrderBy("createtime Desc");
	}

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
		String key = source.getKey();
		boolean isFormatColumn = ORG_NAME.equals(key) || OBJECT_SCOPE_NAME.equals(key) || ASSESS_GROUP_NAME.equals(key);
		// An empty name in one of these three columns is shown as "unlimited" for that dimension
		// instead of a blank cell.
		if (isFormatColumn && StringUtils.isEmpty(String.valueOf(evt.getFormatValue()))) {
			evt.setFormatValue(ResManager.loadKDString("不限","AssignManagerList_0", "opmc-epa-formplugin"));
		}
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The status check runs after the base handling on every operation and receives the event
        // arguments, so it can act on the operation.
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
    }
}
