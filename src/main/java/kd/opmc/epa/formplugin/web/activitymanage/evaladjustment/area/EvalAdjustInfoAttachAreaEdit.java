/*
 * Edit form plugin whose afterBindData only delegates to HRDataBaseEdit, so the form behaves like
 * the base edit form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 绩效调整信息表——关联调整插件
 */
public class EvalAdjustInfoAttachAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
