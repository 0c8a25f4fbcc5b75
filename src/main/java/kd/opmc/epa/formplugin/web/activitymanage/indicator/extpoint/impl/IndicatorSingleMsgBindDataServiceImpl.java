/*
 * Default single-record bind-data hook: it returns the incoming event unchanged and does not read
 * or change the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService;

/**
 * @description: 单个数据
 */
public class IndicatorSingleMsgBindDataServiceImpl implements IndicatorSingleMsgBindDataService {

    @Override
    public EventObject afterBindData(EventObject e, IFormView view) {
        return e;
    }
}
