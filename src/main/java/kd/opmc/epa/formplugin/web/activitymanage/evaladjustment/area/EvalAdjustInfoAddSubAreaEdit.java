/*
 * Edit form plugin that keeps the inherited HRDataBaseEdit behaviour unchanged, since
 * afterBindData only calls the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @title 附加调整的表单插件
 */
public class EvalAdjustInfoAddSubAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

}
