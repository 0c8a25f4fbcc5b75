/*
 * Drives the confirmation dialog for starting an assessment activity. Before binding it shows the
 * default panel. After binding, setDateTips writes the period date notice and swaps to the
 * alternative panel when the caller asked for update confirmation. Clicking one of the two option
 * panels stores 2 or 1 in radiogroupfield. The OK button first runs a start permission check on
 * epa_activity, then returns the activity id and that choice to the parent and closes.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ActivityStartUpPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
    /**
     * These two panels act as option buttons; each click writes a fixed value into
     * radiogroupfield.
     */
    private static final String STARTUP_ONLY = "flexpanelap31";
    private static final String STARTUP_AND_ADD = "flexpanelap3";
    public static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK, STARTUP_ONLY, STARTUP_AND_ADD});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(Boolean.TRUE, "flexpanelap1");
        // This default is set before binding so that setDateTips, which runs after binding, can
        // reverse it.
        getView().setVisible(Boolean.FALSE, "flexpanelap11");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(STARTUP_ONLY, source.getKey())) {
            // Choosing startup only stores 2, and updateView makes the radio group show the new
            // choice.
            getModel().setValue("radiogroupfield", 2);
            this.getView().updateView("radiogroupfield");
        } else if (HRStringUtils.equalsIgnoreCase(STARTUP_AND_ADD, source.getKey())) {
            getModel().setValue("radiogroupfield", 1);
            this.getView().updateView("radiogroupfield");
        } else if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
            // The form caption is read only to fill the %s in the permission error message.
            String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "1//K7E3YE3D6");
            if (!hasPermission) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“启动”权限，请联系管理员。", "ActivityStartUpPlugin_0", "opmc-epa-formplugin", new Object[0]), caption));
                return;
            }
            //返回是否需要增加
            Map<String, Object> result = new HashMap<>();
            // The show parameter is named activity_id while the returned key is activityId. data
            // carries the current radiogroupfield value, for example 1 after the startup-and-add
            // panel was clicked.
            result.put("activityId", getView().getFormShowParameter().getCustomParam("activity_id"));
            result.put("data", getModel().getValue("radiogroupfield"));
//确定返回父页面打开的动态表单。
            this.getView().returnDataToParent(result);
            this.getView().close();

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDateTips();
    }

    /**
     * 设置提示语
     */
    private void setDateTips() {

        String startDate = (String) this.getView().getFormShowParameter().getCustomParam("periodstartdate");
        String endDate = (String) this.getView().getFormShowParameter().getCustomParam("periodenddate");
        // A null confirmupdate is treated as false, so the shorter notice is used.
        Boolean confirmUpdate = (Boolean) this.getView().getFormShowParameter().getCustomParam("confirmupdate");
        if (confirmUpdate != null && confirmUpdate) {
            // The start and end strings fill {0} and {1}. This branch also shows flexpanelap11 and
            // hides flexpanelap1 before writing the longer question into datemessagenewline.
            String content = ResManager.loadKDString("考核活动启动后，考核周期起止日期“{0}至{1}”将不支持修改。确定启动？", "ActivityStartUpPlugin_2", "opmc-epa-formplugin", new Object[]{startDate, endDate});
            getView().setVisible(Boolean.TRUE, "flexpanelap11");
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
            Label resultLab = (Label) this.getControl("datemessagenewline");
            resultLab.setText(content);
        } else {
            // Otherwise the default panel stays and the shorter notice goes into the datemessage
            // label.
            String content = ResManager.loadKDString("启动后考核周期的起止日期“{0} 至 {1}”不支持修改。", "ActivityStartUpPlugin_1", "opmc-epa-formplugin", new Object[]{startDate, endDate});
            Label resultLab = (Label) this.getControl("datemessage");
            resultLab.setText(content);
        }
    }

}
