package kd.opmc.epa.formplugin.web.activitymanage.activity;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Form plugin for editing the performance workflow configuration of an activity.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
		RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	// 工作流管理接口
	protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService
			.getInstance();

	/**
	 * 显示目标下达等左侧table的tabMenu
	 */

	private void showTabMenu() {
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
			// 初始化页签和输入框必输
			this.initCartEntry(dynamicObjectCollection);
			// 判断在配置中的复选框是否勾选,以调整左侧页签

			Container cartConfig = this.getControl("flexpanelap_config");
			List<Control> checkBoxs = cartConfig.getItems();
			// Every control in this panel is read as a checkbox. Its model value is unboxed as
			// Boolean, so it must not be null.
			long count = checkBoxs.stream().filter(e -> (Boolean) this.getModel().getValue(e.getKey())).count();
			// 复选框没有勾选，相关页签不可见
			if (count == 0) {
				// With nothing checked, both areas are hidden and field linkage is skipped.
				this.getView().setVisible(false, "flexpanelap7", "activitycontenttabap");
				return;
			} else {
				this.getView().setVisible(true, "activitycontenttabap");
				Tab tab = this.getControl("activitycontenttabap");
				String tabName = tab.getCurrentTab();
				tab.activeTab(tabName);
				// 勾选两项且当前为评估过程或目标制定页签时，显示flexpanelap7
				if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)
						|| HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
					this.getView().setVisible(true, "flexpanelap7");
				}

			}

			this.fieldLinkage();

		}
	}

	private void initCartEntry(DynamicObjectCollection collection) {
		for (DynamicObject entry : collection) {
			DynamicObject node = entry.getDynamicObject("node");
			if (HRObjectUtils.isEmpty(node)) {
				continue;
			}
			// Ids that match none of the NodeTabMapEnum nodes leave tabs and fields unchanged.
			Long tabId = node.getLong("id");

			// 根据是否显示来隐藏页签并且设置输入框是否必输

			this.setTabCusNameMust(tabId, entry.getBoolean("isshow"));

		}
	}

	protected void initCartConfig(DynamicObjectCollection collection) {
		int index = 0;
		String workflowType = (String) this.getModel().getValue("epaworkflowtype");
		Container cartConfig = this.getControl("flexpanelap_config");
		List<Control> checkBoxs = cartConfig.getItems();
		// 工作流类型为20时，只设置面谈复选框并默认勾选
		if ("20".equals(workflowType)) {
			if (null != collection && collection.size() > 0) {
				DynamicObject interviewDy = (DynamicObject) collection.stream().filter(dynamicObject -> dynamicObject
						.getDynamicObject("node").getLong("id") == (NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId()))
						.findFirst().orElse(null);
				// The checkbox key maps to a node id in the page cache so the node can be found
				// again from the checkbox.
				this.getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),
						NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
				FieldEdit checkbox = this.getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
				checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));
			}
			this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), true);
		} else {

			// 初始化复选框
			for (DynamicObject entry : collection) {

				DynamicObject node = entry.getDynamicObject("node");
				// 节点为空时跳过
				if (HRObjectUtils.isEmpty(node)) {
					continue;
				}
				// 根据流程节点配置是否可用
				String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));
				if (HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)) {

					FieldEdit checkbox = this.getControl(checkBoxKeyByNodeId);
					// 将 checkBoxKey和 nodeId 缓存
					this.getPageCache().put(checkbox.getKey(), node.getString("id"));

					checkbox.setCaption(new LocaleString(node.getString("name")));
					// 面谈复选框不勾选，其他复选框按是否显示勾选
					if (NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())) {
						// The interview box starts unchecked whatever the row's isshow value is.
						this.getModel().setValue(checkbox.getKey(), false);
					} else {
						this.getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
					}
				}
			}

			// 面谈复选框默认不勾选
			this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), false);

		}

		// Refreshes the panel so the new captions and values reach the client.
		this.getView().updateView("flexpanelap_config");

	}

	private void setTabDefaultValue(Long tabId) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标制定节点
			this.setTargetFormulateDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准节点
			this.setPerfCalibrationDefault();
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认节点
			this.setResultConfirmDefault();
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 评估过程节点
			this.setEvalProcessDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效结果梳理节点
			this.setPerfSumDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 面谈节点
			this.setPerfSumDefault();
		}
	}

	private void setTabCusNameMust(Long tabId, Boolean flag) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标制定节点
			this.setCusNameMust("targetcustomname", flag);
			this.setCusNameMust("targetsetmode", flag);
			// The same flag sets both the required state of the fields and the visibility of the
			// node's tab.
			this.getView().setVisible(flag, NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准节点
			this.setCusNameMust("perfcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_CALIBRATION.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认节点
			this.setCusNameMust("resultcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.RESULT_CONFIRM.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 评估过程节点
			this.setCusNameMust("evalcustomname", flag);
			this.setCusNameMust("evalsetmode", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.EVAL_PROCESS.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效结果梳理节点
			this.setCusNameMust("sumcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_SUM.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 面谈节点
			this.setCusNameMust("interviewcustomname", flag);
			this.setCusNameMust("interviewsetmode", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_INTERVIEW.getTabName());
		}
	}

	private void setCusNameMust(String key, Boolean flag) {
		FieldEdit cusName = this.getControl(key);
		cusName.setMustInput(flag);
		this.getView().updateView(key);
	}

	/**
	 * 结果确认，评估过程分录行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		CardEntry entry = (CardEntry) evt.getSource();
		// 获取分录标识
		String entryKey = entry.getEntryKey();
		switch (entryKey) {
		case "evalentryentity":
			this.clickEvalEntryEntity(evt);
			break;
		case "resultconfirmentry":
			this.clickResultConfirmEntity(evt);
			break;
		default:
			break;
		}
	}

	private void clickResultConfirmEntity(RowClickEvent evt) {
		int row = evt.getRow();
		// 如果缓存中已经记录过行索引，先移除再记录
		this.getView().getPageCache().remove("cardprocindex");
		// The row index is kept as a string and replaces any earlier value.
		this.getView().getPageCache().put("cardprocindex", String.valueOf(row));
	}

	/**
	 * 评估流程分录行点击事件,先将分录行索引取出缓存，后续可能会用到
	 */
	private void clickEvalEntryEntity(RowClickEvent evt) {
		int row = evt.getRow();
		// 如果缓存中已经记录过行索引，先移除再记录
		this.getView().getPageCache().remove("cardIndex");
		this.getView().getPageCache().put("cardIndex", String.valueOf(row));
	}

	/**
	 * 构建结果确认分录
	 */
	private void buildResultConfirmEntity() {
		// 按业务对象编号查询已启用工作流定义
		List<Map<String, Object>> epaPerfProcDefResult = this.getEnabledProcDefByEntityNumber();

		// 合法的绩效结果反馈流程
		List<Map<String, Object>> perfResultWf = new LinkedList<>();
		for (Map<String, Object> proc : epaPerfProcDefResult) {
			String number = (String) proc.get("key");
			Long modelId = (Long) proc.get("modelid");
			JSONObject nameObj = (JSONObject) proc.get("name");
			// The display name is taken from the name object under the key for the current
			// language.
			String procName = nameObj.getString(Lang.get().toString());
			Map<String, Object> procInfo = new HashMap<>();

			// 流程模型id和流程名称
			procInfo.put("entryboidmodelid", modelId);
			procInfo.put("rcflowname", procName);

			// 获取流程节点信息
			this.getProcessElements(procInfo, number);
			// 添加到合法的绩效结果反馈流程
			perfResultWf.add(procInfo);
		}
		// Old rows are cleared even when no process is found. The existResultConfirmFlow flag is
		// only ever set here, never cleared.
		this.getModel().deleteEntryData("resultconfirmentry");
		if (!perfResultWf.isEmpty()) {
			this.getView().getPageCache().put("existResultConfirmFlow", "1");
			// Rows are created in one batch and filled by index, so row i matches perfResultWf[i].
			this.getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());
			for (int i = 0; i < perfResultWf.size(); i++) {
				Map<String, Object> procInfo = perfResultWf.get(i);
				this.getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
				this.getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
				this.getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
				this.getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
			}
		}
	}

	/**
	 * 按业务对象编号查询已启用工作流定义
	 *
	 * @return List<Map < String, Object>>
	 */
	private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
		return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
	}

	/**
	 * 获取流程节点信息
	 */
	private void getProcessElements(Map<String, Object> procInfo, String number) {
		List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
		List<String> nodes = new LinkedList<>();
		StringBuilder buffer = new StringBuilder();
		for (WFFlowElement wfFlowElement : elements) {

			// 非节点不做处理
			if (!(wfFlowElement instanceof WFFlowNode)) {
				continue;
			}
			WFFlowNode wfFlowNode = (WFFlowNode) wfFlowElement;
			String nodeType = wfFlowNode.getType();
			// 流程开始节点
			if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
				List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
				this.deepGetNodes(nodes, buffer, nextNodes);
				// Only the first start event found is followed. Any later elements are not
				// inspected.
				break;
			}
		}
		String nodeLinkStr = buffer.toString();
		// The buffer always starts with an arrow, and this removes only that first one. Example:
		// branches A→(B|C)→D build "→A→B/C→D", which becomes "A→B/C→D", and rcnodes is 4.
		nodeLinkStr = nodeLinkStr.replaceFirst("→", "");
		procInfo.put("rcprocessinfo", nodeLinkStr);
		procInfo.put("rcnodes", nodes.size());
	}

	// 深度遍历所有有节点，如果遇到多个同级节点，先遍历所有分支，直到找到公共节点，再处理公共节点
	private void deepGetNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes) {
		// 节点下一个节点数量
		int size = nextNodes.size();
		// 遍历下一个节点：1个、多个
		// 1.下一个节点是1个
		if (size == 1) {
			WFFlowNode node = nextNodes.get(0);
			String nodeType = node.getType();
			// 结束节点，可能存在多个结束节点
			if (HRStringUtils.equals("EndNoneEvent", nodeType)) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			// 递归下一个节点
			deepGetNodes(nodes, buffer, node.getNextNodes());
			// 2.下一个节点是多个
		} else if (size > 1) {
			// 如果遇到多个同级节点，先遍历所有分支，直到找到公共节点，
			WFFlowNode commonNode = this.checkCommonNode(nextNodes);
			// With no shared node, an empty number is passed. Each branch then stops only at an
			// end event or where it has no further nodes.
			String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";
			// 先遍历分支的节点
			for (int i = 0; i < nextNodes.size(); i++) {
				WFFlowNode node = nextNodes.get(i);
				String nextNodeName = node.getName().getLocaleValue();
				nodes.add(nextNodeName);
				if (i == 0) {
					buffer.append("→");
				} else {
					buffer.append("/");
				}

				buffer.append(nextNodeName);

				// 递归下一个节点
				deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
			}

			// 遍历公共节点
			if (null != commonNode && !HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
				String nodeName = commonNode.getName().getLocaleValue();
				nodes.add(nodeName);
				buffer.append("→").append(nodeName);
				this.deepGetNodes(nodes, buffer, commonNode.getNextNodes());
			}
		}

	}

	// 判断并获取多个分支的公共节点
	private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
		// Only the first branch is walked. A node counts as shared when its number of incoming
		// flows equals the number of branches, e.g. 2 branches meeting at a node with 2 incomings.
		WFFlowNode commonNode = null;
		// 节点的数量
		int inComings = nodes.size();
		// 校验第一个节点
		WFFlowNode node = nodes.get(0);
		Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
		// 如果节点数量等于当前节点的所有链接数量，那么这个节点是公共节点
		if (incomingsMap.size() == inComings) {
			commonNode = node;
		} else {
			// 深度遍历，直到找到公共节点
			commonNode = this.deepCheckLink(inComings, node.getNextNodes());
		}
		return commonNode;
	}

	private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
		WFFlowNode commonNode = null;
		// 1.下一个节点是1个
		if (nodes.size() == 1) {
			WFFlowNode node = nodes.get(0);
			Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
			// 如果节点数量等于当前节点的所有链接数量，那么这个节点是公共节点
			if (incomingsMap.size() == inComings) {
				commonNode = node;
			} else {
				// 深度遍历，直到找到公共节点
				commonNode = this.deepCheckLink(inComings, node.getNextNodes());
			}
		}
		return commonNode;
	}

	// 连接多个节点
	private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes,
			String commonNodeNumber) {

		// Only the first outgoing node of each step is followed, so nested splits inside a branch
		// are not expanded.
		if (!nextNodes.isEmpty()) {
			WFFlowNode node = nextNodes.get(0);
			String nextNodeNumber = node.getNumber();
			// 如果遇到公共节点，或者结束节点，遍历该分支结束
			if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber)
					|| HRStringUtils.equals("EndNoneEvent", node.getType())) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			// 递归下一个节点
			deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
		}

	}

	/**
	 * 按流程类型筛选关联的工作流，构建评估流程分录
	 */
	public void buildEvalEntryEntity(String flowType) {
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		// Without linked flows, the evaluation entry is emptied and nothing else is built.
		if (dynamicObjects.isEmpty()) {
			this.getModel().deleteEntryData("evalentryentity");
			return;
		}
		DynamicObject[] workflows = this.getAllWorkFlows(dynamicObjects);
		this.getModel().deleteEntryData("evalentryentity");
		List<DynamicObject> workflowList = Arrays.asList(workflows).stream()
				.filter(p -> p.getString("workflowtype").equals(flowType)).collect(Collectors.toList());
		if (workflowList.isEmpty()) {
			return;
		}
		List<PerfworkflowBO> bos = new ArrayList<>(workflowList.size());
		for (DynamicObject workflow : workflowList) {
			// Flows without a name get no row.
			if (HRStringUtils.isEmpty(workflow.getString("name"))) {
				continue;
			}
			PerfworkflowBO bo = new PerfworkflowBO();
			// On an audited bill the boid is used as the row id. Otherwise the id is used. Either
			// one must parse as a long further down.
			String id = isAudit() ? workflow.getString("boid") : workflow.getString("id");
			bo.setId(id);
			bo.setFlowName(workflow.getString("name"));
			bo.setProcessInfo(workflow.getString("processinfo"));
			bo.setNodes(workflow.getString("nodenum"));
			bo.setMatrix(workflow.getBoolean("ismatrix"));
			bo.setPublish("20".equals(workflow.getString("publishstatus")));
			// Flags come from the flowentry row with the same flow id. Rows marked isdelete are
			// dropped, and flows with no matching row keep the BO's default flags.
			DynamicObject object = dynamicObjects.stream()
					.filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id)).findFirst().orElse(null);
			if (object != null) {
				bo.setDefault(object.getBoolean("isdefaultflow"));
				bo.setAvailable(object.getBoolean("isenable"));
				if (object.getBoolean("isdelete"))
					continue;
			}
			OperationStatus areaStatus = this.getAreaStatus();
			if (OperationStatus.EDIT == areaStatus) {
				bo.setEdit(true);
			} else {
				bo.setEdit(false);
			}
			bos.add(bo);
		}
		// The chain is reversed as a whole, so true sorts before false on every key. Default flows
		// come first, then enabled ones, then published ones. Example: a row with (default=false,
		// available=true) sorts above one with (false, false) and below one with (true, false).
		bos.sort(Comparator.comparing(PerfworkflowBO::isDefault).thenComparing(PerfworkflowBO::isAvailable)
				.thenComparing(PerfworkflowBO::isPublish).reversed());
		// bos can still be empty here if every flow was unnamed or deleted.
		if (bos.size() > 0)
			this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
		Map<Integer, List<Map<String, String>>> moreOpApData = new HashMap<>(16);
		for (int i = 0; i < bos.size(); i++) {
			PerfworkflowBO bo = bos.get(i);
			((DynamicObject) this.getModel().getEntryEntity("evalentryentity").get(i)).set("id", bo.getId());
			this.getModel().setValue("flowname", bo.getFlowName(), i);
			this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
			this.getModel().setValue("nodes", bo.getNodes(), i);
			this.getModel().setValue("ismatrix", bo.isMatrix(), i);
			this.getModel().setValue("ispublish", bo.isPublish(), i);
			this.getModel().setValue("isdefault", bo.isDefault(), i);
			this.getModel().setValue("isavailable", bo.isAvailable(), i);
			this.getModel().setValue("isedit", bo.isEdit(), i);
			// Flows with processes in progress or completed are marked used on both the BO and the
			// row.
			if (isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))) {
				bo.setUsed(true);
				this.getModel().setValue("isused", Boolean.TRUE, i);
			}
			// The more-operations data is keyed by row index and sent to the moreopap control in
			// one call.
			moreOpApData.put(i, this.setMoreOpApData(bo));
		}
		CustomControl objOpAp = (CustomControl) this.getView().getControl("moreopap");
		objOpAp.setData(moreOpApData);
	}

	/**
	 * 查询所有关联的工作流
	 */
	protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
				.collect(Collectors.toList());
		List<Long> flowVids = dynamicObjects.stream().map(dynamicObject -> {
			// 已保存或发布、或存在临时工作流时，按工作流id查询
			long vid = dynamicObject.getLong("flowvid");
			long flowId = dynamicObject.getLong("flowid");
			// A non-zero version id is used only when this page has neither saved or published the
			// flow nor holds a temporary copy of it. In every other case the flow id is queried
			// instead.
			vid = vid != 0 && !isSaveOrPublish(flowId) && !hasTempFlow(flowId) ? vid : flowId;
			return vid;
		}).collect(Collectors.toList());
		// The history page looks flows up by flow id. Every other page looks them up by the
		// version ids chosen above.
		return isHisActionPage() ? WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds)
				: WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowVids);
	}

	protected boolean isSaveOrPublish(long flowId) {
		String flag = this.getView().getPageCache().get("saveOrPublishFlag" + flowId);
		return HRStringUtils.equals("1", flag);
	}

	private boolean isCopyFlow(long flowId) {
		String copyFlowId = this.getView().getPageCache().get("copyTempFlowId" + flowId);
		return HRStringUtils.isNotEmpty(copyFlowId);
	}

	protected boolean isHisVersionTemp(long flowId) {
		OperationStatus areaStatus = this.getAreaStatus();
		boolean isPublihFlow = false;
		// Only edit status can return true.
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = this.getView().getPageCache().get("hadPublishFlowId" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				// 编辑状态下，获取当前版本的草稿或者生效版本
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					isPublihFlow = true;
					// Only a found draft or effective version is cached. A miss is looked up again
					// on every call.
					this.getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
				}
			} else {
				isPublihFlow = true;
			}

		}
		return isPublihFlow;
	}

}
