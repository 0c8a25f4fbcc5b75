/*
 * Repeats each operation of this page on its parent page and pushes the parent's updates.
 */
package kd.opmc.epa.formplugin.web.activity;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 考核活动 表单插件
 */
public class ActivityListEmpPagePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        //在父页面执行同一操作并刷新父页面
        getView().getParentView().invokeOperation(operateKey);
        // Sends the parent view's queued actions so its refresh is shown.
        getView().sendFormAction(getView().getParentView());

    }

}
