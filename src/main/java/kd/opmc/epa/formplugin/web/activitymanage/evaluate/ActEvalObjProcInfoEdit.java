/*
 * Fills the custom control "procinfo" with a tree built from a running flow instance. The tree has
 * nodes; each node that is not a crossing node has its roles, and each role has its task handlers
 * with photo, status code, status text and status time. afterBindData copies the form's custom
 * parameters (flow instance id, task id, source) into the page cache and picks one of two builders
 * by flowType. The refresh button reruns the same builder from that cache, so it depends on
 * afterBindData having run first. Both builders can mask handler names, photos and role names,
 * using their own isBeforeRole overload, and each payload also carries an evalProcStep code and a
 * timestamp.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * @Description 评估流程信息页面
 */
public class ActEvalObjProcInfoEdit extends HRDataBaseEdit {
	/**
	 * Used by both builders to load the flow instance tree; the isBeforeRole overloads use the
	 * static FLOW_RUN_SUP_DOMAIN_SERVICE instead, and both come from getInstance.
	 */
	private final FlowRunSupDomainService flowRunSupDomainService = FlowRunSupDomainService.getInstance();

	private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
	private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
	/**
	 * Key of the refresh control; registered in registerListener and matched in click.
	 */
	private static final String REFRESH_AP = "refreshap";
	/**
	 * Text that replaces a handler name or role name when anonymity applies.
	 */
	private static final String ANONYMOUS_STR = "***";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the refresh control so its clicks reach click below.
		this.addClickListeners(REFRESH_AP);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();

		String key = source.getKey();

