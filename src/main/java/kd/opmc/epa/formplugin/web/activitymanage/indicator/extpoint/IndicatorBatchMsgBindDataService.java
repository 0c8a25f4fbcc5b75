/*
 * Hook that takes a bind-data event plus the form view and returns an event.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * @description: 批量数据绑定
 */
public interface IndicatorBatchMsgBindDataService {
    EventObject afterBindData(EventObject e, IFormView view);
}
