/*
 * Default batch bind-data hook that does nothing: it returns the incoming event unchanged and
 * never reads or changes the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService;

/**
 * @description: 批量数据绑定
 */
public class IndicatorBatchMsgBindDataServiceImpl implements IndicatorBatchMsgBindDataService {

    @Override
    public EventObject afterBindData(EventObject e, IFormView view) {
        return e;
    }
}
