/*
 * Drives one card that shows a single assessment object scope in view mode, with the grid
 * "groupcard" listing that scope's assessment groups. After data binding, the scope's groups are
 * queried and appended to the grid. Grid and card buttons open the group or scope form as a modal
 * dialog, and the grid or card is refreshed when that dialog closes. Deleting the scope takes two
 * steps: the user's "deletescope" only validates and is then cancelled, and the removal itself
 * runs from the confirm callback or from the "delete" operation. The parent form then receives
 * "deletescope" so it can react, and every scheme lookup uses the "schemeId" custom parameter
 * passed in by the parent.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

/**
 * @desc: 评估对象范围-卡片单据
 */
public class ObjectScopeCardEditPlugin extends AbstractFormPlugin implements ObjectScopeConstants {

    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE =
            ObjectScopeApplicationService.getInstance();

    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE =
            AssessGroupApplicationService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE =
            AssessSchemeApplicationService.getInstance();

    /**
     * The card is opened with the scope's primary key, so once the scope is bound its groups are
     * appended to the grid; the grid rows come from a query, not from the bound scope.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        initCardList(pkValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The scheme status check runs before every operation of this card and may cancel it; when
        // it does, none of the per-key handling below runs.
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
        if (args.isCancel()) {
            return;
        }
        switch (key) {
            case "deleteentry":
                deleteGroupEntry(args);
                break;
            case "setdefault":
                // The selected group becomes the scheme's default. The dirty flag is then cleared
                // so closing raises no save prompt, and "setdefault" is handed to the parent,
                // which reloads its cards before this card closes.
                Long schemePkId = getSchemeIdByParam();
                DynamicObject tempGroup = getSelectAssessGroup();
                ASSESS_GROUP_APPLICATION_SERVICE.changeDefaultGroup(tempGroup.getLong("id"), schemePkId);
                this.getModel().setDataChanged(false);
                this.getView().returnDataToParent("setdefault");
                this.getView().close();
                break;
            case "deletescope":
                //如果是系统触发的操作，则不走完整校验
                String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                if (!HRStringUtils.equals(systemInvoke, "true")) {
                    checkBeforeDelete(args);
                    // A user-started delete is always cancelled here, whatever checkBeforeDelete
                    // decides; the re-invocation from confirmCallBack sets systeminvoke to "true"
                    // and so passes straight through this branch.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 执行删除操作前对当前评估对象范围进行强校验。<br/>
     * 校验规则如下：<br/>
     * （1）至少保留一个评估对象范围。<br/>
     * （2）评估对象范围下不能有默认考核组。<br/>
     * （3）评估对象范围没有被考核组外键字段外的其他字段引用。<br/>
     * （4）存在考核组时，提示是否确实要删除，考核组将一并删除。
     *
     * @param args - 操作事件参数。
     */
    private void checkBeforeDelete(BeforeDoOperationEventArgs args) {
        Long schemeId = getSchemeIdByParam();
        // Counts every scope of the scheme; a count of exactly 1 means this scope is the last one,
        // so deletion is refused.
        int count = OBJECT_SCOPE_APPLICATION_SERVICE.queryCountBySchemeId(schemeId);
        if (count == 1) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "至少保留一个评估对象范围。", "ObjectScopeCardEditPlugin_0", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection groups = this.getModel().getEntryEntity("groupcard");
        // Any grid row whose group is flagged isdefault blocks deletion; the default must first be
        // moved to a group of another scope.
        boolean haveDefault = groups.stream().anyMatch(obj
                -> obj.getDynamicObject("assessgroup").getBoolean("isdefault"));
        if (haveDefault) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请设置其他考核组为默认考核组，再执行删除。", "ObjectScopeCardEditPlugin_1", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        DynamicObject scope = this.getModel().getDataEntity();
        BasedataEntityType entityType = (BasedataEntityType) scope.getDataEntityType();
        //被引用校验组件
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // References held by draft data are counted too, so they also block deletion.
        checker.setDraftValidReference(true);
        List<BaseDataRefenceKey> allRefs = checker.getAllRefs(entityType, scope.getLong("id"));
        // References from epa_assessgroup are skipped because those groups are deleted together
        // with the scope; the first reference from any other entity blocks deletion.
        BaseDataRefenceKey refKey = allRefs.stream()
                .filter(ref -> !ref.getRefEntityKey().equals("epa_assessgroup"))
                .findFirst().orElse(null);
        if (ObjectUtils.isEmpty(refKey)) {
            // With groups in the grid the user must confirm, and the flow goes on in
            // confirmCallBack under the callback id "epa_objectscope_card"; with an empty grid the
            // standard "delete" operation runs at once.
            if (groups.size() > 0) {
                this.getView().showConfirm(ResManager.loadKDString(
                                "删除评估对象范围时考核组将一并删除，确定删除？", "ObjectScopeCardEditPlugin_2",
                                "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("epa_objectscope_card", this));
            } else {
                this.getView().invokeOperation("delete");
            }
        } else {
            // The display name of the referencing entity fills the {0} placeholder of the message.
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“{0}”字段的“评估对象范围”引用了此数据，不支持删除。", "ObjectScopeCardEditPlugin_3",
                    "opmc-epa-formplugin", new Object[]{refMainType.getDisplayName()}));
        }
    }

