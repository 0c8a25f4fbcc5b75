/*
 * Edits the result of a custom area made of free text fields. On new data it copies context values
 * from the show parameters into the model. It then pre-fills seven custom fields from the previous
 * role's last task record, when such a record exists. After binding, customHandle gives each
 * configured field its custom or standard caption and hides the custom fields the configuration
 * does not list. Clicking conentpanel opens a content panel through IndicatorDetailUtils.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

public class ConfirmCustomAreaEdit extends ConfirmAreaBaseEdit {

    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();


    /**
     * Context fields copied from custom parameters of the same name on new data; a missing
     * parameter leaves its field unchanged.
     */
    private static final String[] AREA_INIT_FIELDS =
            new String[]{"actevalobj", "assessyear", "assessperiod", "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    /**
     * Every custom field on the form; those not listed in the area configuration are hidden.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = new String[] {
            "customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7",
            "customfield8","customfield4","customfield9","customfield10"};

    /**
     * Fields pre-filled from the previous role's record; customfield4, customfield9 and
     * customfield10 are not copied.
     */
    private static final String[] CUSTOM_AREA_FIELDS =
            new String[]{"customfield1", "customfield2", "customfield3","customfield5", "customfield6", "customfield7", "customfield8"};

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
        // Reads flowrutask from the show parameters rather than the model, so the cast expects a
        // Long there.
        this.initIndicatorFormData();
    }
    private  void initIndicatorFormData(){
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // A null result means there is no earlier role task, and the fields keep their defaults.
        Long preRoleTaskId = APP_SERVICE.queryPreRoleLastTask(taskId);
        if(preRoleTaskId != null) {
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecord(preRoleTaskId);
            if (!ObjectUtils.isEmpty(indicatorDy)) {
                for(int i = 0; i < CUSTOM_AREA_FIELDS.length; i++) {
                    String fieldKey = CUSTOM_AREA_FIELDS[i];
                    // Values are copied as multi-language LocaleString values rather than plain
                    // strings.
                    this.getView().getModel().setValue(fieldKey, indicatorDy.getLocaleString(fieldKey));
                }
            }
        }
    }

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        return ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);

        List<String> confFiledsList = new ArrayList<>(10);
        // 1. 设置字段要显示的文字
        if (conf != null) {
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");

            // 获取字段自定义名称
            for (int i = 0; i < confFieldCols.size(); i++) {
                DynamicObject fieldObj = confFieldCols.get(i);
                String fieldcustname = fieldObj.getString("fieldcustname");
                String fieldNum = fieldObj.getString("areafield.number");
                String fieldName = fieldObj.getString("areafield.name");
                // Each configured field number must match a FieldEdit control on this form,
                // because the caption is set on that control directly.
                FieldEdit fieldAp = this.getView().getControl(fieldNum);
                // The custom name is used unless it is null. An empty custom name therefore still
                // replaces the standard name.
                if (fieldcustname != null) {
                    fieldAp.setCaption(new LocaleString(fieldcustname));
                } else {
                    fieldAp.setCaption(new LocaleString(fieldName));
                }
                confFiledsList.add(fieldNum);
            }
            // 如果某个自定义字段不再存在于配置的抬头里，则对其隐藏
            List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).stream()
                    .filter(element -> !confFiledsList.contains(element)).collect(Collectors.toList());
            if (!notConfFiledsList.isEmpty()) {
                String[] hideFields = notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                this.getView().setVisible(Boolean.FALSE, hideFields);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling for the conentpanel container so that click below receives its
        // events.
        this.addClickListeners(new String[]{"conentpanel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 弹窗显示内容编辑面板内容
            case "conentpanel":
                IFormView view = this.getView();
                // Opens the content panel with the cache key customAreaTitleCacheKey.
                IndicatorDetailUtils.showEmptyap(view, "customAreaTitleCacheKey");
                break;
            default:
                break;
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return null;
    }
}
