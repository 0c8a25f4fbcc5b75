/*
 * Customizes a configurable area form from a config record that it looks up by the confid custom
 * parameter. While control metadata loads, it draws the configured custom field controls. After
 * binding, it sets the title and tip text, renames the configured fields and hides the rest. The
 * config is fetched again in each hook rather than shared between them. The area name is kept in
 * the page cache under areaCustomerName, and the click handler on conentpanel passes that key to
 * IndicatorDetailUtils. Binding is bracketed by ObjEvaluationUtils.cacheBindingData, called with
 * true before binding and with false in afterBindData's finally block.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * 自定义区域单据插件
 *
 */
public class EvalCustomAreaEdit extends HRDataBaseEdit {
    private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();
    private static final Log LOGGER = LogFactory.getLog(EvalCustomAreaEdit.class);
    /**
     * Fixed set of the ten custom field keys on this form. initIndicatorForm hides every key here
     * that no config entry row names, so a custom field control missing from this list is never
     * hidden. The order of the keys has no effect.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5"
            , "customfield6", "customfield7", "customfield8", "customfield4", "customfield9", "customfield10"};

    @Override
    public void initialize() {
        super.initialize();

        // A confid of a type other than Long fails this cast. The area name is cached this early
        // so it is present before binding, and afterBindData and initIndicatorForm later write the
        // same value again.
        Long confid = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confid);
        if (conf != null) {
            String areaname = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaname);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        // confid is read from the event source here, not from the view. Nothing is drawn when the
        // lookup returns null.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confid = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confid);
        if (conf != null) {
            EvaluteDrawEntryEntityUtils.drawCustomField(args, conf);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Turns the binding marker on. afterBindData turns it off in its finally block, so it is
        // reset even when the after-bind steps throw.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            // 区域信息缓存
            Long confid = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
            DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confid);
            if (conf != null) {
                String areaname = conf.getString("areacustname");
                this.getView().getPageCache().put("areaCustomerName", areaname);
            }
            // 设置标题栏和tips
            if (conf != null) {
                this.setTitleAndTips(conf);
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            initIndicatorForm(parameter);
        } catch (Exception exception) {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } finally {
            ObjEvaluationUtils.cacheBindingData(this.getView(), false);
        }

    }

    /**
     * The areatitle label gets the area name. The description is wrapped in the localized template
     * EvalCustomAreaEdit_0 only when it is non-empty, so an empty description reaches
     * showAreaInfoTips unchanged.
     */
    public void setTitleAndTips(DynamicObject conf) {
        Label titleLable = this.getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        String description = conf.getString("description");
        if (!HRStringUtils.isEmpty(description)) {
            description = ResManager.loadKDString("描述：{0}", "EvalCustomAreaEdit_0", "opmc-epa-formplugin",
                    new Object[]{description});
        }
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areCustName, description);
    }

    /**
     * 按区域配置设置字段标题，隐藏未配置的字段
     */
    private void initIndicatorForm(FormShowParameter parameter) {
        Long confid = (Long) parameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confid);
        List<String> confFiledsList = new ArrayList<>(10);
        // When the lookup returns null, captions and visibility stay as designed and no field is
        // hidden.
        if (conf != null) {
            // 自定义区域信息名称
            String areaname = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaname);

            // 获取配置中放哪些字段
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
            // Each entry row names one form field by areafield.number, and that field's caption is
            // replaced from the row.
            for (int i = 0; i < confFieldCols.size(); i++) {
                DynamicObject fieldObj = confFieldCols.get(i);
                // 区域字段名称
                OrmLocaleValue fieldCustomLocaleName = (OrmLocaleValue) fieldObj.get("fieldcustname");
                // 区域字段类型
                fieldObj.getString("fieldtype");
                // 区域字段编码
                String fieldNum = fieldObj.getString("areafield.number");
                // 获取系统预至区域字段名称
                String fieldName = fieldObj.getString("areafield.name");
                // 设置字段标签名称
                FieldEdit fieldAp = this.getView().getControl(fieldNum);
                // Falls back to the preset areafield.name only when fieldcustname is null; a
                // non-null value whose locale text is empty still replaces the caption.
                if (fieldCustomLocaleName != null) {
                    fieldAp.setCaption(new LocaleString(fieldCustomLocaleName.getLocaleValue()));
                } else {
                    fieldAp.setCaption(new LocaleString(fieldName));
                }

                confFiledsList.add(fieldNum);
            }

            // Example: if the entry rows name customfield1 and customfield3, the other eight keys
            // in CUSTOM_AREA_ALL_FIELDS are hidden in one setVisible call. Configured numbers
            // outside the fixed list have no effect on this step.
            List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).stream()
                    .filter(element -> !confFiledsList.contains(element)).collect(Collectors.toList());

            // Skips the visibility call when all ten fields are configured.
            if (!notConfFiledsList.isEmpty()) {
                String[] hideFields = notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                this.getView().setVisible(Boolean.FALSE, hideFields);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"conentpanel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // Only conentpanel is registered as a click source. A click on it hands showEmptyap the
        // page-cache key areaCustomerName, which the bind hooks fill.
        switch (key) {
            case "conentpanel":
                IFormView view = this.getView();
                IndicatorDetailUtils.showEmptyap(view, "areaCustomerName");
            default:
        }
    }


}
