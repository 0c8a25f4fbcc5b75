/*
 * Hook that checks a pending submit operation, given the operation event, form plugin, view, a
 * last-node flag and an edit flag, and returns a boolean.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * @description: 单个节点提交前校验
 */
public interface IndicatorSingleSubmitCheckService {
    boolean checkSingleIndicatorSubmit(BeforeDoOperationEventArgs args, IFormPlugin formPlugin, IFormView view, boolean isIndicatorLastNode, boolean canEdit);
}
