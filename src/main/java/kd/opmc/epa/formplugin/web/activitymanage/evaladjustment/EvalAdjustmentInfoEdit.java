/*
 * Edit form plugin that adds nothing to HRDataBaseEdit; afterBindData only hands the event to the
 * parent class.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 绩效调整信息表——表单插件
 */
public class EvalAdjustmentInfoEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

}