		if (key.equals(REFRESH_AP)) {

			// flowType is read again from the show parameters rather than the page cache, so a
			// refresh picks the same builder that afterBindData chose.
			String flowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
			if ("interviewflow".equals(flowType)) {
				setProcInfoCtrlDataNotContainDynPerm();
			} else {
				setProcInfoCtrlData();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Long evalflowinsId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflowinsId");

		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");

		String flowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");

		String opSource  = (String)this.getView().getFormShowParameter().getCustomParam("OP_SOURCE");

		// Both builders read these cache entries instead of the show parameters, so they must be
		// written before either builder runs. String.valueOf stores the id's decimal text, which
		// the builders parse back with Long.valueOf.
		this.getPageCache().put("evalflowinsId", String.valueOf(evalflowinsId));
		this.getPageCache().put("OP_SOURCE", opSource);

		// taskId is cached only when present; when it is absent, the builders skip the lookups of
		// the user, the node index and the permission.
		if (taskId != null) {
			this.getPageCache().put("taskId", String.valueOf(taskId));

		}

		//针对面谈流程数据的处理
		if ("interviewflow".equals(flowType)) {
			setProcInfoCtrlDataNotContainDynPerm();
		} else {
			setProcInfoCtrlData();
		}
	}

	/**
	 * @Description 设置流程信息控件数据
	 */
	public void setProcInfoCtrlData() {
		// Resolves three values when a task id is cached: the evaluated person's user id, the
		// current task's node index and the activity's dynamic permission id. It then walks nodes,
		// roles and tasks, and these values drive the anonymity check and isBeforeRole.
		CustomControl ctrl = (CustomControl) this.getView().getControl("procinfo");

		Long evalflowinsId = Long.valueOf(this.getPageCache().get("evalflowinsId"));

		String taskIdStr = this.getPageCache().get("taskId");
		Long taskId = null;
		if (!HRStringUtils.isEmpty(taskIdStr))
			taskId = Long.valueOf(taskIdStr);
		// Without a task, userId stays empty, currentNodeIndex stays 0 and procPermId stays null.
		String userId = "";

		int currentNodeIndex = 0;

		//评估计划动态权限配置
		Map<String, Object> permissionConfig = new HashMap<>(16);

		Long procPermId = null;

		if (taskId != null) {
			permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
			// 1.获取被评估人对应的用户ID
			DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjByFlowInsId(evalflowinsId);
			Long personId = actEvalObj.getLong("person.id");
			// The map is built from a single person id, so only its first value is used as that
			// person's user id.
			Map<Long, Long> userIdsByPersonIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(personId));
			if (userIdsByPersonIds != null) {
				Collection<Long> values = userIdsByPersonIds.values();
				if (values.size() > 0)
					userId = userIdsByPersonIds.values().toArray()[0].toString();
			}

			//节点序号
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
			// Node index of the current task; isBeforeRole compares it with each node's own index.
			currentNodeIndex = taskObj.getInt("flowrunode.index");
			//动态权限
			DynamicObject activityObj = APP_SERVICE.queryActivityById(taskObj.getLong("activity"));
			procPermId = activityObj.getLong("dynamicpermission.id");
		}

		String opSource  = this.getPageCache().get("OP_SOURCE");


		WorkflowRuProcBo flowRuProcBo = flowRunSupDomainService.getRuProcInstance(evalflowinsId);
		Map<String, Object> procInfoMap = new HashMap<>(16);
		List<Map<String, Object>> procInfoList = new ArrayList<>(10);

		// Any exception while building the tree replaces it with an empty list, so the control
		// still receives a payload, and the error is shown to the user.
		try {
			List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();

			// Collects the definition node id of every instance node so the anonymity config for
			// all nodes is fetched in one call.
			List<Long> flowDefNodeList = flowRuNodeBoList.stream()
					.map(obj -> obj.getFlowDefNode().getLong("id"))
					.collect(Collectors.toList());
			if (!flowDefNodeList.isEmpty()) {
				// Keyed by definition node id. Each value is read as a map, and its entry under
				// the ANONYMOUS code is later compared with that same code.
				Map<Long, Object> permCfgMap = APP_SERVICE.queryNodeAnonymity(procPermId, flowDefNodeList);
				//流程实例下每个节点
				for (FlowRuNodeBo flowRuNodeBo : flowRuNodeBoList) {
					Map<String, Object> flowRuNodeMap = new HashMap<>(16);

					DynamicObject flowDefNode = flowRuNodeBo.getFlowDefNode();
					DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
					Long flowruNodeId = flowRuNode.getLong("id");
					Long nodetypeId = flowDefNode.getLong("nodetype.id");
					int flowrunodeIndex = flowRuNode.getInt("index");


					flowRuNodeMap.put("name", flowDefNode.getString("nodename"));
					Long flowDefNodeId = flowDefNode.getLong("id");
					//获取动态权限的配置
					Map<String, Object> itemPermCfgMap = (Map) permCfgMap.get(flowDefNodeId);
					String scoreContent = "";

					// scoreContent is left as its initial value when the node has no config entry.
					if (permissionConfig != null) {
						if (!ObjectUtils.isEmpty(itemPermCfgMap)) {
							scoreContent =  (String) itemPermCfgMap.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
						}

					}
					// Node weight is shown unless the source is "formulate"; stripTrailingZeros
					// with toPlainString turns 30.00 into "30" and 0.50 into "0.5".
					if(!HRStringUtils.equals("formulate",opSource)) {
						BigDecimal nodeweight = flowDefNode.getBigDecimal("nodeweight");
						flowRuNodeMap.put("weight", nodeweight.stripTrailingZeros().toPlainString());
					}

					String nodestatus = flowRuNode.getString("nodestatus");
					flowRuNodeMap.put("status", nodestatus);
					Boolean iscrossnode = flowRuNode.getBoolean("iscrossnode");
					flowRuNodeMap.put("iscrossnode", iscrossnode);

					// A crossing node keeps an empty children list; only other nodes list their
					// roles.
					List<Map<String, Object>> flowRuNodeChildrenList = new ArrayList<>(10);
					//流程实例节点是否跨节点  不跨
					if (!iscrossnode) {
						List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();

						//角色
						for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
							Map<String, Object> flowRuRoleMap = new HashMap<>(16);
							DynamicObject flowDefRuRole = flowRuRoleBo.getFlowDefRole();
							String originalRoleName = flowDefRuRole.getString("rolename");
							String roleName = originalRoleName;
							//批量调整总分节点无权重，权重置空
							if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodetypeId)) {
								flowRuNodeMap.put("weight", "");
							} else {
								// This runs once per role and rewrites the weight on the node map
								// whatever opSource is. A node with no roles, or a crossing node,
								// keeps only the value set above.
								BigDecimal nodeweight = flowDefNode.getBigDecimal("nodeweight");
								flowRuNodeMap.put("weight", nodeweight.stripTrailingZeros().toPlainString());
							}

							List<Map<String, Object>> flowRuRoleChildrenList = new ArrayList<>(10);
							List<DynamicObject> flowRuTaskList = flowRuRoleBo.getFlowRuTaskList();

							DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
							Long flowruroleId = flowRuRole.getLong("id");
							if (!ObjectUtils.isEmpty(flowRuTaskList)) {
								// existCurrUser records whether the current user handles a task of
								// this role, and isAnonymous whether masking applied to any task;
								// together they decide the role name after the loop.
								Boolean existCurrUser = false;
								Boolean isAnonymous = false;
								//执行人
								for (DynamicObject flowRuTaskObj : flowRuTaskList) {
									Map<String, Object> flowRuTaskMap = new HashMap<>(16);
									String photo = HRImageUrlUtil.getImageFullUrl(flowRuTaskObj.getString("handler.picturefield"));
									String handler = flowRuTaskObj.getString("handler.name");
									Long handlerId = flowRuTaskObj.getLong("handler.id");
									Long currUserId = RequestContext.get().getCurrUserId();

									Long flowRuTaskId = flowRuTaskObj.getLong("id");

									//处理匿名化
										if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())) {
											// Masking needs both the node's anonymity setting and
											// a true isBeforeRole. Even then the current user's
											// own task keeps its real name and photo.
											if (isBeforeRole(userId, flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)) {
												isAnonymous = true;
												if (!handlerId.equals(currUserId)) {
													handler = ANONYMOUS_STR;
													photo = "";
												} else {
													existCurrUser = true;

												}
											}
										}

									flowRuTaskMap.put("name", handler);

									flowRuTaskMap.put("photo", photo);
									//状态编码
									String taskStatus = flowRuTaskObj.getString("taskstatus");
									flowRuTaskMap.put("status", taskStatus);
									//状态名称
									flowRuTaskMap.put("statusText", FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText());
									Date date = flowRuTaskObj.getDate("updatestatustime");
									// A missing status time becomes an empty string instead of a
									// formatted date.
									flowRuTaskMap.put("date", date != null ? OpmcDateUtils.formatTimeUser(date) : "");

									flowRuRoleChildrenList.add(flowRuTaskMap);
								}
								//角色名称匿名化
								if (isAnonymous) {
									// Example: the role has handlers A (the current user) and B,
									// and masking applies. B shows "***" and the role name is
									// kept. If the current user is neither handler, both show
									// "***" and so does the role name.
									roleName = existCurrUser ? originalRoleName : ANONYMOUS_STR;
								}
							}
							flowRuRoleMap.put("name", roleName);
							flowRuRoleMap.put("children", flowRuRoleChildrenList);
							flowRuNodeChildrenList.add(flowRuRoleMap);
						}
					}
					flowRuNodeMap.put("children", flowRuNodeChildrenList);
					procInfoList.add(flowRuNodeMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.getView().showErrorNotification(ResManager.loadKDString("流程信息加载失败。", "ActEvalObjProcInfoEdit_0", "opmc-epa-formplugin"));
			procInfoList = new ArrayList<>(10);
		}

		// The "formulate" source marks the indicator-assignment step; any other source marks the
		// evaluation step.
		if(HRStringUtils.equals("formulate",opSource)){
			procInfoMap.put("evalProcStep", EvalProcStepEnum.IND_ASSIGN.getCode());
		}else{
			procInfoMap.put("evalProcStep", EvalProcStepEnum.ACT_EVAL.getCode());
		}
		procInfoMap.put("procInfoList", procInfoList);
		// Each build stamps the payload with the current time in milliseconds.
		procInfoMap.put("timestamp", System.currentTimeMillis());
		// The whole map is handed to the control in one call, replacing its previous data.
		ctrl.setData(procInfoMap);
	}

	/**
	 * @param userId  被评估人对应的用户ID
	 * @param flowrunodeIndex  实例节点索引
	 * @param currentNodeIndex  当前任务的节点
	 * @Description 当前用户为被评估人、实例节点在当前任务节点之后，或同一节点下该角色顺序不早于当前角色时返回true
	 **/
	private boolean isBeforeRole(String userId, int flowrunodeIndex, int currentNodeIndex, Map<String, Object> permissionConfig, Long flowruroleId) {


		// Checks run in order, and the first one that matches returns true: the current user is
		// the evaluated person, the node comes after the current task's node, or it is the same
		// node and the role's order is not earlier.
		long currUserId = RequestContext.get().getCurrUserId();

		// When the current user is the evaluated person, every task in an anonymous node is a
		// masking candidate, and only their own tasks stay visible.
		if (HRStringUtils.equals(String.valueOf(currUserId),userId)) {
			return true;
		} else if (flowrunodeIndex > currentNodeIndex) {
			// Any node whose index is greater than the current task's node index qualifies.
			return true;

		} else if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {

			//处理角色配置的索引

			Long evalflowinsId = (Long)this.getView().getFormShowParameter().getCustomParam("evalflowinsId");
			// The instance is loaded again on every call to read the roles of the current node.
			// Its id comes from the show parameters, not the page cache.
			WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
			List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
			// Node indexes are treated as 1-based positions in the list, so index 2 reads the
			// element at position 1.
			if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
				FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);

				if (flowRuNodeBo != null) {

					List<FlowRuRoleBo>  flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();

					// The current task's role id comes from the permission config's "flowruroleId"
					// entry.
					Long currentFlowruroleId = (Long)permissionConfig.get("flowruroleId");


					if (flowRuRoleBoList != null) {
						// Defaults: a role not found keeps 0 and the current role keeps 1. For
						// example, checked order 2 against current 1 returns true, and checked 1
						// against current 2 returns false.
						int turnoversort = 0;
						int currentTurnoversort = 1;
						for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
							Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
							if (HRObjectUtils.equals(pkValue, flowruroleId)) {
								turnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
							}
							if (HRObjectUtils.equals(pkValue,  currentFlowruroleId)) {
								currentTurnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
							}

						}
						if (turnoversort >= currentTurnoversort) {
							return true;
						}

					}
				}
			}
		}
		// Earlier nodes fall through to false. So do all nodes when no task set currentNodeIndex
		// and the node index is 0.
		return false;
	}

	/**
	 * @Description 设置流程信息控件数据(面谈流程)
	 */
	public void setProcInfoCtrlDataNotContainDynPerm() {
		// Builds the same node, role and task tree for the interview flow. The evaluated person
		// comes from epa_interobj instead of the activity object, no dynamic permission is loaded,
		// and each role carries its own weight.
		CustomControl ctrl = (CustomControl)this.getView().getControl("procinfo");

		Long evalflowinsId = Long.valueOf(this.getPageCache().get("evalflowinsId"));

		String taskIdStr = this.getPageCache().get("taskId");
		Long taskId = null;
		if (!HRStringUtils.isEmpty(taskIdStr))
			taskId = Long.valueOf(taskIdStr);
		String userId = "";

		int currentNodeIndex =0;
		Long flowruNodeId;

		if (taskId != null) {
			// 1.获取面谈对象对应的用户ID
			QFilter filter = new QFilter("interflowins", "=", evalflowinsId);

			// Loads the single interview object whose interflowins equals the flow instance id,
			// selecting only id and person.id.
			DynamicObject actEvalObj = BusinessDataServiceHelper.loadSingle("epa_interobj", "id, person.id", new QFilter[]{filter});
			Long personId = actEvalObj.getLong("person.id");
			Map<Long, Long> userIdsByPersonIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(personId));
			if (userIdsByPersonIds != null) {
				Collection<Long> values = userIdsByPersonIds.values();
				if (values.size() > 0)
					userId = userIdsByPersonIds.values().toArray()[0].toString();
			}

			//节点序号
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
			// Node index of the current task, passed to the four-argument isBeforeRole.
			currentNodeIndex = taskObj.getInt("flowrunode.index");
		}

		String opSource  = this.getPageCache().get("OP_SOURCE");

		WorkflowRuProcBo flowRuProcBo = flowRunSupDomainService.getRuProcInstance(evalflowinsId);
		Map<String, Object> procInfoMap = new HashMap<>(16);
		List<Map<String, Object>> procInfoList = new ArrayList<>(10);

		try {
			List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();

			List<Long> flowDefNodeList = flowRuNodeBoList.stream()
					.map(obj -> obj.getFlowDefNode().getLong("id"))
					.collect(Collectors.toList());
			if (!flowDefNodeList.isEmpty()) {
				//流程实例下每个节点
				for (FlowRuNodeBo flowRuNodeBo : flowRuNodeBoList) {
					Map<String, Object> flowRuNodeMap = new HashMap<>(16);

					DynamicObject flowDefNode = flowRuNodeBo.getFlowDefNode();
					DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
					flowruNodeId = flowRuNode.getLong("id");
					int flowrunodeIndex = flowRuNode.getInt("index");

					flowRuNodeMap.put("name", flowDefNode.getString("nodename"));
					Long flowDefNodeId = flowDefNode.getLong("id");
					Long nodetypeId = flowDefNode.getLong("nodetype.id");
					String scoreContent = "";
					// Node weight is left out for the "formulate" source and set to an empty
					// string for batch total-score adjustment nodes.
					if(!HRStringUtils.equals("formulate",opSource)) {
						//批量调整总分节点无权重，权重置空
						if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodetypeId)) {
							flowRuNodeMap.put("weight", "");
						} else {
							BigDecimal nodeweight = flowDefNode.getBigDecimal("nodeweight");
							flowRuNodeMap.put("weight", nodeweight.stripTrailingZeros().toPlainString());
						}
					}
					String nodestatus = flowRuNode.getString("nodestatus");
					flowRuNodeMap.put("status", nodestatus);
					Boolean iscrossnode = flowRuNode.getBoolean("iscrossnode");
					flowRuNodeMap.put("iscrossnode", iscrossnode);

					List<Map<String, Object>> flowRuNodeChildrenList = new ArrayList<>(10);
					//流程实例节点是否跨节点  不跨
					if (!iscrossnode) {
						List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();

						//角色
						for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
							Map<String, Object> flowRuRoleMap = new HashMap<>(16);
							DynamicObject flowDefRuRole = flowRuRoleBo.getFlowDefRole();
							String originalRoleName = flowDefRuRole.getString("rolename");
							String roleName = originalRoleName;
							// Role weight comes from the definition role and is formatted the same
							// way as node weight, so 20.0 becomes "20".
							BigDecimal roleweight = flowDefRuRole.getBigDecimal("roleweight");
							flowRuRoleMap.put("weight", roleweight.stripTrailingZeros().toPlainString());

							List<Map<String, Object>> flowRuRoleChildrenList = new ArrayList<>(10);
							List<DynamicObject> flowRuTaskList = flowRuRoleBo.getFlowRuTaskList();

							DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
							Long flowruroleId = flowRuRole.getLong("id");
							if (!ObjectUtils.isEmpty(flowRuTaskList)) {
								Boolean existCurrUser = false;
								Boolean isAnonymous = false;
								//执行人
								for (DynamicObject flowRuTaskObj : flowRuTaskList) {
									Map<String, Object> flowRuTaskMap = new HashMap<>(16);
									String photo = HRImageUrlUtil.getImageFullUrl(flowRuTaskObj.getString("handler.picturefield"));
									String handler = flowRuTaskObj.getString("handler.name");
									Long handlerId = flowRuTaskObj.getLong("handler.id");
									Long currUserId = RequestContext.get().getCurrUserId();

									Long flowRuTaskId = flowRuTaskObj.getLong("id");

										if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())) {
											// Uses the overload without a permission config.
											if (isBeforeRole(userId, flowrunodeIndex, currentNodeIndex, flowruroleId)) {
												isAnonymous = true;
												if (!handlerId.equals(currUserId)) {
													handler = ANONYMOUS_STR;
													photo = "";
												} else {
													existCurrUser = true;

												}
											}
										}

									flowRuTaskMap.put("name", handler);

									flowRuTaskMap.put("photo", photo);
									//状态编码
									String taskStatus = flowRuTaskObj.getString("taskstatus");
									flowRuTaskMap.put("status", taskStatus);
									//状态名称
									flowRuTaskMap.put("statusText", FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText());
									// The status time is passed as the field's string value,
									// without the date formatting used in setProcInfoCtrlData.
									String date = flowRuTaskObj.getString("updatestatustime");
									flowRuTaskMap.put("date", date);

									flowRuRoleChildrenList.add(flowRuTaskMap);
								}
								//角色名称匿名化
								if (isAnonymous) {
									roleName = existCurrUser ? originalRoleName : ANONYMOUS_STR;
								}
							}
							flowRuRoleMap.put("name", roleName);
							flowRuRoleMap.put("children", flowRuRoleChildrenList);
							flowRuNodeChildrenList.add(flowRuRoleMap);
						}
					}
					flowRuNodeMap.put("children", flowRuNodeChildrenList);
					procInfoList.add(flowRuNodeMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.getView().showErrorNotification(ResManager.loadKDString("流程信息加载失败。", "ActEvalObjProcInfoEdit_0", "opmc-epa-formplugin"));
			procInfoList = new ArrayList<>(10);
		}

		// The interview builder always reports the interview step, whatever the source.
		procInfoMap.put("evalProcStep", EvalProcStepEnum.INTERVIEW.getCode());
		procInfoMap.put("procInfoList", procInfoList);
		procInfoMap.put("timestamp", System.currentTimeMillis());
		ctrl.setData(procInfoMap);
	}

	/**
	 * Runs the same checks as the five-argument isBeforeRole, but with no permission config the
	 * current role's order stays at 1. At the current node a role therefore qualifies when its
	 * turnoversort is at least 1, and a role not found keeps 0 and fails.
	 */
	private boolean isBeforeRole(String userId, int flowrunodeIndex, int currentNodeIndex, Long flowruroleId) {


		long currUserId = RequestContext.get().getCurrUserId();

		if (HRStringUtils.equals(String.valueOf(currUserId),userId)) {
			return true;
		} else if (flowrunodeIndex > currentNodeIndex) {
			return true;

		} else if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {

			//处理角色配置的索引

			Long evalflowinsId = (Long)this.getView().getFormShowParameter().getCustomParam("evalflowinsId");
			// As in the other overload, the instance is reloaded on each call to reach the roles
			// of the current node.
			WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
			List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
			if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
				FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);

				if (flowRuNodeBo != null) {

					List<FlowRuRoleBo>  flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();

					if (flowRuRoleBoList != null) {
						int turnoversort = 0;
						int currentTurnoversort = 1;
						for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
							Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
							if (HRObjectUtils.equals(pkValue, flowruroleId)) {
								turnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
							}

						}
						// Compares against the fixed order 1 set above; for example, a role with
						// turnoversort 3 returns true.
						if (turnoversort >= currentTurnoversort) {
							return true;
						}

					}
				}
			}
		}
		// Nodes before the current task's node reach this line and return false.
		return false;
	}
}
