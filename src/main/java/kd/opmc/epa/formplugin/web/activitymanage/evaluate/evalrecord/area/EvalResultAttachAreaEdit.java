/*
 * Shows the extra-score area of an evaluation result. Both form events read the "confid" custom
 * parameter and fetch that area's configuration through the shared service. At metadata load, the
 * configuration is handed to DrawAreaUtils to lay out the area's dynamic controls. After binding,
 * the configured area name goes into a label, and the name plus an optional description go to
 * EvalResultViewUtils as the area tips. The configuration is queried again in each event, and the
 * plugin keeps no state beyond the service reference.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * This class is used to 区域：附加得分项 表单
 */
public class EvalResultAttachAreaEdit extends HRDataBaseEdit {

    protected final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The parameter is cast straight to Long, so the opening view must pass it as a Long or
        // this cast throws ClassCastException.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 附加得分项扩展区域的动态格式绘制
        DrawAreaUtils.customDrawAttachAreaOfEvalResult(args,conf);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取上游界面传递参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //获取区域配置ID
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        //获取区域配置信息
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 区域名称
        Label areaNameLab = this.getControl("lblareaname");
        areaNameLab.setText(conf.getString("areacustname"));
        setAreaTips(conf);
    }

    private void setAreaTips(DynamicObject conf) {
        String areaName = conf.getString("areacustname");
        String description = conf.getString("description");

        // The localized "描述：" prefix is added only when a description exists; an empty value
        // reaches the tips unchanged.
        if (!HRStringUtils.isEmpty(description)) {
            description = ResManager.loadKDString("描述：{0}", "EvalResultAttachAreaEdit_0", "opmc-epa-formplugin", description);
        }

        // 展示所有信息
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName, description);
    }
}
