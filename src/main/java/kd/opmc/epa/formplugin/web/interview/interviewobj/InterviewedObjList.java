/*
 * Shows the interviewed objects of one activity: rows for the activity passed as "interact" whose
 * interstatus is completed or ended, newest modification first. Any operation is cancelled when
 * the process-permission check fails. A reset from the user is held back behind a confirm prompt
 * and re-invoked with a "systeminvoke" flag, so the second pass skips the prompt. After a refresh
 * it asks the parent view to run "refreshnum", and after a reset it refreshes itself. Clicking the
 * perffile name opens a page whose show parameter comes from an extension-point service.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IInterviewedObjListService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

public class InterviewedObjList extends HRDataBaseList  {

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Default service handed to the plugin proxy in billListHyperLinkClick. The proxy's
     * callReplaceIfPresent decides whether a replacing extension is used instead.
     */
    private static final IInterviewedObjListService iInterviewedObjListService = IInterviewedObjListService.getInstance();

    /**
     * Pins the sequence, avatar, file name and file number columns. Columns absent from the list
     * are skipped, so getListColumn returning null does no harm.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture", "perffile.name","perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent evt){
        super.setFilter(evt);
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("interact");
        // Limits the list to the current activity and to the completed and ended statuses.
        QFilter statusFilter = new QFilter("interact", "=", activityId)
                .and("interstatus", "in", new String[]{InterStatusEnum.COMPLETED.getStatus(), InterStatusEnum.ENDED.getStatus()});
        evt.getQFilters().add(statusFilter);
        evt.getQFilters().add(statusFilter);
        evt.setOrderBy("modifytime desc");
    }

    /**
     * The permission check runs before the operation key is read, so a failed check cancels every
     * operation, including reset.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        if(!InterViewObjUtils.checkInterViewProcessPermission(getView())){
            args.setCancel(true);
            return;
        }
        String operateKey = op.getOperateKey();
        if ("reset".equals(operateKey)){
            this.beforeResetOp(args);
        }
    }

    /**
     * "systeminvoke" defaults to "false"; only the call made from confirmCallBack sets it to
     * "true". Example: with 3 rows selected, the user is asked to confirm that 3 people go back to
     * pending interview while their form content and manually set handlers are kept, and the
     * operation is cancelled for now. With no rows selected, reset proceeds without a prompt.
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if(!HRStringUtils.equals(systemInvoke, "true")){
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            if(size > 0){
                // The message text goes through the custom terminology service before it is shown.
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("您已选择{0}人，重置后，面谈对象将退回至待面谈，面谈表单的填写内容及手动设置的处理人将被保留，确定继续吗？",
                        "InterviewedObjList_2",
                        "opmc-epa-formplugin", new Object[]{getSelectedRows().size()}));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case "refresh":{
                // Runs "refreshnum" on the parent view. sendFormAction then pushes the parent's
                // queued actions to the client.
                getView().getParentView().invokeOperation("refreshnum");
                getView().sendFormAction(getView().getParentView());
                break;
            }
            case "reset":{
                // Refreshes the list after a reset so rows whose status changed drop out of the
                // completed and ended filter.
                getView().invokeOperation("refresh");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling for every field. Only perffile_name opens a page,
        // and only after the permission check passes.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if("perffile_name".equals(fieldName)){
            if(!InterViewObjUtils.checkInterViewProcessPermission(getView())){
                return;
            }
            IFormView formView = this.getView();
            if (formView instanceof IListView) {
                IListView lv = (IListView)formView;
                Long interobjId = (Long)lv.getFocusRowPkId();
                String formId = "epa_intertaskprocess";
                // Builds the page id from this page id, the app id and the focused row key, so
                // each interviewed object gets its own page id.
                String pageId= this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getFocusRowPkId();
                HRPluginProxy<IInterviewedObjListService> pluginProxy = HRPlugInProxyFactory.create(
                        iInterviewedObjListService, IInterviewedObjListService.class,
                        "kd.opmc.epa.business.domain.activitymanage.extpoint.IInterviewedObjListService#getInterObjInfoPage", (PluginFilter) null);
                List<BaseShowParameter> baseShowParameters = pluginProxy.callReplaceIfPresent(service ->
                        service.getInterObjInfoPage(formId, interobjId, pageId));
                // Shows the first show parameter returned by the service or its replacement.
                this.getView().showForm(baseShowParameters.get(0));
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setColumnFit();
    }
    /**
     * Sets the gridview columns to the "fit" resize mode after binding.
     */
    private void setColumnFit() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnResizeMode", "fit");
        this.getView().updateControlMetadata("gridview", map);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Applies the interview-scheme F7 filtering before the base list handling runs.
        InterviewSchemeSearchUtils.filterF7Select(this.getView(), args);
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Gives the list a white background and sets its grip and margin.
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

    /**
     * Ignores any answer other than Yes. For "reset", it re-invokes the operation with
     * "systeminvoke" set to "true" so beforeResetOp does not prompt again. OP_SOURCE is set to the
     * interviewed-object form id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if(!MessageBoxResult.Yes.equals(result)){
            return;
        }
        switch (callBackId){
            case "reset":{
                OperateOption resetOp = OperateOption.create();
                resetOp.setVariableValue("systeminvoke", "true");
                resetOp.setVariableValue("OP_SOURCE", "epa_interviewedobj");
                this.getView().invokeOperation("reset", resetOp);
                break;
            }
            default:
                break;
        }
    }


}
