/*
 * Backs the page for one plus/minus score area instance. It draws its controls and panel title
 * from a plus/minus configuration found by the "confid" custom parameter, then shows the
 * description tip and switches between blank and indicator panels after binding. An edit to the
 * area's minimum or maximum score is checked for permission and for whether the indicator group is
 * already in a formulation process or unified distribution. A refused edit is rolled back by
 * writing the old value and setting a page-cache flag so the echoed change event is ignored. An
 * allowed edit saves the form and pushes the new value to the indicator service. Deleting
 * indicators is cancelled in beforeDoOperation and replaced by a confirm box whose "DELETEROW"
 * callback does the real deletion.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.opmc.epa.common.constants.IndicatorGroupConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 增扣分区间实例
 */

public class AddSubAreaInstanceEdit extends AreaInstanceEdit {
    /**
     * Page-cache key set to "true" just before the plugin writes an old score back with setValue.
     * That write raises propertyChanged again, and the flag makes that second call clear the key
     * and return without repeating the checks or saving.
     */
    private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";

    /**
     * Shared service instance used for the process/distribution check, for syncing area scores and
     * for cleaning up per-person indicator entries.
     */
    private final IndicatorGroupApplicationService indicatorService = IndicatorGroupApplicationService.getInstance();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The form is expected to be opened with a Long "confid" parameter naming the plus/minus
        // configuration; the same lookup is repeated in afterBindData.
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        DrawAreaUtils.customDrawArea(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, AssessRuleConstants.PLUS_MINUS_AREA_PK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        
        // Only the two score bounds are handled; changes to any other property fall through with
        // no action.
        if("minareascore".equals(name) || "maxareascore".equals(name)) {
        	String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_VALUE);
        	if(HRStringUtils.equals(isSystemSetValue,"true")) {
        		this.getPageCache().remove(IS_SYSTEM_SET_VALUE);
        		return;
        	}
        	// The old value is read before any check so every rejection path can restore it; only
        	// the first entry of the change set is used.
        	BigDecimal oldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();
            // Without this permission the user sees a confirm box with no callback, and the value
            // is rolled back through the cache flag.
            if(!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
    			getView().showConfirm(ResManager.loadKDString(IndicatorGroupConstants.PERMITEM_MESSAGE,"AddSubAreaInstanceEdit_0","opmc-epa-formplugin", new Object[0]), null);
    			this.getPageCache().put(IS_SYSTEM_SET_VALUE,"true");
    			this.getModel().setValue(name, oldValue);
    			return;
    		}
        	//指标组对应人员已开启制定流程或统一派发时不允许修改区域分数，并还原旧值
        	Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        	if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
				this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑评分上下限。", "AddSubAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[0]));
				this.getPageCache().put(IS_SYSTEM_SET_VALUE,"true");
				this.getModel().setValue(name, oldValue);
				return;
        	}
        	
        	// Both bounds are read from the data entity after the change, so the zero check sees
        	// the new value together with the other bound.
        	BigDecimal minScore = this.getModel().getDataEntity().getBigDecimal("minareascore");
        	BigDecimal maxScore = this.getModel().getDataEntity().getBigDecimal("maxareascore");
        	// When both bounds are zero, for example min 0 and max 0, only a tip is shown; the
        	// edit is not rejected and still goes on to the save below.
        	if (!ObjectUtils.isEmpty(minScore) && !ObjectUtils.isEmpty(maxScore) && BigDecimal.ZERO.compareTo(maxScore)==0 && BigDecimal.ZERO.compareTo(minScore)==0) {
        		//提示现区域评分上下限同时为0。
        		this.getView().showTipNotification(ResManager.loadKDString("现区域评分上下限同时为0。","AddSubAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]));
        	}
        	// The form is saved before the service update, and the field name is passed along so
        	// the service knows which bound changed. The new value comes from the change set and
        	// the area is identified by the entity's id.
        	this.invokeSaveOp();
        	BigDecimal newValue = (BigDecimal) args.getChangeSet()[0].getNewValue();
        	long areaId = getModel().getDataEntity().getLong("id");
        	indicatorService.updateObjIndicatorArea(AssessRuleConstants.PLUS_MINUS_AREA_PK, areaId, name, newValue);
        }
    }

    /**
     * Supplies the indicator page id for this plus/minus area type to the inherited logic.
     */
    @Override
    protected String getIndicatorPageId() {
		return "epa_addsubareaind";
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        //获取区间配置
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        buildTips(conf.getString("description"));
        // Panel title is replaced with the configuration's custom area name as a LocaleString.
        Map<String, Object> props = new HashMap<>(16);
        props.put("text", new LocaleString(conf.getString("areacustname")));
        this.getView().updateControlMetadata("conentpanel", props);
        // Both score fields receive the same metadata map built from the show parameter.
        this.getView().updateControlMetadata("minareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("maxareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        //无指标时显示空白面板，有指标时显示指标分录
        DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // An empty indicator entry shows only the blank panel; otherwise the entry grid panels are
        // shown and the blank one is hidden.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getView().setVisible(true, new String[] {"blanklap"});
            this.getView().setVisible(false, new String[] {"entrylap", "flexpanelap7"});
        } else {
            this.getView().setVisible(false, new String[] {"blanklap"});
            this.getView().setVisible(true, new String[] {"entrylap", "flexpanelap7"});
        }
        // "spaceflex" is shown in view status or when there are no indicators; in other cases this
        // method leaves its visibility unchanged.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(true, new String[] {"spaceflex"});
        } else if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getView().setVisible(true, new String[] {"spaceflex"});
        }
    }

    /**
     * 构建提示信息
     * @param description 区间配置描述
     */
    private void buildTips(String description) {
        if (StringUtils.isEmpty(description)){
            this.getView().setVisible(false, new String[] {"vectordesc"});
            return;
        }
        Vector vectorDesc = this.getControl("vectordesc");
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("描述：{0}", "AddSubAreaInstanceEdit_3",
            "opmc-epa-formplugin", new Object[] {description})));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // For each row about to be removed, the row's primary key and this area's id go to the
        // service so the matching per-person indicator entries are deleted and their sequence
        // updated.
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        IEntryOperate entryOperate = getModel();
        long id = getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, id,
                (Long) entryentity.getPkValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// With no parent page cache, every operation is cancelled and the base class is not
    	// called.
    	if(ObjectUtils.isEmpty(this.getParentViewPageCache())) {
    		args.setCancel(true);
    		return;
    	}
        FormOperate source = (FormOperate)args.getSource();
        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        switch (source.getOperateKey()) {
            case "addindicator":
            	// Adding indicators is refused once the group's people are in a formulation
            	// process or unified distribution.
            	if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
        			//该分组对应人员已经开启制定流程/统一派发，不可添加指标。
        			this.getView()
        					.showErrorNotification(
        							ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可添加指标。", "AddSubAreaInstanceEdit_4",
        									"opmc-epa-formplugin", new Object[0]));
        			args.setCancel(true);
        			return;
            	}
                break;
            case "deleteindicator":
            	if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
        			//该分组对应人员已经开启制定流程/统一派发，不可删除指标。
        			this.getView().showErrorNotification(
        					ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可删除指标。", "AddSubAreaInstanceEdit_5",
        							"opmc-epa-formplugin", new Object[0]));
        			args.setCancel(true);
        			return;
        		}
            	
                IEntryOperate entryOperate = getModel();
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The flag is set as soon as any selected row is already assigned to people; the
                // scan stops at that row, and the flag only picks the wording of the warning.
                boolean flag = false;
                for (int selectRow : selectRows) {
                    DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                    if (indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK,
                        entryentity)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    this.getView()
                        .showConfirm(
                        		ResManager.loadKDString("该分组已经指定给人员，则对应人员的指标也被删除，是否确认操作？","AddSubAreaInstanceEdit_6",
                        				"opmc-pbs-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETEROW", this));
                } else {
                    this.getView().showConfirm(
                    		ResManager.loadKDString("删除选中的指标后将无法恢复， 确定要删除该指标吗？", "AddSubAreaInstanceEdit_7",
        					"opmc-pbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETEROW", this));
                }
                // The operation is always cancelled here; rows are removed only if the user
                // confirms in confirmCallBack.
                args.setCancel(true);
                break;
            default:
                break;
        }
        // Reached for every operation key that did not return early, including the cancelled
        // delete.
        super.beforeDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "DELETEROW":
                // On Yes, the selection is read again at confirm time, those rows are deleted, the
                // form is saved, and the two follow-up operations are invoked in order:
                // "donothing_deleteindicator" and then "refresh".
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    IEntryOperate entryOperate = getModel();
                    EntryGrid entryGrid = this.getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    entryOperate.deleteEntryRows("entryentity", selectRows);
                    this.invokeSaveOp();
                    this.getView().invokeOperation("donothing_deleteindicator");
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "closeView":
                // On Yes, the grandparent view is closed and the action is sent to that view so
                // the client applies the close.
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    this.getView().getParentView().getParentView()
                        .close();
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        //选择指标返回后由系统再次触发添加指标操作
        if(HRStringUtils.equals(actionId, "addindicator")) {
        	if(returnData == null) {
    			return;
    		}
        	OperateOption option = OperateOption.create();
        	option.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation("addindicator", option);
        }
        
    }

	@Override
	protected Long getTaskId() {
		Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		// Returns null when the task id is missing or empty. A String is parsed, so "123" gives
		// 123 and non-numeric text throws NumberFormatException; any other object is unboxed as a
		// Long.
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}
		long taskIdLong = 0;
		if (taskId instanceof String)
			taskIdLong = Long.parseLong((String)taskId);
		else
			taskIdLong = (long) taskId;
		return taskIdLong;
	}

}
