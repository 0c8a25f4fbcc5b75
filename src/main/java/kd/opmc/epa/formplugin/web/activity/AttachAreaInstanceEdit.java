/*
 * Form plugin for an attached assessment area's indicator entry list. Both loadCustomControlMetas
 * and afterBindData read the attach configuration named by the "confid" custom parameter. The
 * first uses it to draw the area's custom controls; the second sets the caption, the description
 * tip and which panels show. Deleting indicators is split across three handlers: beforeDoOperation
 * opens a confirm box with callback id DELETEROW and cancels the deleteindicator operation,
 * confirmCallBack removes the selected rows and saves, and beforeDeleteRow clears each removed
 * row's indicator-area link through the indicator service. A closed indicator picker re-invokes
 * addindicator as a system call.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public class AttachAreaInstanceEdit extends AreaInstanceEdit {

    /**
     * Indicator group service used by the add and delete checks in beforeDoOperation and by the
     * link cleanup in beforeDeleteRow.
     */
    private final IndicatorGroupApplicationService indicatorService = IndicatorGroupApplicationService.getInstance();

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The "confid" custom parameter is cast straight to Long, so the opener must pass it as a
        // Long; afterBindData looks the same configuration up again rather than keeping it in a
        // field.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        DrawAreaUtils.customDrawArea(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD, AssessRuleConstants.ATTACH_AREA_PK);
		
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        // An empty description hides the vectordesc control instead of attaching an empty tip.
        buildTips(conf.getString("description"));

        Map<String, Object> props = new HashMap<>(16);
        // The area's custom name becomes the caption text of the conentpanel container.
        props.put("text", new LocaleString(conf.getString("areacustname")));
        this.getView().updateControlMetadata("conentpanel", props);
        
        // 处理 提示的显示问题
        DynamicObjectCollection dynamicObjectCollection =  getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Exactly one of blanklap and entrylap is visible: the blank placeholder when the entry
        // has no rows, the entry panel otherwise.
        if(CollectionUtils.isEmpty(dynamicObjectCollection)) {
        	getView().setVisible(true, new String[] {"blanklap"});
        	getView().setVisible(false, new String[] {"entrylap"});
        }else {
        	getView().setVisible(false, new String[] {"blanklap"});
        	getView().setVisible(true, new String[] {"entrylap"});
        }
        
        // 查看状态或分录为空时显示占位面板
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // spaceflex always shows in view status, whatever the rows; in other statuses it follows
        // the same empty-entry test as blanklap.
        if(OperationStatus.VIEW.equals(status)) {
        	getView().setVisible(true, new String[] {"spaceflex"});
        }else {
        	if(CollectionUtils.isEmpty(dynamicObjectCollection)) {
        		getView().setVisible(true, new String[] {"spaceflex"});
        	}else {
        		getView().setVisible(false, new String[] {"spaceflex"});
        	}
        }
	
	}

    /**
     * Attaches a hover text tip, with no icon and no confirm button, to the vectordesc control,
     * inserting the description into the localized template at its %1$s placeholder.
     */
    private void buildTips(String description) {
        if (StringUtils.isEmpty(description)) {
            this.getView().setVisible(false, "vectordesc");

            return;
        }
        Vector vectorDesc = this.getControl("vectordesc");
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("描述：%1$s", "AttachAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[] {description})));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }
	
    @Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// Row indexes come from the event, not from the grid selection, so every row being removed
		// is cleaned up, whatever started the delete.
		int[] rowIndexs = e.getRowIndexs();
        IEntryOperate entryOperate = getModel();
        // The link to remove is identified by the attach area PK constant, this header's id and
        // the entry row's primary key; that key is cast to Long, so the row must already carry a
        // Long key.
        long id= getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            // 删除人员指标关联关系中的数据
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, id, (Long)entryentity.getPkValue());
        }
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation on this form, save and refresh included, is cancelled when the inherited
        // parent page cache is empty.
        if(ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate)args.getSource();
        // The indicatorgroup custom parameter is passed unchanged to the service check for both
        // add and delete.
        Object indicatorGroup  = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        switch (source.getOperateKey()) {
            case "addindicator":
                // Adding is blocked with an error when the service check returns true; otherwise
                // addindicator falls through to the base handling.
                if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可添加指标。", "AttachAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "deleteindicator":
                if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可删除指标。", "AttachAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Deleting never proceeds here: every branch cancels the operation and leaves the
                // actual removal to confirmCallBack under callback id DELETEROW.
                IEntryOperate entryOperate = getModel();
               EntryGrid entryGrid = this.getControl("entryentity");
               int[] selectRows = entryGrid.getSelectRows();
               boolean flag = false;
                for (int selectRow : selectRows) {
                   DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                    // The scan stops at the first selected row the service reports as already
                    // linked. That row switches the prompt to the warning that people's indicators
                    // are deleted too; with no such row, a plain irreversible-delete prompt is
                    // shown.
                    if (indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, entryentity)){
                       flag = true;
                       break;
                   }

               }
               if (flag) {
                   this.getView().showConfirm(ResManager.loadKDString("该分组已经指定给人员，则对应人员的指标也被删除，是否确认操作？",
                           "AttachAreaInstanceEdit_3", "opmc-pbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                           new ConfirmCallBackListener("DELETEROW",this));
                   args.setCancel(true);
                   break;
               }
                    this.getView().showConfirm(ResManager.loadKDString("删除选中的指标后将无法恢复， 确定要删除该指标吗？",
                            "AttachAreaInstanceEdit_4", "opmc-pbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETEROW", this));
                    args.setCancel(true);
                    break;


        }
        // The base handler runs whenever no early return was taken above, including after the
        // delete branch has already cancelled args.
        super.beforeDoOperation(args);

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "DELETEROW":
                // Only a Yes result acts. The selection is read again from the grid here, so the
                // rows selected when the box closes are the ones removed.
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {

                    IEntryOperate entryOperate = getModel();
                    EntryGrid entryGrid = this.getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    entryOperate.deleteEntryRows("entryentity", selectRows);

                    // The removal is saved at once, then donothing_deleteindicator and refresh are
                    // invoked in that order so the form shows the saved state.
                    this.invokeSaveOp();
                    this.getView().invokeOperation("donothing_deleteindicator");
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "closeView":
                if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // Closes the grandparent view, then sends that view's actions with
                    // sendFormAction.
                    this.getView().getParentView().getParentView().close();
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
                break;
				default:break;
            
        }
 
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null return data means the picker closed without a choice and nothing happens.
        // Otherwise addindicator runs again with the systeminvoke option variable set; the
        // returned data itself is not passed along.
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null) {
                return;
            }
            OperateOption createOption = OperateOption.create();
            createOption.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation("addindicator", createOption);
        }


    }

    @Override
    protected String getIndicatorPageId() {
        return "epa_attachareaind";
    }

    @Override
    protected Long getTaskId(){
        // taskId may arrive as a String or a Long: "42" is parsed to 42L, a Long is unboxed, an
        // empty value yields null, and any other type fails the Long cast.
        Object taskId  = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdLong;
        if (taskId instanceof String) {
            taskIdLong = Long.parseLong((String) taskId);
        }
        else {
            taskIdLong = (Long) taskId;
        }
        return taskIdLong;
    }
}
