/*
 * Hook that takes a bind-data event and form view and returns an event, like the batch variant.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * @description: 单个数据绑定
 */
public interface IndicatorSingleMsgBindDataService {
    EventObject afterBindData(EventObject e, IFormView view);
}
