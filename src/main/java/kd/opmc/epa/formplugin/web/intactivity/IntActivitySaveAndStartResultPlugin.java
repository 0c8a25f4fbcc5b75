/*
 * Result dialog shown after an interview activity starts. It displays a caller-supplied title or a
 * default success text. Its btntoproc button sends the activity id and name back to the opening
 * page and then closes the dialog.
 */
package kd.opmc.epa.formplugin.web.intactivity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 面谈活动启动后，使用此弹窗，获知此面谈活动已启动成功，可供业务人员跳转至面谈活动执行过程
 *
 */
public class IntActivitySaveAndStartResultPlugin extends HRDataBaseEdit {

    public static final String BTNTOPROC = "btntoproc";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认填充活动启动后的提示语
        Label resultLab = this.getControl("result");
        // 尝试取自定义参数
        String title = (String)this.getView().getFormShowParameter().getCustomParam("title");
        // A blank or missing title falls back to the localized default text.
        if (StringUtils.isNotBlank(title)) {
            resultLab.setText(title);
        } else {
            resultLab.setText(ResManager.loadKDString("启动成功", "IntActivitySaveAndStartResultPlugin_0", "opmc-epa-formplugin", new Object[]{}));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners(new String[]{BTNTOPROC});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(BTNTOPROC,source.getKey())) {
            // 返回活动信息并关闭
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("intActivityId");
            String activityName=(String) this.getView().getFormShowParameter().getCustomParam("activityName");
            Map<String, Object> actMap = new HashMap<>(16);
            actMap.put("intActivityId", activityId);
            actMap.put("intActivityName", activityName);
            // Data is returned before close so the parent's close callback receives it.
            this.getView().returnDataToParent(actMap);
            this.getView().close();
        }
    }
}
