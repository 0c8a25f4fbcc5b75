/*
 * Edits a custom-item area whose fields are defined by the custom config named in the "confid"
 * custom parameter. The config supplies field names while control metadata loads and the
 * description when new data is created. After binding, every custom field control is hidden, and
 * each config entry then reveals the next free text or attachment control, captioned with that
 * entry's custom name. The form status chooses between the operation panel and the read-only
 * panel. editarea opens the config form as editable (on a copy unless conftype is "confedit") and
 * view opens it read-only; an id returned on close is handed to setReturnData.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.TextEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;

/**
 * kd.opmc.epa.formplugin.web.assessrule.areaedit
 * <自定义项区域编辑>
 */
public class CustomAreaEdit extends MiddleAreaParentEdit {

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();
    /**
     * All ten custom field controls, with the text slots listed first and the attachment slots
     * after them; they are hidden together before config entries reveal their own.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS =
            new String[] {"customfield1", "customfield2", "customfield3", "customfield8", "customfield5", "customfield6",
                    "customfield7", "customfield4", "customfield9", "customfield10"};

    /**
     * Text slots, claimed in this order by config entries whose fieldtype is "1".
     */
    private static final String[] CUSTOM_AREA_TEXT_FIELDS =
            new String[] {"customfield1", "customfield2", "customfield3", "customfield8", "customfield5", "customfield6",
                    "customfield7"};

    /**
     * Attachment slots, claimed in this order by entries whose fieldtype is "0".
     */
    private static final String[] CUSTOM_AREA_FILE_FIELDS =
            new String[] {"customfield4", "customfield9", "customfield10"};

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryCustomConfigByPk(confId);
        // Field names from the config are applied while control metadata loads, before the
        // controls are built.
        DrawAreaUtils.setCustomAreaFieldNameByConf(args, conf);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryCustomConfigByPk(confId);
        DynamicObject model = this.getModel().getDataEntity();
        // New area data starts with the description of its custom config.
        model.set("description", conf.get("description"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"areaviewap"});
        }

        // Hiding every slot first means only the slots claimed by a config entry below end up
        // visible.
        this.getView().setVisible(Boolean.FALSE, CUSTOM_AREA_ALL_FIELDS);

        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryCustomConfigByPk(confId);

        DynamicObjectCollection collection = conf.getDynamicObjectCollection("entryentity");

        // Separate counters give each field type its own next slot. For example, entries typed 1,
        // 0, 1 show customfield1, then customfield4, then customfield2.
        int textCount = 0;
        int fileCount = 0;
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject tmpDy = collection.get(i);
            // fieldtype is compared as a string; an entry with any other value claims no slot and
            // advances neither counter.
            if ("1".equals(tmpDy.get("fieldtype"))) {
                String number = CUSTOM_AREA_TEXT_FIELDS[textCount];
                this.getView().setVisible(Boolean.TRUE, new String[] {number});
                TextEdit textEdit = (TextEdit) this.getView().getControl(number);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue ) tmpDy.get("fieldcustname");
                // The caption is taken from the entry's localized custom name, fieldcustname.
                textEdit.setCaption(new LocaleString(ormLocaleValue.getLocaleValue()));
                textCount++;
            } else if ("0".equals(tmpDy.get("fieldtype"))) {
                String number = CUSTOM_AREA_FILE_FIELDS[fileCount];
                this.getView().setVisible(Boolean.TRUE, new String[] {number});
                AttachmentEdit attachmentEdit = (AttachmentEdit) this.getView().getControl(number);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue ) tmpDy.get("fieldcustname");
                attachmentEdit.setCaption(new LocaleString(ormLocaleValue.getLocaleValue()));
                fileCount++;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("editarea".equals(key) || "view".equals(key)) {
            // Both operations open the same modal epa_customareaconf form; only the status and the
            // primary key differ between them.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_customareaconf");

            // The config form opens editable for editarea on the id from getConfId, and read-only
            // for view on the original config id.
            if ("editarea".equals(key)) {
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setPkId(getConfId(formShowParameter));
            } else if ("view".equals(key)) {
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(formShowParameter.getCustomParam("confid"));
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // This callback id routes the close of the config form back to closedCallBack below.
            CloseCallBack closeCallBack = new CloseCallBack(this, "epa_customarea");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        //是否编辑配置 还是同步配置
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        } else {
            return ASSESS_RULE_APP_SERVICE.copyCustomConfigByPk(confId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Only a close that returns data under this callback id is passed on, cast to a Long
        // config id, to setReturnData.
        if (returnData != null && "epa_customarea".equals(actionId)) {
            this.setReturnData("editarea", (Long) returnData);
        }
    }
}
