/*
 * Form plugin for an attach-area instance in indicator assignment, which builds its controls from
 * a serialized area configuration. The configuration arrives Base64-encoded in the conf show
 * parameter. loadCustomControlMetas and afterBindData each decode it separately.
 * loadCustomControlMetas draws the indicator controls using the field-permission settings.
 * afterBindData runs the required-field checks, shows the area description and switches between
 * the empty layout and the entry layout. The last step of afterBindData, and all property-change
 * handling, go through HRPluginProxy extension points built on default implementations.
 * getIndicatorPageId and getTaskId give the inherited hooks the indicator page key and a
 * normalized task id.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AttachAreaInstanceAfterBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AttachAreaInstancePropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.AttachAreaInstanceAfterBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.AttachAreaInstancePropertyChangedServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

public class AssignIndicatorAttachAreaInstanceEdit extends AssignIndicatorAreaInstanceEdit {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The conf parameter must hold a Base64 string of a serialized DynamicObject. It is
        // decoded again in afterBindData rather than kept between the two events.
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        //获取区域实例字段权限
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // 绘制指标项
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD, AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        //必填非空校验
        checkMustInput(getView(), conf, AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
        // The description comes from the configuration, not from saved data, so it is refreshed on
        // each bind; the check below reads it back from the data entity.
        getModel().setValue("description", conf.get("description"));
        DynamicObject dataEntity = getModel().getDataEntity();
        // 区域描述
        if (HRStringUtils.isEmpty(dataEntity.getString("description"))) {
            // With no description the tips control is hidden; otherwise its text becomes the
            // localized description prefix followed by the description.
            this.getView().setVisible(false,"descriptiontips");
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorAttachAreaInstanceEdit_0", "opmc-epa-formplugin", dataEntity.getString("description"));
            ShowConfigTipsUtils.setPanelOrControlTips(this.getView(), "descriptiontips", tips, false);
        }

        // 根据分录是否为空切换布局显示
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // An empty entryentity collection shows blanklap and hides entrylap and flexpanelap7; any
        // row reverses the visibility of both.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getView().setVisible(true, "blanklap");
            this.getView().setVisible(false,"entrylap","flexpanelap7");
        } else {
            this.getView().setVisible(false, "blanklap");
            this.getView().setVisible(true,"entrylap","flexpanelap7");
        }

        // The default implementation is passed to HRPlugInProxyFactory.create together with the
        // interface and a key naming its afterBindData method. This hook runs last, after the
        // layout has been set.
        AttachAreaInstanceAfterBindDataService attachAreaInstanceAfterBindDataService = new AttachAreaInstanceAfterBindDataServiceImpl();
        HRPluginProxy<AttachAreaInstanceAfterBindDataService> pluginProxy = HRPlugInProxyFactory
                .create(attachAreaInstanceAfterBindDataService, AttachAreaInstanceAfterBindDataService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AttachAreaInstanceAfterBindDataService#afterBindData", null);
        pluginProxy.callReplaceIfPresent(plugin -> plugin.afterBindData(e,getView()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // super.propertyChanged is not invoked here; property changes are handled only through
        // this proxied service, which is built the same way as the afterBindData hook.
        AttachAreaInstancePropertyChangedService attachAreaInstancePropertyChangedService = new AttachAreaInstancePropertyChangedServiceImpl();
        HRPluginProxy<AttachAreaInstancePropertyChangedService> pluginProxy = HRPlugInProxyFactory
                .create(attachAreaInstancePropertyChangedService, AttachAreaInstancePropertyChangedService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.AttachAreaInstancePropertyChangedService#propertyChanged", null);
        pluginProxy.callReplaceIfPresent(plugin -> plugin.propertyChanged(args,getView()));
    }

    @Override
    protected String getIndicatorPageId() {
        // Indicator page key for attach areas, supplied through the inherited hook.
        return "epa_attachareaind_assign";
    }

    @Override
    protected Long getTaskId() {
        // taskId may arrive as a String or a Long. For example, "1001" parses to 1001L, and a Long
        // is unboxed unchanged. An empty value yields null, and any other type fails the Long
        // cast.
        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        } else {
            long taskIdValue;
            if (taskId instanceof String) {
                taskIdValue = Long.parseLong((String) taskId);
            } else {
                taskIdValue = (Long) taskId;
            }
            return taskIdValue;
        }
    }
}
