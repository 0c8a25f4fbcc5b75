/*
 * Drives a confirm-result editor that shows one scoring area. After data binding it reads the
 * confid parameter and asks the subclass for that area's configuration. It then sets, in a fixed
 * order, the area label, its hover tip, the subclass-specific handling and the permission-based
 * hiding. Subclasses supply the configuration query and the evaluation dialog form id, and may
 * override the label text, the tip text and the custom handling. The evalview operation opens that
 * dialog as a modal for the single selected grid row and forwards the caller's rule and scoring
 * parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

/**
 * 考核结果编辑 - 单区域 - 基类
 */
public abstract class ConfirmAreaBaseEdit extends HRDataBaseEdit {

    /**
     * Shared by all subclasses to load area configurations by primary key.
     */
    protected static final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cast expects the opener to have supplied confid as a Long. permissionNotShowSet
        // reads the same id again.
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = this.getAreaConfig(confId);
        this.setAreaName(conf);
        this.setAreaTips(conf);
        // permissionControl runs last, so fields it hides stay hidden even if customHandle has
        // just made them visible.
        this.customHandle(conf);
        this.permissionControl();
    }

    protected abstract DynamicObject getAreaConfig(Long confId);

    protected void setAreaName(DynamicObject conf) {
        Label areaNameLab = this.getControl("lblareaname");
        areaNameLab.setText(this.setCustomAreaName(conf));
    }

    /**
     * Returns the label text. The base uses the area's custom name as is; subclasses may append to
     * it.
     */
    protected String setCustomAreaName(DynamicObject conf) {
        return conf.getString("areacustname");
    }

    protected void setAreaTips(DynamicObject conf) {
        // 1. 获取区域名称 2. 获取区域描述
        String areaName = conf.getString("areacustname");
        // The tip is attached only when the content is non-empty, so an area with no description
        // and no subclass text gets a plain label.
        String content = this.setAreaTipContent(conf);
        if (!HRStringUtils.isEmpty(content)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(areaName));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            // The tip is pushed as metadata of the lblareaname control, titled with the area's
            // custom name and shown on hover to the right.
            this.getView().updateControlMetadata("lblareaname", props);
        }
    }

    /**
     * Returns an empty string when description is empty; otherwise it returns the localized
     * description text with the description filled into {0}.
     */
    protected String setAreaTipContent(DynamicObject conf) {
        String content = "";
        String description = conf.getString("description");
        if (!HRStringUtils.isEmpty(description)) {
            content = ResManager.loadKDString("描述：{0}", "ConfirmAreaBaseEdit_0",
                    "opmc-epa-formplugin", description);
        }
        return content;
    }

    /**
     * Empty hook that runs between tip setup and permission hiding. The overrides shown call super
     * first.
     */
    protected void customHandle(DynamicObject conf) {

    }

    /**
     * Shared grid setup. It rounds the header total and each listed number column of every entry
     * row to the caller's precision, and sets the column editors to that precision. It then hides
     * the configurable columns and shows again only those named in the area configuration, with
     * their custom headers.
     */
    protected void entryEntityCommonHandle(DynamicObject conf, String[] numberFields, Set<String> configFields) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("entryentity", map);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 设置数字类型小数位
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");

        // 按小数位和舍入方式设置总分
        BigDecimal soz = this.getModel().getDataEntity()
                .getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode())
                .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType());
        // The rounded total is written back through the model, whereas the entry rows below are
        // changed directly on their row objects.
        this.getModel().setValue(AssessScoreAbbrEnum.SOZ.getCode(), soz);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            for (String numberField : numberFields) {
                BigDecimal numberFieldValue = entry.getBigDecimal(numberField)
                        .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType());
                // Every listed field must hold a value in every row, because setScale is called on
                // it directly.
                entry.set(numberField, numberFieldValue);
            }
        }

        // 设置各列小数位信息
        this.getView().updateControlMetadata(AssessScoreAbbrEnum.SOZ.getCode(), DrawAreaUtils.getPcScItemMap(formShowParameter));
        ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        for (String numberField : numberFields) {
            clientViewProxy.invokeControlMethod("entryentity",
                    "setColEditorProp", new Object[]{numberField, "sc", numAccuracy});
        }

        // 设置默认不显示的列值
        this.getView().setVisible(Boolean.FALSE, configFields.toArray(new String[]{}));
        DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : fieldEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // A column is shown only when it is both configurable and listed in the configuration.
            // Listed fields outside configFields are left as they are.
            if (configFields.contains(fieldKey)) {
                this.getView().setVisible(Boolean.TRUE, fieldKey);
                // 设置列的自定义名称
                clientViewProxy.invokeControlMethod("entryentity",
                        "setColProp", new Object[]{fieldKey, "header", fieldInfo.get("fieldcustname")});
            }
        }
    }

    /**
     * Hides the fields returned by permissionNotShowSet; a null or empty set leaves the view
     * unchanged.
     */
    protected void permissionControl() {
        Set<String> permissionNotShowSet = this.permissionNotShowSet();
        if (permissionNotShowSet == null || permissionNotShowSet.isEmpty()) {
            return;
        }
        this.getView().setVisible(Boolean.FALSE, permissionNotShowSet.toArray(new String[]{}));
    }

    protected Set<String> permissionNotShowSet() {
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(),
                (Long) this.getView().getFormShowParameter().getCustomParam("confid"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the evalview operation is handled, and only when exactly one row is selected; with
        // zero or several rows nothing opens.
        if (HRStringUtils.equals(operateKey, "evalview")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            if (entryGrid.getSelectRows().length == 1) {
                DynamicObject indicatorDy = this.getModel().getEntryEntity("entryentity")
                        .get(entryGrid.getSelectRows()[0]);
                // The selected row's primary key identifies the indicator passed to the dialog.
                Long indicatorId = (Long) indicatorDy.getPkValue();
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(this.getEvalDialogViewNumber());
                showParameter.setCustomParam("indicatorId", indicatorId);
                showParameter.setCustomParam("permMap", this.getView().getFormShowParameter()
                        .getCustomParam("permMap"));
                // Copies the scoring parameters so the dialog calculates and rounds the same way
                // as this form.
                this.setAssessFormParamInfo(showParameter);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Form id of the dialog opened by evalview.
     */
    protected abstract String getEvalDialogViewNumber();

    /**
     * Forwards nine custom parameters unchanged from this form's show parameter to the dialog's.
     */
    protected void setAssessFormParamInfo(BaseShowParameter showParameter) {
        FormShowParameter currParam = this.getView().getFormShowParameter();
        showParameter.setCustomParam("ruleid", currParam.getCustomParam("ruleid"));
        showParameter.setCustomParam("confid" , currParam.getCustomParam("confid"));
        showParameter.setCustomParam("scorecalcway", currParam.getCustomParam("scorecalcway"));
        showParameter.setCustomParam("evalway", currParam.getCustomParam("evalway"));
        showParameter.setCustomParam("numaccuracy" , currParam.getCustomParam("numaccuracy"));
        showParameter.setCustomParam("scoresystem", currParam.getCustomParam("scoresystem"));
        showParameter.setCustomParam("scaletype", currParam.getCustomParam("scaletype"));
        showParameter.setCustomParam("issupcalcsum", currParam.getCustomParam("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", currParam.getCustomParam("consistentwitharea"));
    }

}
