/*
 * Edit form plugin that only passes afterBindData on to HRDataBaseEdit and changes nothing else.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 调整信息表的录入表单插件
 */
public class EvalAdjustInfoGenAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
