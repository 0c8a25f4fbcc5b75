/*
 * Edits an assessment scope and makes sure each saved scope has an assess group. When a new record
 * is created, the "schemeId" custom parameter from the opening form is copied into the scheme
 * field. After a save, the record's primary key is returned to the parent view. If no assess group
 * is linked to the scope yet, one is built and saved, tied to both the scope and that same scheme
 * id. Group creation runs after the operation because it needs the primary key that the save
 * assigns.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;

/**
 * @Description: 考核范围编辑
 */
public class ObjectScopeEditPlugin extends HRDataBaseEdit implements ObjectScopeConstants {

    /**
     * Instance-level handle on the assess-group service, used for querying, generating and saving
     * groups.
     */
    private final AssessGroupApplicationService assessGroupApplicationService = AssessGroupApplicationService.getInstance();

    /**
     * 新建时带入传入的考核方案
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The opener must pass the scheme id under "schemeId"; the value is stored in the scheme
        // field as given, without a check.
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");

        this.getModel().setValue("scheme", schemeId);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "save": {
                // The cast assumes the primary key is a Long; the same key is both returned to the
                // parent and used to find existing groups.
                Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();

                this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());

                // 在生成考核范围时，生成与之对应的默认考核组
                DynamicObject[] datas = assessGroupApplicationService.queryListByScopeId(false, pkValue);
                Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");

                // A group is created only when the query finds none, so saving the same scope
                // again does not add a second group.
                if (datas.length == 0) {
                    DynamicObject assessGroup = assessGroupApplicationService.generateEmpty();

                    CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("epa_assessgroup", assessGroup, "");
                    // The group number is the scope's number followed by a code-rule number for
                    // "epa_assessgroup", e.g. scope "S01" plus rule output "0001" gives "S010001".
                    assessGroup.set("number", this.getModel().getValue("number") + CodeRuleServiceHelper.getNumber(codeRuleInfo, assessGroup));
                    assessGroup.set("name", ResManager.loadKDString("默认考核组", "ObjectScopeEditPlugin_0", "opmc-epa-formplugin", new Object[0]));
                    assessGroup.set("objectscope", pkValue);
                    assessGroup.set("scheme", schemeId);
                    assessGroup.set("isdefault", false);
                    assessGroup.set("enable", 1);
                    assessGroup.set("status", "C");
                    assessGroup.set("description", ResManager.loadKDString("默认生成的考核组。", "ObjectScopeEditPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    assessGroupApplicationService.saveOne(assessGroup);
                }
            }
            // The break sits outside the case braces and ends the "save" case; other operation
            // keys do nothing here.
            break;
            default:
        }
    }
}