    /**
     * Handles the grid's "deleteentry" by deleting the selected group itself through the "delete"
     * operation of epa_assessgroup, and cancels the grid operation whenever the group is refused
     * or its deletion fails.
     */
    private void deleteGroupEntry(BeforeDoOperationEventArgs args) {
        DynamicObject tempData = getSelectAssessGroup();
        boolean isDefault = tempData.getBoolean("isdefault");
        if (isDefault) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "默认考核组不可删除。", "ObjectScopeCardEditPlugin_4", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 删除的考核组不能是所有剩余考核组的最后一个
        Long id = tempData.getLong("id");
        Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
        // Counts this scope's groups other than the selected one: with groups 5 and 7 in the
        // scope, deleting 5 counts 1 and goes on, while a scope holding only group 5 counts 0 and
        // is refused.
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "!=", id);
        qFilters[1] = new QFilter("objectscope", "=", scopeId);
        int count = ASSESS_GROUP_APPLICATION_SERVICE.count(qFilters);
        if (count == 0) { // 为0表示删除后没有剩余考核组
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "删除失败，请至少保留一个“考核组”。", "ObjectScopeCardEditPlugin_5", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The group is queried again by id and passed to the entity's own "delete" operation,
        // whose result decides what happens to the grid row.
        DynamicObject group = ASSESS_GROUP_APPLICATION_SERVICE.queryById(id);
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "delete", "epa_assessgroup", new DynamicObject[]{group}, option);
        // On success args is left uncancelled, so the entry-delete operation goes on and the grid
        // row is removed.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "删除成功", "ObjectScopeCardEditPlugin_6", "opmc-epa-formplugin", new Object[0]));
        } else {
            // Shows the first error of the first validation result when there is one, otherwise
            // the operation's overall message.
            String message = operationResult.getMessage();
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            if (!ObjectUtils.isEmpty(validateErrors)) {
                List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                message = ObjectUtils.isEmpty(allErrorInfo) ? message : allErrorInfo.get(0).getMessage();
            }
            this.getView().showTipNotification(message);
            args.setCancel(true);
        }
    }

    /**
     * Returns null when the parent passed no "schemeId"; the value is parsed from its string form,
     * so a number or a numeric string both work.
     */
    private Long getSchemeIdByParam() {
        Object schemeIdObj = this.getView().getFormShowParameter().getCustomParam("schemeId");
        return schemeIdObj != null ? Long.parseLong(String.valueOf(schemeIdObj)) : null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Reached after the confirm dialog raised by checkBeforeDelete; only a Yes answer
        // continues.
        String actionId = event.getCallBackId();
        if ("epa_objectscope_card".contains(actionId)
                && event.getResult() == MessageBoxResult.Yes) {
            Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
            // 删除此评估对象范围相对应的考核组
            DynamicObject[] objects = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
            // The entity type is taken from the first group and reused when checking all of them.
            BasedataEntityType entityType = (BasedataEntityType) objects[0].getDataEntityType();
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            checker.setDraftValidReference(true);
            String message = null;
            for (DynamicObject dy : objects) {
                long id = dy.getLong("id");
                BaseDataCheckRefrenceResult checkResult = checker.checkRef(entityType, id);
                if (checkResult.isRefence()) {
                    MainEntityType refMainType = EntityMetadataCache.getDataEntityType(checkResult
                            .getRefenceKey().getRefEntityKey());
                    String ref = String.valueOf(refMainType.getDisplayName());
                    message = ResManager.loadKDString("“{0}”字段的“考核组”引用了此数据：{1}，不支持删除。",
                            "ObjectScopeCardEditPlugin_7", "opmc-epa-formplugin", new Object[]{ref, dy.getString("name")});
                    break;
                }
            }
            if (ObjectUtils.isEmpty(message)) {
                OperateOption option = OperateOption.create();
                //设置为系统触发
                option.setVariableValue("systeminvoke", "true");
                //设置操作来源
                option.setVariableValue("OP_SOURCE", "formulate");
                this.getView().invokeOperation("deletescope", option);
                OBJECT_SCOPE_APPLICATION_SERVICE.deleteById(scopeId);
                ASSESS_GROUP_APPLICATION_SERVICE.deleteByScopeId(scopeId);
                // Clearing the dirty flag before closing avoids a save prompt; the parent receives
                // "deletescope" and shows a success notice.
                this.getModel().setDataChanged(false);
                //返回父窗口刷新评估对象
                this.getView().returnDataToParent("deletescope");
                this.getView().close();
            } else {
                this.getView().showTipNotification(message);
            }
        }
    }

    /**
     * The addgroup, groupedit and scopeedit buttons open their forms here, after their operation
     * has run.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "addgroup":
                openShowForm("epa_assessgroup", OperationStatus.ADDNEW);
                break;
            case "groupedit":
                openShowForm("epa_assessgroup", OperationStatus.EDIT);
                break;
            case "scopeedit":
                openShowForm("epa_objectscope", OperationStatus.EDIT);
                break;
            // Only a successful "delete", the path taken when the scope had no groups, tells the
            // parent that the scope is gone.
            case "delete":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    this.getView().returnDataToParent("deletescope");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the modal forms opened by openShowForm; a null return value changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            switch (actionId) {
                case "addgroup":
                    // The add-group form returns the new group's id as a Long, which becomes one
                    // more grid row.
                    Long id = (Long) returnData;
                    List<Long> list = Collections.singletonList(id);
                    addGroupCard(list);
                    break;
                case "groupedit":
                    this.getView().updateView("groupcard");
                    break;
                case "scopeedit":
                    // After the scope is edited, the card reloads its data and redraws itself.
                    this.getView().invokeOperation("refresh");
                    this.getView().updateView("epa_objectscope_card");
                    break;
                default:
                    break;
            }
        }
    }

    private DynamicObject getSelectAssessGroup() {
        EntryGrid entryGrid = this.getView().getControl("groupcard");
        // Only the first selected row is used, and the group referenced by that row's assessgroup
        // field is returned.
        int[] rows = entryGrid.getSelectRows();
        return this.getModel().getEntryRowEntity("groupcard", rows[0])
                .getDynamicObject("assessgroup");
    }

    private void initCardList(Long scopeId) {
        DynamicObject[] cols = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(true, scopeId);
        // Only ids are kept because each grid row's assessgroup field is filled from an id.
        List<Long> ids = Arrays.stream(cols).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        addGroupCard(ids);
    }

    /**
     * 卡片表单查看模式下，操作需要新开窗体时调用
     *
     * @param formId 表单标识
     * @param status 操作状态
     */
    private void openShowForm(String formId, OperationStatus status) {
        Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Group forms get the scheme and scope ids as parameters; a new group comes back through
        // "addgroup", while an edit opens the selected group and comes back through "groupedit".
        if ("epa_assessgroup".equals(formId)) {
            Long schemeId = getSchemeIdByParam();
            showParameter.setCustomParam("schemeId", schemeId);
            showParameter.setCustomParam("scopeId", scopeId);
            if (status == OperationStatus.ADDNEW) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "addgroup"));
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "groupedit"));
                DynamicObject group = getSelectAssessGroup();
                showParameter.setPkId(group.getLong("id"));
            }
        }
        // Scope edit opens this same scope and comes back through "scopeedit".
        if ("epa_objectscope".equals(formId)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, "scopeedit"));
            showParameter.setPkId(scopeId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 使用TableValueSetter一次性添加多行考核组卡片
     */
    private void addGroupCard(List<Long> ids) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch call between beginInit and endInit, with each id
        // becoming one row whose assessgroup field holds it, and the grid is redrawn once
        // afterwards.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("assessgroup");
        for (Long id : ids) {
            setter.addRow(id);
        }
        model.batchCreateNewEntryRow("groupcard", setter);
        model.endInit();
        this.getView().updateView("groupcard");
    }
}
