package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
		RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {
	private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);
	protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();


	protected void setPerfSumDefault() {
		IDataModel iDataModel = getView().getModel();
		// 绩效汇总流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		// Only the first row whose node number matches is used. If no row matches, the fields are
		// left unchanged but the tab is still refreshed. Every row is expected to carry a node.
		dynamicObjectCollection.stream()
				.filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"),
						NodeTabMapEnum.PERF_SUM.getNodeNumber()))
				.findFirst()
				.ifPresent(dynamicObject -> iDataModel.setValue("sumcustomname",
						dynamicObject.getDynamicObject("node").getString("name")));
		getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
	}
	private void setEvalProcessDefault() {
		IDataModel iDataModel = getView().getModel();
		// 评估过程流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"),
						NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
				.findFirst()
				.ifPresent(dynamicObject -> {
					iDataModel.setValue("evalcustomname",
							dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("evalsetmode",dynamicObject.get("settingmode"));
				});
		getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
	}

	private void setTargetFormulateDefault() {
		IDataModel iDataModel = getView().getModel();
		// 目标制定流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		// Unlike the summary and evaluation defaults, this tab's row is matched by node id rather
		// than node number.
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
				.findFirst().ifPresent(dynamicObject -> {
					iDataModel.setValue("targetcustomname",
							dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("targetsetmode",dynamicObject.get("settingmode"));
				});

		getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
	}

	private void setPerfCalibrationDefault() {
		IDataModel iDataModel = getView().getModel();
		// 绩效校准流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
				.findFirst().ifPresent(dynamicObject ->
					iDataModel.setValue("perfcustomname",
							dynamicObject.getDynamicObject("node").getString("name")));
		getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
	}


	private void setResultConfirmDefault() {
		IDataModel iDataModel = getView().getModel();
		// 结果确认流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
				.findFirst().ifPresent(dynamicObject ->
					iDataModel.setValue("resultcustomname",
							dynamicObject.getDynamicObject("node").getString("name"))
				);
		getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		OperateOption option = source.getOption();
		// The operation key and the permission cache key are passed on to the server-side
		// operation through its option.
		option.setVariableValue("operateType", source.getOperateKey());
		option.setVariableValue("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));


		String assessFormId = getView().getPageCache().get("assessFormId");//当前活动改版后的表单id
		// assessFormId is passed only when the page cache holds one.
		if (HRStringUtils.isNotEmpty(assessFormId)) {
			option.setVariableValue("assessFormId", assessFormId);
		}
		// "save" has no break: after recording haveChange it falls through into the submit branch,
		// so it also runs validation, copies the tab fields into the rows and saves the flows. A
		// break here would save without those steps.
		switch (source.getOperateKey()) {
			case "save":
				boolean haveChange= this.checkSumValueChange();
				option.setVariableValue("haveChange", String.valueOf(haveChange));
				// 继续执行提交类操作的校验与保存
			case "submit":
			case "confirmchange":
			case "confirmchangenoaudit":
				// The order matters. Validation sees the summary fields as entered, then
				// saveTabCustome copies the tab header values into the entry rows, and only then
				// are the unused summary fields cleared before the flow rows are saved.
				this.validate(args);
				this.saveTabCustome();
				// 在校验结束后清除不生效的临时绩效汇总字段数据
				this.clearPerfSumTempVal();
				//保存流程数据
				this.saveFlowEntry();
				break;
			case "publish":
				List<CheckFlowBo> checkFlowBos = new ArrayList<>();
				String cardIndex = this.getView().getPageCache().get("cardIndex");
				if (HRStringUtils.isNotEmpty(cardIndex)) {
					DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
					// cardIndex is the row position in evalentryentity, cached as a string. It
					// must parse as an int and lie within the collection.
					DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					// Publishing is refused while one of this flow's sub-flows is still open for
					// editing.
					if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
						String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
								"ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"), opText, opText});
						this.getView().showErrorNotification(msg);
						args.setCancel(true);
						return;
					}
					DynamicObjectCollection flowEntry = getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
					// validatorFlowData fills checkFlowBos with the check results. The same list
					// is then shown in the check dialog when validation fails.
					if(!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,dynamicObject.getLong("id"),checkFlowBos)){
						String msg = ResManager.loadKDString("流程校验未通过，发布失败。","ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
						this.getView().showTipNotification(msg);
						this.showCheckFlow(checkFlowBos, this.getView(),"epa_checkflow");
						args.setCancel(true);
						break;
					}
				}
				break;
			case "viewflowchart":
				cardIndex = this.getView().getPageCache().get("cardprocindex");
				if (HRStringUtils.isNotEmpty(cardIndex)) {
					DynamicObjectCollection evalEntityList = getModel().getEntryEntity("resultconfirmentry");
					DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
					this.showResultFlow(dynamicObject.getString("entryboidmodelid"));
					// The designer is opened here and the operation itself is cancelled. This
					// happens only when a card row is selected; otherwise the operation goes on.
					args.setCancel(true);
				}
				break;
			case "insertdata_his":
				this.getView().setEnable(Boolean.FALSE, new String[]{"epaworkflowtype"});
				this.getView().updateView("epaworkflowtype");
				break;
			case "closenodetpl":
				this.closeNodeTpl();
				break;
			case "addnewflow":
				// 添加新流程
				if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
					//展示选择模板
					boolean showStatus = this.showSelectForm();
					if (showStatus) {
						args.setCancel(true);
						return;
					}
					//新增流程
					String childrenPageId = this.showFlowItem(0L, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
					ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
						ResManager.loadKDString("新增流程信息",
								"ActivityPerfWorkFlowEdit_10", "opmc-pbs-formplugin", new Object[0]));
				}
				// addnewflow is always cancelled, even without permission. The operation only
				// triggers the dialog or the new tab.
				args.setCancel(true);
				break;
			case "refreshcard":
				this.buildEvalEntryEntity(this.getWorkflowType(""));
				// Marks that the card entries were rebuilt outside a save.
				this.getPageCache().put("change_entity_flag","yes");
				args.setCancel(true);
				break;
			default:
				break;
		}
	}

	/**
	 * 检测绩效汇总字段是否有改变
	 */
	private boolean checkSumValueChange(){
		//初始化时生成的标识
		String startValue = this.getView().getPageCache().get("startValue");
		Object ismpsopexchange = getModel().getValue("ismpsopexchange");
		Object ismplevelexchange = getModel().getValue("ismplevelexchange");
		Object mplevelset = getModel().getValue("mplevelset");
		DynamicObject sumperflevel = (DynamicObject) getModel().getValue("sumperflevel");
		DynamicObject scoresystem = (DynamicObject) getModel().getValue("scoresystem");
		//生成当前标识与初始的标识进行比较是否变更过
		String nowValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
		// Only a real Boolean true appends mplevelset, so the level source counts only when level
		// exchange is on.
		if (Boolean.TRUE.equals(ismplevelexchange)) {
			nowValue += mplevelset;
		}
		if (sumperflevel != null) {
			nowValue += sumperflevel.getPkValue();
		}
		if (scoresystem != null) {
			nowValue += scoresystem.getPkValue();
		}
		return !HRStringUtils.equals(nowValue, startValue);
	}
	/**
	 *  清除临时字段
	 */
	private void clearPerfSumTempVal() {
		// 当且仅当只选择绩效汇总执行
		if (this.checkOnlyAggregation() && this.perfsumSelected()) {
			// The value is compared as text, so a Boolean or a String "true" is handled the same
			// way.
			if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
			} else {
				getModel().setValue("mplevelset", null);
			}
			// 都没有维度及标准变化
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismpsopexchange"))) && HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("scoresystem",null);
			}
			// 等级无变化时清空“绩效结果等级”字段
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("sumperflevel", null);
			}
		} else {
			getModel().setValue("scoresystem", null);
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("mplevelset", null);
				getModel().setValue("sumperflevel", null);
			} else if (!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {// 设置模式非自定义，绩效结果等级置空
				getModel().setValue("sumperflevel", null);
			}
		}
	}

	/**
	 * 显示流程校验结果界面
	 */
	public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(entityNumber);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback id is the entity number passed in, which the close handler can use to
		// identify the dialog.
		showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
		showParameter.setCustomParam("checkFlowBos", checkFlowBos);
		view.showForm(showParameter);
	}


	/**
	 * 显示结果确认流程图
	 */
	public void showResultFlow(String modelId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ide_workflowdesigner");
		formShowParameter.setCustomParam("id", modelId);
		formShowParameter.setCustomParam("model_type", "WorkflowModel");
		// The model id is passed both as a custom parameter and as a client parameter to the
		// designer form.
		formShowParameter.setClientParam("modelId", modelId);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Follow-up steps run only when an operation result exists and reports success.
		if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
			// The operation may report a changed activity node. It defaults to "false" when it
			// does not.
			String isChangeActNode = source.getOption().getVariableValue("activityNodeHaveChange", "false");
			switch (operateKey) {
				case "save":
					this.setPageCache();
					// Backups are deleted using the flow ids still in the current model, before
					// the refresh reloads it.
					this.deleteBackupFlows();
					getView().invokeOperation("refresh");
					getView().sendFormAction(getView());
					//重构工作流数据。点击保存后，要刷新流程和评估流程表。
					this.buildEvalEntryEntity(this.getWorkflowType(""));
					if (HRStringUtils.equals(isChangeActNode, "true")) {
						// After a node change, the parent's remembered row selection is reset so
						// it does not point at an outdated row.
						this.getView().getParentView().getPageCache().put("lastSelectRow", null);
					}
					getView().getParentView().invokeOperation("refresh");
					this.getView().sendFormAction(this.getView().getParentView());
					break;
				case "submit":
				case "unsubmit":
				case "confirmchange":
				case "confirmchangenoaudit":
				case "audit" :
					this.deleteBackupFlows();
					getView().invokeOperation("refresh");
					getView().sendFormAction(getView());
					this.buildEvalEntryEntity(this.getWorkflowType(""));
					getView().getParentView().invokeOperation("refresh");
					this.getView().sendFormAction(this.getView().getParentView());
					break;
				case "publish":
					this.confirmPublish();
					break;
				default:
					break;
			}
			// The tab buttons are rebuilt after every successful operation except these three.
			if (!"refreshcard".equals(operateKey)
					&& !"publish".equals(operateKey)
					&& !"addnewflow".equals(operateKey)) {
				this.showTabButton();
			}
		}
	}
	private void deleteBackupFlows(){
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
		// An empty flowentry means no backups are deleted and no cache keys are removed.
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
		if(!flowIds.isEmpty()){
			WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);
			for(long flowId:flowIds){
				// Drops the per-flow cache marker for a backup copy so it is not reused after the
				// backups are gone.
				getView().getPageCache().remove("copyTempFlowId"+flowId);
			}
		}
	}
	private void rollbackFlows(){
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
		if(!flowIds.isEmpty()){
			//获取临时备份的流程数据
			DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
			if(copyTempWorkflow.length>0) {
				//获取所有流程数据
				DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(flowIds);
				DynamicObjectCollection collection = new DynamicObjectCollection();
				// Each backup is matched to the live flow whose boid equals the backup's
				// sourcevid. Backups without a match are skipped.
				for (DynamicObject backupFlow : copyTempWorkflow){
					long backupBoId = backupFlow.getLong("sourcevid");
					for (DynamicObject changeFlow : allWorkFlows) {
						long changeBoId = changeFlow.getLong("boid");
						if(backupBoId == changeBoId){
							// Identity and version fields are left out of the copy, so the live
							// record keeps its own id and version state and takes only the
							// backed-up content.
							Set<String> ignoreFieldsAll = Stream.of("id", "masterid", "sourcevid", "boid", "iscurrentversion", "hisversion").collect(Collectors.toSet());
							HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
							collection.add(changeFlow);
							break;
						}
					}
				}
				// Saving the restored flows and deleting the backups share one transaction. On
				// failure the error is logged, the transaction is marked for rollback and the
				// exception is not rethrown.
				TXHandle required = TX.required();
				try {
					WORK_FLOW_APPLICATION_SERVICE.save(collection);
					deleteBackupFlows();
				} catch (Exception exp) {
					LOG.error("beforeClosed rollbackFlows  fail:",exp);
					required.markRollback();
				} finally {
					required.close();
				}
			}
		}
	}
	protected void confirmPublish() {
		String cardIndex = this.getView().getPageCache().get("cardIndex");
		if (HRStringUtils.isNotEmpty(cardIndex)) {
	    	DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
			DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epa_publishconfirm");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The callback id equals the form id, so the close handler can tell this dialog apart
			// from the others.
			showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
			showParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
			showParameter.setCustomParam("assessruleid", getModel().getDataEntity(false).getPkValue());
			showParameter.setCustomParam("flowid", dynamicObject.getLong("id"));

			// 是否回溯历史数据的发布
			String customParam = (String) getView().getFormShowParameter().getCustomParam("his_action");
			// tipRef is true only when this page was opened for inserting historical data.
			boolean ref = "open_insert_data_page".equals(customParam);
			showParameter.setCustomParam("tipRef", ref);
			showParameter.setHasRight(Boolean.TRUE);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 保存tab中选择节点以及节点定制化名称
	 */
	protected void saveTabCustome() {
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
		// Each row is matched to a tab by node id. Rows without a tab get the node's own name as
		// their custom name. settingmode is written only for target setting, evaluation process
		// and interview.
		for(DynamicObject dyc:dynamicObjects){
			Long nodeId = dyc.getDynamicObject("node").getLong("id");
			if(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())){
				dyc.set("customname",getModel().getValue("targetcustomname"));
				dyc.set("settingmode",getModel().getValue("targetsetmode"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
				dyc.set("customname",getModel().getValue("perfcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())){
				dyc.set("customname",getModel().getValue("resultcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
				dyc.set("customname",getModel().getValue("evalcustomname"));
				dyc.set("settingmode",getModel().getValue("evalsetmode"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())){
				dyc.set("customname",getModel().getValue("sumcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())){
				dyc.set("customname",getModel().getValue("interviewcustomname"));
				dyc.set("settingmode",getModel().getValue("interviewsetmode"));
			}else{
				dyc.set("customname",dyc.getDynamicObject("node").getString("name"));
			}
		}
	}


}
