/*
 * Shows the result page after an activity is saved and started. The label shows a caller-supplied
 * title or a localized started message, and the process button is hidden when the page was opened
 * from epa_processmanage. Clicking that button checks the current user's permission on
 * epa_activity. If the permission is granted, the page hands the activity id and name back to the
 * parent and closes.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ActivitySaveAndStartResultPlugin extends HRDataBaseEdit {
    /**
     * Key of the button that is both hidden by source and handled on click.
     */
    public static final String BTNTOPROC = "btntoproc";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label resultLab = (Label)getControl("result");
        // A blank or missing title falls back to the localized default text.
        String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
        if (StringUtils.isNotBlank(title)){
            resultLab.setText(title);
        }else {
            resultLab.setText(ResManager.loadKDString("启动成功","ActivitySaveAndStartResultPlugin_0","opmc-epa-formplugin", new Object[0]));
        }
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(source) && "epa_processmanage".equals(source)){
            this.getView().setVisible(false, BTNTOPROC);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive this button's events.
        this.addClickListeners(BTNTOPROC);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(BTNTOPROC, source.getKey())) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
            // When refused, an error notification is shown and the page stays open with nothing
            // returned.
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "ActivitySaveAndStartResultPlugin_1", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            // Both values come from the show parameters; activityId must have been passed as a
            // Long, since it is cast.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityId");
            String activityName = (String) this.getView().getFormShowParameter().getCustomParam("activityName");
            Map<String, Object> actMap = new HashMap(16);
            actMap.put("activityId", activityId);
            actMap.put("activityName", activityName);
            getView().returnDataToParent(actMap);
            this.getView().close();
        }
    }
}
