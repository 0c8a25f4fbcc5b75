/*
 * Builds a new, unsaved process permission setting ("epa_processpermsetting") from an execution
 * scheme. It loads the scheme's performance workflow, the assess form's area configuration, the
 * employee info config and the sum config, and for each flow entry it adds rows for the assess
 * node, the workflow and the node definitions. For each node definition it also adds scope area
 * rows and content area rows, each with field sub-rows. Which rows exist, and with which display,
 * update and required settings, is decided by static lookup maps keyed by strings such as
 * "node-type-area". After the loop it appends the result confirmation node (if enabled) and the
 * complete check node, then assigns ids to the node, workflow and node-definition rows, and
 * finally fills the header fields. The only shared state is the static service singletons; all
 * data flows through parameters, starting from setPermissionSettings.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;
import kd.opmc.epa.common.utils.per.PerformanceAreaMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldAttachMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldCustomMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldEmpMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldNormalMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldPlusMap;
import kd.opmc.epa.common.utils.per.PerformanceFieldSumMap;
import kd.opmc.epa.common.utils.per.PerformanceShowAreaMap;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.AssessNodeEntryBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * 流程权限设置工具类
 */
 public class PermissionSettingsUtils {
	// 工作流服务
	private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
	// 考核表单服务
	private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
	// 流程定义节点服务
	private static final FlowDefProcDomainService FLOWDEFPROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
	// 流程角色设置服务
	private static final FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
	// 区域注册服务服务
	private static final AreaRegEntityService AREA_REGENTITY_SERVICE = AreaRegEntityService.getInstance();
	// 合计区域的排序值
	private static final int SUM_SEQ = 100;

	/**
	 * Only static helpers live here, so instances are blocked; the service singletons above are
	 * fetched once at class load and shared by every call.
	 */
	private PermissionSettingsUtils(){}

	/**
	 * 设置流程权限设置动态对象
	 * @param executeScheme 执行方案动态对象
	 * @return 流程权限设置动态对象
	 */
	public static DynamicObject setPermissionSettings(DynamicObject executeScheme) {
		// 流程权限设置
		DynamicObject processSetDynamicObject =
				BusinessDataServiceHelper.newDynamicObject("epa_processpermsetting");
		// The three entry collections are read from the newly created setting object, so rows
		// added through them end up in that setting; they and the object are handed to the BO, and
		// the helper methods read them back from it.
		DynamicObjectCollection assessNodeEntry = processSetDynamicObject.getDynamicObjectCollection("assessnodeentry");
		DynamicObjectCollection workFlowEntries = processSetDynamicObject.getDynamicObjectCollection("workflowentry");
		DynamicObjectCollection flowDefnodeEntries = processSetDynamicObject.getDynamicObjectCollection("flowdefnodeentry");
		// 考核流程分录业务对象
		AssessNodeEntryBO assessNodeEntryBo = new AssessNodeEntryBO(executeScheme,
				assessNodeEntry, workFlowEntries, flowDefnodeEntries, processSetDynamicObject);

		// 设置流程权限设置分录
		setEpaProcesspermsettingEntry(assessNodeEntryBo);
		// 填充流程权限设置的基础字段
		return saveSettings(processSetDynamicObject, executeScheme);
	}

	/**
	 * 设置流程权限设置分录
	 * @param assessNodeEntryBo 考核流程分录业务对象
	 */
	private static void setEpaProcesspermsettingEntry(AssessNodeEntryBO assessNodeEntryBo) {
		// 执行方案配置
		DynamicObject executeScheme = assessNodeEntryBo.getExecuteScheme();
		// The scheme may hold the workflow either as a bare Long id or as a referenced object, so
		// the type is checked first and the nested id property is read otherwise; saveSettings
		// repeats the same check for the assess form and the workflow.
		Long perfWorkFlowId = executeScheme.get("perfworkflow") instanceof Long
				? executeScheme.getLong("perfworkflow")
				: executeScheme.getLong("perfworkflow.id");

		// 考核流程配置
		DynamicObject perfworkflow = BusinessDataServiceHelper
				.loadSingle(perfWorkFlowId, "epa_perfworkflow");
		// 考核流程配置关联流程分录
		DynamicObjectCollection flowEntries = perfworkflow.getDynamicObjectCollection("flowentry");
		// 考核表单配置
		Long assessFormId = executeScheme.get("assessform") instanceof Long
				? executeScheme.getLong("assessform")
				: executeScheme.getLong("assessform.id");
		// 考核表单配置的区域扩展设置的区域集合动态对象集合
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);
		// Each row of this collection carries an area registration id (areareg_id) and a template
		// id (areaconf); it drives the template loading, the score-content set and the per-node
		// content areas below.
		DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
		// 基础类的区域集合
		AreaCollBO areaCollBO = getAreaCollBo(areColls);
		// 考核表单配置 获取员工信息、合计动态对象
		DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
		// The employee info config, the registered employee info area and the sum config are
		// loaded once here, so every node below reuses the same objects.
		EmpSumBO empSumBO = setEmpAndSum(empAndSumForm);
		// Computed once before the loop: the set of score-content ids used for the scope area rows
		// of every workflow node and of both closing nodes.
		Set<Long> areaFieldNameSet = getAreaFieldNameSet(areColls, empSumBO, areaCollBO);

		// Records assess node ids that already have a row, so a node that appears on several flow
		// entries gets only one assess node entry.
		Set<Long> nodeSet = new HashSet<>();
		// One counter per flow entry, written as seq into the assess node, workflow and
		// node-definition rows alike, which ties those rows together; after the loop it equals the
		// number of flow entries and is the base for the closing nodes' seq.
		int seq = 0;
		for (DynamicObject entry : flowEntries) {
			Long assessnodeId = entry.getLong("passnode");
			Long workflowId = entry.getLong("flowvid");
			// 设置流程分录
			setAssessNodeEntry(assessNodeEntryBo.getAssessNodeEntries(), nodeSet, assessnodeId, seq);
			// 设置工作流分录
			setFlowEntry(assessNodeEntryBo.getWorkflowEntries(), assessnodeId, seq, entry);
			// Fetched once per flow entry and reused by the node-definition, scope area and
			// content area steps, so they all see the same definitions in the same order.
			DynamicObjectCollection allNodeDefByWorkflowIds = FLOWDEFPROC_DOMAIN_SERVICE
					.getAllNodeDefByWorkflowId(workflowId);
			// 设置节点分录
			setFlowdefNodeEntry(assessNodeEntryBo.getFlowdefNodeEntries(), workflowId, seq, allNodeDefByWorkflowIds);
			// 处理范围区域字段分录（无合计、员工信息）
			processAreaEntry(areaFieldNameSet, assessNodeEntryBo.getProcessSetDynamicObject(), assessnodeId, allNodeDefByWorkflowIds);
			// For each node definition of this workflow, adds the employee info and sum content
			// areas first and then one content area per configured area whose key exists in
			// PerformanceAreaMap.
			processContentAreaEntryWithAss(areColls, empSumBO, assessNodeEntryBo.getProcessSetDynamicObject(), assessnodeId, allNodeDefByWorkflowIds, areaCollBO);
			// Incremented for every flow entry, even when setAssessNodeEntry skipped a repeated
			// node, so assess node seq values can have gaps.
			seq++;
		}

		// 启用的考核流程中结果确认节点的数量
		DynamicObjectCollection entryEntity = perfworkflow.getDynamicObjectCollection("entryentity");
		// Counts rows of the workflow's node list that are the result confirmation node and are
		// marked isshow; the count is only ever compared with zero, so it acts as an on/off switch
		// for that closing node.
		Long resultConfirmationCount = entryEntity.stream()
				.filter(dynamicObject -> PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(dynamicObject.getLong("node.id")))
				.filter(dynamicObject -> dynamicObject.getBoolean("isshow"))
				.count();
		// Must run after the loop because it starts from the final seq; for example, three flow
		// entries leave seq at 3, giving result confirmation seq 4 and complete check seq 5, or
		// complete check seq 4 when result confirmation is off.
		prepareCompleteAndResult(assessNodeEntryBo.getAssessNodeEntries(), seq, resultConfirmationCount);

		// Closing nodes have no workflow node definitions, so null is passed for the node list and
		// processAreaEntry takes its closing-node branch.
		if (resultConfirmationCount > 0) {
			// 如果启用的考核流程中包含了结果确认节点，则设置结果确认的范围区域
			processAreaEntry(areaFieldNameSet, assessNodeEntryBo.getProcessSetDynamicObject(), PassessNodeEnum.RESULT_CONFIRMATION.getValue(), null);
		}
		// 完成检查的范围区域
		processAreaEntry(areaFieldNameSet, assessNodeEntryBo.getProcessSetDynamicObject(), PassessNodeEnum.COMPLETE_CHECK.getValue(), null);

		// 结果确认和完成检查节点的内容区域分录
		if (resultConfirmationCount > 0) {
			// Result confirmation content areas are added before the complete check ones, in the
			// same order as the assess node rows built by prepareCompleteAndResult.
			processContentAreaEntry(areColls, empSumBO, assessNodeEntryBo.getProcessSetDynamicObject(), PassessNodeEnum.RESULT_CONFIRMATION.getValue(), areaCollBO);
		}
		// Complete check content areas are added whatever the result confirmation count is.
		processContentAreaEntry(areColls, empSumBO, assessNodeEntryBo.getProcessSetDynamicObject(), PassessNodeEnum.COMPLETE_CHECK.getValue(), areaCollBO);

		// Ids are assigned last, once every assess node, workflow and node-definition row exists,
		// because each id batch is sized from the current collection sizes.
		setEntry(assessNodeEntryBo.getAssessNodeEntries(), assessNodeEntryBo.getWorkflowEntries(), assessNodeEntryBo.getFlowdefNodeEntries(),
				resultConfirmationCount);
	}

	/**
	 * 根据区域注册类型分类管理区域集合
	 * @param areColls 区域集合动态对象集合
	 * @return 基础类的区域集合
	 */
	private static AreaCollBO getAreaCollBo(DynamicObjectCollection areColls) {

		// 获取各个区域的列表动态对象数组、加到一个对象里面，这样好管理，方便处理
		// 常规基本区域的模板id集合
		List<Long> normalIdList = areColls.stream().filter(
				dynamicObject -> dynamicObject.getLong("areareg_id") ==
						AreaEnum.NORMINDCTR.getValue())
				.map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
		// Each of the four area kinds is handled the same way: keep the rows with that
		// registration id, collect their template ids and load them in one batch with the matching
		// entity type. Rows whose registration id matches none of the four kinds are not loaded
		// here.
		DynamicObjectType normalType = EntityMetadataCache.getDataEntityType("epa_normalconf");
		// 常规基本区域的模版数组
		DynamicObject[] norConfArray = BusinessDataServiceHelper.load(normalIdList.toArray(), normalType);

		// 加减类区域模版id集合
		List<Long> plusIdList = areColls.stream().filter(
						dynamicObject -> dynamicObject.getLong("areareg_id") ==
								AreaEnum.PLUSMINUS.getValue())
				.map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
		// Because all templates of one kind share one load call, a form with several plus/minus
		// areas still costs a single batch load.
		DynamicObjectType plusType = EntityMetadataCache.getDataEntityType("epa_plusminusconf");
		// 加减类区域模版数组
		DynamicObject[] plusConfArray = BusinessDataServiceHelper.load(plusIdList.toArray(), plusType);

		// 自定义区域模版id集合
		List<Long> customIdList = areColls.stream().filter(
						dynamicObject -> dynamicObject.getLong("areareg_id") ==
								AreaEnum.CUSTOM.getValue())
				.map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
		// Custom templates are kept apart because setCustomFieldArea builds its field keys itself,
		// without the role-based variant of getFieldKey.
		DynamicObjectType customType = EntityMetadataCache.getDataEntityType("epa_customareaconf");
		// 自定义区域模版数组
		DynamicObject[] customConfArray = BusinessDataServiceHelper.load(customIdList.toArray(), customType);

		// 附件区域模版id集合
		List<Long> attachIdList = areColls.stream().filter(
						dynamicObject -> dynamicObject.getLong("areareg_id") ==
								AreaEnum.ATTACH.getValue())
				.map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
		// Attachment templates are loaded the same way; setAttachFieldArea later searches the
		// resulting array by id.
		DynamicObjectType attachType = EntityMetadataCache.getDataEntityType("epa_attachconf");
		// 附件区域模版数组
		DynamicObject[] attachArray = BusinessDataServiceHelper.load(attachIdList.toArray(), attachType);

		// The constructor takes the arrays in the order normal, attachment, plus/minus, custom,
		// which differs from the load order above.
		AreaCollBO areaCollBO = new AreaCollBO(norConfArray, attachArray, plusConfArray, customConfArray);
		return areaCollBO;
	}

	/**
	 * 设置员工信息、合计信息
	 * @param empAndSumForm 考核表单配置动态对象
	 * @return 员工信息、合计信息
	 */
	private static EmpSumBO setEmpAndSum(DynamicObject empAndSumForm) {
		// 员工信息配置动态对象
		DynamicObject empInfConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm
				.getLong("empinfoconf")), "epa_empinfoconf");
		// 员工信息基本区域动态对象
		DynamicObject areaPage = AREA_REGENTITY_SERVICE.queryOne(AreaEnum.EMPINFO.getValue());
		// 合计配置动态对象
		DynamicObject sumConf = BusinessDataServiceHelper.loadSingle(Long.valueOf(empAndSumForm.getLong("sumconf")),
				"epa_sumconf");
		// The employee info config and the sum config are loaded by the ids stored on the assess
		// form, while the employee info area comes from the area registry; getAreaFieldNameSet and
		// the content-area helpers only read this BO afterwards.
		return new EmpSumBO(empInfConf, areaPage, sumConf);
	}

	/**
	 * 设置分录
	 * @param assessNodeEntries 分录业务对象——考核流程
	 * @param workflowEntries 分录业务对象——工作流
	 * @param flowdefNodeEntries 分录业务对象——节点
	 * @param resultConfirmationCount 启用的考核流程中包含了结果确认节点的数量
	 */
	private static void setEntry(DynamicObjectCollection assessNodeEntries, DynamicObjectCollection workflowEntries, DynamicObjectCollection flowdefNodeEntries, Long resultConfirmationCount) {
		// Ids come from DBServiceHelper.genLongIds in one batch per table. The row at index i gets
		// the i-th id both as id and as its entry business id, so the two values match.
		long[] newAssessnodeEntryIds = null;
		// The batch size is the current row count plus two when result confirmation is enabled and
		// plus one otherwise; by this point the closing rows are already in the collection,
		// because prepareCompleteAndResult ran earlier.
		if (resultConfirmationCount > 0) {
			newAssessnodeEntryIds = DBServiceHelper.genLongIds("t_epa_assessnodeentry",
					assessNodeEntries.size() + 2);
		} else {
			newAssessnodeEntryIds = DBServiceHelper.genLongIds("t_epa_assessnodeentry",
					assessNodeEntries.size() + 1);

		}

		// Workflow and node-definition rows get batches sized exactly to their collections.
		long[] newFlowEntryIds = DBServiceHelper.genLongIds("t_epa_workflowentry",
				workflowEntries.size());
		long[] newFlowdefnodeEntryIds = DBServiceHelper.genLongIds("t_epa_flowdefnodeentry",
				flowdefNodeEntries.size());
		for (int i = 0; i < assessNodeEntries.size(); i++) {
			// ID
			assessNodeEntries.get(i).set("entryboid", newAssessnodeEntryIds[i]);
			assessNodeEntries.get(i).set("id", newAssessnodeEntryIds[i]);
		}
		for (int i = 0; i < workflowEntries.size(); i++) {
			// ID
			workflowEntries.get(i).set("entryboidflow", newFlowEntryIds[i]);
			workflowEntries.get(i).set("id", newFlowEntryIds[i]);
		}
		for (int i = 0; i < flowdefNodeEntries.size(); i++) {
			// ID
			flowdefNodeEntries.get(i).set("entryboidnode", newFlowdefnodeEntryIds[i]);
			flowdefNodeEntries.get(i).set("id", newFlowdefnodeEntryIds[i]);

		}
	}

	/**
	 * 组装结果确认节点、完成检查节点
	 * @param assessNodeEntries 分录业务对象——考核流程
	 * @param count 序号
	 * @param resultConfirmationCount 启用的考核流程中包含了结果确认节点的数量
	 */
	private static void prepareCompleteAndResult(DynamicObjectCollection assessNodeEntries, int count, Long resultConfirmationCount) {
		// count arrives as the final loop counter and is incremented before each closing row takes
		// it, so the closing rows sort after every workflow node's seq.
		if (resultConfirmationCount > 0) {
			DynamicObject resultConfirmEntry = assessNodeEntries.addNew();
			resultConfirmEntry.set("assessnode", PassessNodeEnum.RESULT_CONFIRMATION.getValue());
			count++;
			resultConfirmEntry.set("seq", count);
		}

		// Complete check is appended in every case, and last, so it is the final assess node row.
		DynamicObject completeCheckEntry = assessNodeEntries.addNew();
		completeCheckEntry.set("assessnode", PassessNodeEnum.COMPLETE_CHECK.getValue());
		count++;
		completeCheckEntry.set("seq", count);
	}

	/**
	 * 设置节点分录
	 * @param flowdefNodeEntries 分录业务对象——节点
	 * @param workflowId 工作流主键
	 * @param count 序号
	 * @param allNodeDefByWorkflowIds 流程定义及节点信息动态对象集合
	 */
	private static void setFlowdefNodeEntry(DynamicObjectCollection flowdefNodeEntries, Long workflowId, int count, DynamicObjectCollection allNodeDefByWorkflowIds) {
		// One row per node definition of the workflow. All rows of one workflow share the seq of
		// that workflow's row, which lets the two be matched, and pworkflow stores the same
		// flowvid that was passed to the service.
		for (DynamicObject obj : allNodeDefByWorkflowIds) {
			DynamicObject newFlowdefnodeEntry = flowdefNodeEntries.addNew();
			newFlowdefnodeEntry.set("flowdefnode", obj.getPkValue());
			newFlowdefnodeEntry.set("pworkflow", workflowId);
			newFlowdefnodeEntry.set("seq", count);
		}
	}

	/**
	 * 组装工作流分录
	 * @param workflowEntries 分录业务对象——工作流
	 * @param assessnodeId 流程id
	 * @param seq 序号
	 * @param entry 执行方案动态对象关联流程分录
	 */
	private static void setFlowEntry(DynamicObjectCollection workflowEntries, Long assessnodeId, int seq, DynamicObject entry) {
		// One workflow row per flow entry, even when the assess node repeats; this differs from
		// setAssessNodeEntry, which keeps one row per node.
		DynamicObject newFlowEntry = workflowEntries.addNew();
		// 工作流 -- 这里存的是版本号id
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(entry
				.getLong("flowvid"));
		// Stores the workflow object returned by the service, looked up by the flow entry's
		// flowvid, rather than a bare id.
		newFlowEntry.set("workflow", workflow);
		// 流程节点
		newFlowEntry.set("passessnode", assessnodeId);
		// 是否默认
		newFlowEntry.set("isdefault", entry.getBoolean("isdefaultflow"));
		// Uses the same seq as the assess node and node-definition rows of this flow entry.
		newFlowEntry.set("seq", seq);
	}

	/**
	 * 创建考核流程分录数据
	 * @param assessNodeEntries 分录业务对象——考核流程
	 * @param nodeSet 考核流程节点id的集合
	 * @param assessnodeId 考核流程节点id
	 * @param seq 序号
	 */
	private static void setAssessNodeEntry(DynamicObjectCollection assessNodeEntries, Set<Long> nodeSet, Long assessnodeId, int seq) {
		// 创建考核流程分录数据
		if (nodeSet.add(assessnodeId)) {
			// Set.add returns false for a node id already seen, so only the first flow entry of a
			// node creates its row and fixes its seq.
			DynamicObject newAssessnodeEntry = assessNodeEntries.addNew();
			newAssessnodeEntry.set("assessnode", assessnodeId);
			newAssessnodeEntry.set("seq", seq);
		}
	}

	/**
	 * 填充流程权限设置的基础字段
	 * @param dynamicObject 流程权限设置动态对象
	 * @param executeScheme 执行方案动态对象
	 * @return 流程权限设置动态对象
	 */
	private static DynamicObject saveSettings(DynamicObject dynamicObject, DynamicObject executeScheme) {
		// 创建一个唯一的currentFid 和一个oldId
		Long currentFid = DBServiceHelper.genGlobalLongId();
		// Two separate global ids are drawn: currentFid becomes id, masterid and boid together,
		// while oldId is written only to sourcevid.
		Long oldId = DBServiceHelper.genGlobalLongId();
		// 基础字段
		dynamicObject.set("excutescheme", executeScheme.getLong("id"));
		dynamicObject.set("name", executeScheme.get("name"));
		dynamicObject.set("number", executeScheme.get("number"));
		// The new setting gets status C, enable 1, the current-version flag and data status 1; no
		// save call is made in this class, so the caller receives a filled but unsaved object.
		dynamicObject.set("status", "C");
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set("enable", "1");
		dynamicObject.set("id", currentFid);
		dynamicObject.set("masterid", currentFid);
		dynamicObject.set("boid", currentFid);
		dynamicObject.set("iscurrentversion", Boolean.TRUE);
		dynamicObject.set("datastatus", "1");
		// firstbsed and bsed both start at today's midnight from OpmcDateUtils, and bsled takes
		// its default end date, so the validity range starts today.
		dynamicObject.set("firstbsed", OpmcDateUtils.getMidnight());

		// 考核表单配置
		Long assessFormId = executeScheme.get("assessform") instanceof Long
				? executeScheme.getLong("assessform")
				: executeScheme.getLong("assessform.id");
		// Resolved with the same Long-or-reference check as in setEpaProcesspermsettingEntry.
		dynamicObject.set("assessform", assessFormId);
		// bred records the current moment, unlike the midnight-based dates around it.
		dynamicObject.set("bred", new Date());
		dynamicObject.set("bsed", OpmcDateUtils.getMidnight());
		dynamicObject.set("bsled", OpmcDateUtils.getDefaultBsled());
		// OLD ID
		dynamicObject.set("sourcevid", oldId);
		// 配置过流程的考核流程id
		Long perfWorkFlowId = executeScheme.get("perfworkflow") instanceof Long
				? executeScheme.getLong("perfworkflow")
				: executeScheme.getLong("perfworkflow.id");
		// Stores the workflow id resolved with the same type check as above.
		dynamicObject.set("perfworkflow", perfWorkFlowId);
		return dynamicObject;
	}

	/**
	 * 主要是节点和范围区域字段分录
	 * @param areaFieldNameSet 区域字段主键集合
	 * @param dataEntity 流程权限设置动态对象
	 * @param assessnodeId 考核流程id
	 * @param flownodeIds 节点集合动态对象集合
	 */
	private static void processAreaEntry(Set<Long> areaFieldNameSet, DynamicObject dataEntity, Long assessnodeId, DynamicObjectCollection flownodeIds) {
		// Scope area rows from every node build up in this one collection on the setting object.
		DynamicObjectCollection areaentryEntities = dataEntity
				.getDynamicObjectCollection("scopeareaentry");
		// 处理范围区域字段分录
		if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(assessnodeId) || PassessNodeEnum.COMPLETE_CHECK.getValue().equals(assessnodeId)) {
			// Closing nodes are recognised by their assess node id and handled without node
			// definitions; the node list is ignored for them, and it is null when they are called.
			setCompleteAndConfirm(areaentryEntities, areaFieldNameSet, assessnodeId);
		} else if (flownodeIds != null) {
			// For a workflow node, every pair of node definition and score content is tried; a row
			// is added only when PerformanceShowAreaMap has a display value for that key.
			for (int i = 0; i < flownodeIds.size(); i++) {
				// 节点类型
				Long nodeTypeId = flownodeIds.get(i).getLong("nodetype.id");
				// 根据节点id、节点类型id、区域字段id获取map中表单控制信息
				for (Long areaNameId : areaFieldNameSet) {
					// The key has the form assessnodeId-nodeTypeId-scoreContentId; for example,
					// node 5, type 7 and content 9 give "5-7-9".
					String key = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId).append("-")
							.append(areaNameId).toString();
					// A null from the map means this pair is not configured, and no row is added;
					// the stored value below is read again with the same key.
					if (PerformanceShowAreaMap.getAreaDisplayMapValue(key) != null) {
						DynamicObject areaentry = areaentryEntities.addNew();
						areaentry.set("scorecontent", areaNameId);
						areaentry.set("scoreshowarea", PerformanceShowAreaMap.getAreaDisplayMapValue(key));
						// The row is tied to the concrete node definition through its primary key.
						areaentry.set("aflowdefnode", flownodeIds.get(i).getPkValue());
						// seq comes from the map by score content id rather than from loop
						// position, because the HashSet has no defined iteration order.
						areaentry.set("seq", PerformanceShowAreaMap.getAreaSeqMapValue(areaNameId));
						// Each row gets its own global id as its entry business id; id itself is
						// not set here.
						areaentry.set("entryboidarea", DBServiceHelper.genGlobalLongId());
					}
				}
			}
		}
	}

	/**
	 * 设置完成检查或结果确认节点
	 * @param areaentryentities 区域字段分录集合
	 * @param areaFieldNameSet 区域字段主键集合
	 * @param assessnodeId 考核流程id
	 */
	private static void setCompleteAndConfirm(DynamicObjectCollection areaentryentities, Set<Long> areaFieldNameSet, Long assessnodeId) {
		// Iterates the same score-content set as the workflow branch, but with no node definitions
		// to combine with.
		for (Long areaId : areaFieldNameSet) {
			StringBuilder strArea = new StringBuilder();
			// The key leaves the node type empty; for example, node 5 and content 9 give "5--9",
			// so closing-node rows read separate map entries from workflow nodes.
			String key = strArea.append(assessnodeId).append("--")
					.append(areaId).toString();
			if (PerformanceShowAreaMap.getAreaDisplayMapValue(key) != null) {
				DynamicObject areaentry = areaentryentities.addNew();
				areaentry.set("scorecontent", areaId);
				areaentry.set("scoreshowarea", PerformanceShowAreaMap.getAreaDisplayMapValue(key));
				// aflowdefnode holds the closing node's own assess node id, since there is no node
				// definition to point to.
				areaentry.set("aflowdefnode",
						assessnodeId.equals(PassessNodeEnum.RESULT_CONFIRMATION.getValue())
								? PassessNodeEnum.RESULT_CONFIRMATION.getValue() : PassessNodeEnum.COMPLETE_CHECK.getValue());
				areaentry.set("entryboidarea", DBServiceHelper.genGlobalLongId());
				// seq is looked up by score content id, as in the workflow branch.
				areaentry.set("seq", PerformanceShowAreaMap.getAreaSeqMapValue(areaId));
			}
		}
	}

	/**
	 * 获取区域字段主键集合（以整个区域集合为中心）
	 * @param areColls 范围区域集合
	 * @param empSumBO 员工信息、合计信息
	 * @param areaCollBO 基础类的区域集合
	 * @return 区域字段主键集合
	 */
	private static Set<Long> getAreaFieldNameSet(DynamicObjectCollection areColls, EmpSumBO empSumBO, AreaCollBO areaCollBO) {
		// 所有的区域字段主键集合
		Set<Long> areaSet = new HashSet<>();
		// 添加其他评价的主键
		areaSet.add(ScoreContentEnum.OTHER_EVA.getValue());

		// 各类归属区域模版数组
		DynamicObject[] normalCollection = areaCollBO.getNormalCollection();
		// OTHER_EVA is added before anything else, so the returned set is never empty. Only normal
		// and plus/minus templates contribute score contents here; custom and attachment areas add
		// none.
		DynamicObject[] plusCollection = areaCollBO.getPlusCollection();

		// 处理区域集合数组中各个区域
		for (DynamicObject coll : areColls) {
			// 获取区域注册项主键id
			Long areaId = coll.getLong("areareg.id");
			// 根据不同的区域分类，判断获取区域字段
			if (AreaEnum.NORMINDCTR.getValue().equals(areaId)) {
                // 获取常规指标区域模版id
                long areaConf = coll.getLong("areaconf");
                // The row's template is found by matching its areaconf against the ids of the
                // loaded templates; if no template was loaded for it, the row is skipped with
                // continue.
                DynamicObject normalConf = Arrays.stream(normalCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
				if (normalConf == null) {
					continue;
				}
                DynamicObjectCollection normalColls = normalConf
                        .getDynamicObjectCollection("entryentity");
                // 数据的遍历设置
                for (DynamicObject entity : normalColls) {
                    // Normal-indicator fields map to score contents: EVALSCORE, EVALDESC and
                    // WEIGHT each add the content of the same name, and other template fields add
                    // nothing.
                    if (FieldEnum.EVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                        areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
                    } else if (FieldEnum.EVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                        areaSet.add(ScoreContentEnum.EVALDESC.getValue());
                    } else if (FieldEnum.WEIGHT.getValue().equals(entity.getLong("areafield.id"))) {
                        areaSet.add(ScoreContentEnum.WEIGHT.getValue());
                    }
                }
            }
			if (AreaEnum.PLUSMINUS.getValue().equals(areaId)) {
				// 获取加减分型区域配置动态对象数组
                long areaConf = coll.getLong("areaconf");
                // Plus/minus templates are matched the same way. Their PLUSEVALSCORE and
                // PLUSEVALDESC fields map onto the same EVALSCORE and EVALDESC contents as normal
                // fields, so a form with both kinds still holds each content once.
                DynamicObject plusConf = Arrays.stream(plusCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
				if (plusConf == null) {
					continue;
				}
                // 加减分型区域本身的区域字段分录集合
                DynamicObjectCollection plusColls = plusConf
                        .getDynamicObjectCollection("entryentity");
                // 数据的遍历设置
                for (DynamicObject entity : plusColls) {
                    if (FieldEnum.PLUSEVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                        areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
                    } else if (FieldEnum.PLUSEVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                        areaSet.add(ScoreContentEnum.EVALDESC.getValue());
                    }
                }
			}
		}

		// 合计区域中展示的字段
		DynamicObjectCollection sumConfEntryEntity = empSumBO.getSumConfDynamicObject()
				.getDynamicObjectCollection("entryentity");
		// Sum-config fields count only when isshow is set; OLE, OSE and EVAL each add the score
		// content of the same name.
		for (DynamicObject entity : sumConfEntryEntity) {
			if (entity.getBoolean("isshow")) {
				if (FieldEnum.OLE.getValue().equals(entity.getLong("areafield.id"))) {
					areaSet.add(ScoreContentEnum.OLE.getValue());
				} else if (FieldEnum.OSE.getValue().equals(entity.getLong("areafield.id"))) {
					areaSet.add(ScoreContentEnum.OSE.getValue());
				} else if (FieldEnum.EVAL.getValue().equals(entity.getLong("areafield.id"))) {
					areaSet.add(ScoreContentEnum.EVAL.getValue());
				}
			}
		}
		// The result is unordered; its contents are OTHER_EVA plus whatever the templates and the
		// sum config contributed.
		return areaSet;
	}

	/**
	 * 按流程节点处理内容区域分录（含员工信息、合计信息）
	 * @param areColls 区域集合数组
	 * @param empSumBO 员工信息、合计信息
	 * @param assessnodeId 考核流程节点id
	 * @param flownodeIds 节点集合动态对象集合
	 * @param areaCollBO 基础类的区域集合
	 */
	private static void processContentAreaEntryWithAss(DynamicObjectCollection areColls, EmpSumBO empSumBO, DynamicObject dataEntity,
											  Long assessnodeId, DynamicObjectCollection flownodeIds, AreaCollBO areaCollBO) {
		// Content area rows for all nodes go into the one contentareaentry collection, and each
		// row's pflowdefnode says which node it belongs to.
		DynamicObjectCollection contentAreaentryEntities = dataEntity
				.getDynamicObjectCollection("contentareaentry");
		// For each node definition: employee info and sum areas first, then the configured areas
		// in areColls order.
		for (int i = 0; i < flownodeIds.size(); i++) {
			// nodetype.id selects the key format; for AUDIT_FORMULATE nodes the role settings can
			// switch the format as well.
			Long nodeTypeId = flownodeIds.get(i).getLong("nodetype.id");
			// 设置员工信息、合计信息的区域
			handleSumAndEmpWithAss(flownodeIds, empSumBO, i, contentAreaentryEntities, assessnodeId, nodeTypeId);
			// 查询节点的角色设置
			DynamicObject[] defRoleByDefNodeId = FLOWDEFROLE_ENTITY_SERVICE.
					getDefRoleByDefNodeId(flownodeIds.get(i).getLong("id"));
			// 字段分录得到所有的动态对象集合
			long[] newContentAreaEntryIds = DBServiceHelper.genLongIds("t_epa_contentareaentry", areColls.size());
			for (int j = 0; j < areColls.size(); j++) {
				// Built by getAreaKey; for example, node 5, type 7 and area 3 give "5-7-3", or
				// "5-73" on an AUDIT_FORMULATE node whose reviewer cannot edit.
				String key = getAreaKey(areColls, assessnodeId, nodeTypeId, defRoleByDefNodeId, j);
				// Areas with no entry in PerformanceAreaMap for this node are skipped entirely,
				// fields included.
				if (PerformanceAreaMap.getAreaDisplayMapValue(key) != null) {
					DynamicObject contentareaentry = setAreaEntry(areColls, contentAreaentryEntities, j, key, newContentAreaEntryIds[j]);
					// pflowdefnode ties the row to the concrete node definition.
					contentareaentry.set("pflowdefnode", flownodeIds.get(i).getPkValue());
					// 归属于同一个父类的字段分录集合
					DynamicObjectCollection contentfieldentryentities = contentareaentry
							.getDynamicObjectCollection("contentfieldentry");
					// 获取区域分录中区域注册项信息
					Long arearegId = areColls.get(j).getLong("areareg_id");
					// 根据不同的区域分类，判断获取区域字段
					if (AreaEnum.NORMINDCTR.getValue().equals(arearegId)) {
						// 设置常规指标表单分录
						setNormalFieldArea(areColls, assessnodeId, nodeTypeId, defRoleByDefNodeId, j, contentareaentry, contentfieldentryentities, areaCollBO.getNormalCollection());
					} else if (AreaEnum.PLUSMINUS.getValue().equals(arearegId)) {
						// Each area kind fills its field sub-rows from its own template and its
						// own field map; custom areas are called without role settings.
						setPlusFieldArea(areColls, assessnodeId, nodeTypeId, defRoleByDefNodeId, j, contentareaentry, contentfieldentryentities, areaCollBO.getPlusCollection());
					} else if (AreaEnum.ATTACH.getValue().equals(arearegId)) {
						// Attachment areas take the same role settings as normal and plus/minus
						// areas.
						setAttachFieldArea(areColls, assessnodeId, nodeTypeId, defRoleByDefNodeId, j, contentareaentry, contentfieldentryentities, areaCollBO.getAttachCollection());
					} else if (AreaEnum.CUSTOM.getValue().equals(arearegId)) {
						// 设置自定义区域表单分录
						setCustomFieldArea(areColls, assessnodeId, nodeTypeId, j, contentareaentry, contentfieldentryentities, areaCollBO.getCustomCollection());
					}
				}
			}
		}
	}

	/**
	 * 设置区域字段分录
	 * @param areColls 区域集合
	 * @param contentAreaentryEntities 主字段分录集合
	 * @param j 当前下标
	 * @param key 节点信息
	 * @param newContentAreaEntryId 下一个要赋值的对象id
	 * @return 区域字段分录对象
	 */
	private static DynamicObject setAreaEntry(DynamicObjectCollection areColls, DynamicObjectCollection contentAreaentryEntities, int j, String key, long newContentAreaEntryId) {
		// Creates the area row and fills its display and update settings from PerformanceAreaMap
		// under the given key; the caller then sets pflowdefnode and the fields.
		DynamicObject contentareaentry = contentAreaentryEntities.addNew();
		// 区域类型
		contentareaentry.set("areapage", areColls.get(j)
				.getLong("areareg_id"));
		// 展示
		contentareaentry.set("displaysettings", PerformanceAreaMap
				.getAreaDisplayMapValue(key));
		// Each setting is stored twice: once as the map value and once as the separate item
		// returned by getAreaDisplay or getAreaUpdate.
		contentareaentry.set("areadisplayitem", PerformanceAreaMap.getAreaDisplay(key));
		// 修改
		contentareaentry.set("updatesettings", PerformanceAreaMap.getAreaUpdateMapValue(key));
		contentareaentry.set("areamodifyitem", PerformanceAreaMap.getAreaUpdate(key));
		// ID
		contentareaentry.set("entryboidfield", newContentAreaEntryId);
		contentareaentry.set("id", newContentAreaEntryId);
		// seq is the 1-based position in areColls, so the third configured area gets 3; the sum
		// area uses SUM_SEQ to sort after these.
		contentareaentry.set("seq", j + 1);
		return contentareaentry;
	}

	/**
	 * 附件区域设置分录内容
	 * @param areColls 各类型区域集合
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点类型id
	 * @param defRoleByDefNodeId 流程定义角色设置集合
	 * @param j 区域集合的位置指针
	 * @param contentareaentry 区域字段分录对象
	 * @param contentfieldentryentities 区域字段分录中的内部字段分录集合
	 * @param dynamicObjectCollection 归属附件区域模版
	 */
	private static void setAttachFieldArea(DynamicObjectCollection areColls, Long assessnodeId, Long nodeTypeId, DynamicObject[] defRoleByDefNodeId, int j, DynamicObject contentareaentry, DynamicObjectCollection contentfieldentryentities, DynamicObject[] dynamicObjectCollection) {
		// 获取附件区域模版
		long areaConf = areColls.get(j).getLong("areaconf");
		// Finds the attachment template by the row's areaconf; if none was loaded, the area row
		// keeps no instance name, instance id or fields.
		DynamicObject attachConf = Arrays.stream(dynamicObjectCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
		if (attachConf == null) {
			return;
		}
		// 分录的取值设置
		contentareaentry.set("areapageinsname", attachConf.getString("areacustname"));
		// The area row takes the template's custom name and id.
		contentareaentry.set("areapageinsid", attachConf.getLong("id"));

		// 获取原来的字段分录结合
		DynamicObjectCollection attachconfColls = attachConf
				.getDynamicObjectCollection("entryentity");

		// One field id per template row, indexed by template position k.
		long[] newContentFieldEntryIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry",
				attachconfColls.size());
		for (int k = 0; k < attachconfColls.size(); k++) {
			// 从附件区域字段信息中拿字段
			Long areaField = attachconfColls.get(k).getLong("areafield.id");
			// getFieldKey chooses the key format from the node type and the first role setting.
			String fieldKey = getFieldKey(assessnodeId, nodeTypeId, defRoleByDefNodeId, areaField);
			// 区分能不能展示这个字段
			if (PerformanceFieldAttachMap.getAreaDisplayMapValue(fieldKey) != null) {
				// Only fields with a display value in PerformanceFieldAttachMap become sub-rows;
				// the rest of the template is left out.
				DynamicObject contentfieldentry = contentfieldentryentities.addNew();
				// 字段主键
				contentfieldentry.set("areafield", areaField);

				// 可展示
				contentfieldentry.set("fielddissettings", PerformanceFieldAttachMap.getAreaDisplayMapValue(fieldKey));
				// The display item is read with the same key as the display value.
				contentfieldentry.set("fielddisplayitem", PerformanceFieldAttachMap.getAreaDisplay(fieldKey));

				// 可修改
				contentfieldentry.set("fieldupsettings", PerformanceFieldAttachMap.getAreaUpdateMapValue(fieldKey));
				contentfieldentry.set("fieldmodifyitem", PerformanceFieldAttachMap.getAreaUpdate(fieldKey));

				// 必须输入
				contentfieldentry.set("requiredsettings", PerformanceFieldAttachMap.getAreaRequiredMapValue(fieldKey));
				contentfieldentry.set("fieldmustinputitem", PerformanceFieldAttachMap.getAreaRequired(fieldKey));

				// 区域字段名称
				contentfieldentry.set("areafieldname", attachconfColls.get(k).getString("fieldcustname"));
				// 字段的主键ID
				contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
				contentfieldentry.set("id", newContentFieldEntryIds[k]);
				// seq is the template position k, so skipped fields leave gaps; for example,
				// keeping rows 0 and 2 gives seq 0 and 2.
				contentfieldentry.set("seq", k);
			}
		}
	}

	/**
	 * 设置加减分型区域字段
	 * @param areColls 区域集合数组
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点类型id
	 * @param defRoleByDefNodeId 流程角色设置分录动态对象数组
	 * @param j 当前遍历的区域数组的下标
	 * @param contentareaentry 区域字段分录对象
	 * @param contentfieldentryentities 区域字段内部字段分录集合
	 * @param dynamicObjectCollection 归属加减分型区域模版
	 */
	private static void setPlusFieldArea(DynamicObjectCollection areColls, Long assessnodeId, Long nodeTypeId, DynamicObject[] defRoleByDefNodeId, int j, DynamicObject contentareaentry, DynamicObjectCollection contentfieldentryentities, DynamicObject[] dynamicObjectCollection) {
		// 获取加减分型区域模版
		long areaConf = areColls.get(j)
				.getLong("areaconf");
		// Same template lookup as for attachment areas, but against the plus/minus templates.
		DynamicObject plusminusConf = Arrays.stream(dynamicObjectCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
		if (plusminusConf == null) {
			return;
		}
		contentareaentry.set("areapageinsname", plusminusConf.getString("areacustname")); contentareaentry.set("areapageinsid", plusminusConf.getLong("id"));
		// 原来的分录集合
		DynamicObjectCollection plusminusColls = plusminusConf
				.getDynamicObjectCollection("entryentity");
		// Ids are indexed by position in the plus/minus template rows.
		long[] newContentFieldEntryIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry",
				plusminusColls.size());
		for (int k = 0; k < plusminusColls.size(); k++) {
			Long areaField = plusminusColls.get(k).getLong("areafield.id");
			String fieldKey = getFieldKey(assessnodeId, nodeTypeId, defRoleByDefNodeId, areaField);
			// Field visibility comes from PerformanceFieldPlusMap, and the display, update and
			// required settings are all read with the same key.
			if (PerformanceFieldPlusMap.getAreaDisplayMapValue(fieldKey) != null) {
				DynamicObject contentfieldentry = contentfieldentryentities.addNew();
				// 字段主键
				contentfieldentry.set("areafield", areaField);
				// 可展示
				contentfieldentry.set("fielddissettings", PerformanceFieldPlusMap.getAreaDisplayMapValue(fieldKey));
				contentfieldentry.set("fielddisplayitem", PerformanceFieldPlusMap.getAreaDisplay(fieldKey));
				// 可修改
				contentfieldentry.set("fieldupsettings", PerformanceFieldPlusMap.getAreaUpdateMapValue(fieldKey));
				contentfieldentry.set("fieldmodifyitem", PerformanceFieldPlusMap.getAreaUpdate(fieldKey));
				// 必须输入
				contentfieldentry.set("requiredsettings", PerformanceFieldPlusMap.getAreaRequiredMapValue(fieldKey));
				contentfieldentry.set("fieldmustinputitem", PerformanceFieldPlusMap.getAreaRequired(fieldKey));
				// 字段的主键ID
				contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
				contentfieldentry.set("areafieldname", plusminusColls.get(k).getString("fieldcustname"));
				contentfieldentry.set("id", newContentFieldEntryIds[k]);
				// seq follows the template position, so skipped fields leave gaps.
				contentfieldentry.set("seq", k);
			}
		}
	}

	/**
	 * 获取区域字段key
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点集合id
	 * @param defRoleByDefNodeId 流程定义角色设置集合
	 * @param areaField 区域字段
	 */
	private static String getFieldKey(Long assessnodeId, Long nodeTypeId, DynamicObject[] defRoleByDefNodeId, Long areaField) {
		String fieldKey = null;
		// Node type 0 is passed for the closing nodes and gives the "assess--field" form; for
		// example, node 5 and field 9 give "5--9".
		if (nodeTypeId == 0) {
			fieldKey = new StringBuilder().append(assessnodeId)
							.append("-").append("-").append(areaField).toString();
			return fieldKey;
		} else if (NodeTypeEnum.AUDIT_FORMULATE.getValue().equals(nodeTypeId)
				&& defRoleByDefNodeId != null && defRoleByDefNodeId.length > 0
				&& !defRoleByDefNodeId[0].getBoolean("reviewercanedit")) {
			// For an AUDIT_FORMULATE node whose first role setting has reviewercanedit false, the
			// dash between type and field is left out, so node 5, type 7 and field 9 give "5-79"
			// instead of "5-7-9" and select a separate map entry; this case needs a non-empty role
			// array.
			fieldKey = new StringBuilder().append(assessnodeId)
							.append("-").append(nodeTypeId).append(areaField).toString();
			return fieldKey;
		}
		// All other cases use the full "assess-type-field" form.
		fieldKey = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId)
				.append("-").append(areaField).toString();
		return fieldKey;
	}

	/**
	 * 设置常规区域字段
	 * @param areColls 各类型区域集合
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点类型id
	 * @param defRoleByDefNodeId 流程定义角色设置集合
	 * @param j 区域集合的位置指针
	 * @param contentareaentry 区域字段分录对象
	 * @param contentfieldentryentities 区域字段分录中的内部字段分录集合
	 * @param dynamicObjectCollection 归属常规区域模版
	 */
	private static void setNormalFieldArea(DynamicObjectCollection areColls, Long assessnodeId, Long nodeTypeId, DynamicObject[] defRoleByDefNodeId, int j, DynamicObject contentareaentry, DynamicObjectCollection contentfieldentryentities, DynamicObject[] dynamicObjectCollection) {
		// 获取常规指标区域模版
		long areaConf = areColls.get(j)
				.getLong("areaconf");
		// Same template lookup as the other kinds, but against the normal-indicator templates.
		DynamicObject normalConf = Arrays.stream(dynamicObjectCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
		if (normalConf == null) {
			return;
		}
		contentareaentry.set("areapageinsname", normalConf.getString("areacustname")); contentareaentry.set("areapageinsid", normalConf.getLong("id"));
		// 原来的分录集合
		DynamicObjectCollection normalColls = normalConf
				.getDynamicObjectCollection("entryentity");
		// Ids are indexed by position in the normal template rows.
		long[] newContentFieldEntryIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry",
				normalColls.size());
		for (int k = 0; k < normalColls.size(); k++) {
			Long areaField = normalColls.get(k).getLong("areafield.id");
			String fieldKey = getFieldKey(assessnodeId, nodeTypeId, defRoleByDefNodeId, areaField);
			// Field visibility comes from PerformanceFieldNormalMap, and the display, update and
			// required settings are read with the same key.
			if (PerformanceFieldNormalMap.getAreaDisplayMapValue(fieldKey) != null) {
				DynamicObject contentfieldentry = contentfieldentryentities.addNew();
				// 字段主键
				contentfieldentry.set("areafield", areaField);
				// 可展示
				contentfieldentry.set("fielddissettings", PerformanceFieldNormalMap.getAreaDisplayMapValue(fieldKey));
				contentfieldentry.set("fielddisplayitem", PerformanceFieldNormalMap.getAreaDisplay(fieldKey));
				// 可修改
				contentfieldentry.set("fieldupsettings", PerformanceFieldNormalMap.getAreaUpdateMapValue(fieldKey));
				contentfieldentry.set("fieldmodifyitem", PerformanceFieldNormalMap.getAreaUpdate(fieldKey));
				// 必须输入
				contentfieldentry.set("requiredsettings", PerformanceFieldNormalMap.getAreaRequiredMapValue(fieldKey));
				contentfieldentry.set("fieldmustinputitem", PerformanceFieldNormalMap.getAreaRequired(fieldKey));
				// 区域字段名称
				contentfieldentry.set("areafieldname", normalColls.get(k).getString("fieldcustname"));
				// 字段的主键ID
				contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
				contentfieldentry.set("id", newContentFieldEntryIds[k]);
				// seq follows the template position, so skipped fields leave gaps.
				contentfieldentry.set("seq", k);
			}
		}
	}

	/**
	 * 获取区域key
	 * @param areColls 各类型区域集合
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点类型id
	 * @param defRoleByDefNodeId 流程定义角色设置集合
	 * @param j 区域集合的位置指针
	 */
	private static String getAreaKey(DynamicObjectCollection areColls, Long assessnodeId, Long nodeTypeId, DynamicObject[] defRoleByDefNodeId, int j) {
		String key = null;
		// Uses the same role-based rule as getFieldKey, applied to the area registration id of
		// areColls row j; there is no zero-type branch here, because the closing nodes build their
		// area keys inline in processContentAreaEntry.
		if (NodeTypeEnum.AUDIT_FORMULATE.getValue().equals(nodeTypeId)
				&& defRoleByDefNodeId != null && defRoleByDefNodeId.length > 0
				&& !defRoleByDefNodeId[0].getBoolean("reviewercanedit")) {
			// Without the dash between type and area, node 5, type 7 and area 3 give "5-73".
			key = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId)
					.append(areColls.get(j).getLong("areareg_id")).toString();
			return key;
		}
		// The regular form, for example "5-7-3".
		key = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId).append("-")
				.append(areColls.get(j).getLong("areareg_id")).toString();
		return key;
	}

	/**
	 * 按流程节点设置员工信息和合计信息区域
	 * @param flownodeIds 节点信息
	 * @param empSumBO 员工合计信息
	 * @param i 流程节点循环指针
	 * @param contentAreaentryEntities 区域字段分录
	 * @param assessnodeId 考核流程主键
	 * @param nodeTypeId 节点类型主键
	 */
	private static void handleSumAndEmpWithAss(DynamicObjectCollection flownodeIds, EmpSumBO empSumBO, int i, DynamicObjectCollection contentAreaentryEntities, Long assessnodeId, Long nodeTypeId) {
		// Two area ids per node definition: slot 0 for employee info and slot 1 for sum.
		long[] newContentAreaEntryIds = DBServiceHelper.genLongIds("t_epa_contentareaentry", 2);
		// 员工信息
		String empKey = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId)
				.append("-").append(AreaEnum.EMPINFO.getValue()).toString();
		// The employee info key always uses the full dashed form, with no role-based variant.
		if (PerformanceAreaMap.getAreaDisplayMapValue(empKey) != null) {
			DynamicObject contentareaentry = setEmpAreaEntry(empSumBO, contentAreaentryEntities, empKey);
			contentareaentry.set("entryboidfield", newContentAreaEntryIds[0]);
			contentareaentry.set("id", newContentAreaEntryIds[0]);
			contentareaentry.set("pflowdefnode",
					flownodeIds.get(i).getPkValue());
			DynamicObjectCollection contentfieldentryentities = contentareaentry
					.getDynamicObjectCollection("contentfieldentry");
			// 拿到原来的分录集合
			DynamicObjectCollection empinfColls = empSumBO.getEmpConfDynamicObject()
					.getDynamicObjectCollection("entryentity");

			// Field ids are indexed like the employee config rows, and setEmpFieldEntry relies on
			// that index.
			long[] newContentFieldEntryIds = DBServiceHelper
					.genLongIds("t_epa_contentfieldentry", empinfColls.size());
			// 员工信息字段的设置
			setEmpFieldEntry(contentfieldentryentities, empinfColls, newContentFieldEntryIds);
		}
		// 合计信息
		String sumKey = new StringBuilder().append(assessnodeId).append("-").append(nodeTypeId)
				.append("-").append(AreaEnum.SUM.getValue()).toString();
		// The sum area is added only when PerformanceAreaMap has a display value for the
		// node-type-sum key.
		if (PerformanceAreaMap.getAreaDisplayMapValue(sumKey) != null) {
			DynamicObject contentareaentry = setSumAreaEntry(empSumBO, contentAreaentryEntities, sumKey);
			contentareaentry.set("entryboidfield", newContentAreaEntryIds[1]);
			contentareaentry.set("id", newContentAreaEntryIds[1]);
			contentareaentry.set("pflowdefnode",
					flownodeIds.get(i).getPkValue());
			DynamicObjectCollection contentfieldentryentities = contentareaentry
					.getDynamicObjectCollection("contentfieldentry");
			// 获取合计动态对象表单分录集合
			DynamicObjectCollection sumconfColls = empSumBO.getSumConfDynamicObject()
					.getDynamicObjectCollection("entryentity");
			long[] newContentFieldEntryIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry", sumconfColls.size());
			// 合计信息字段的设置
			if (nodeTypeId.equals(NodeTypeEnum.BATCH_ADJUST.getValue())) {
				// BATCH_ADJUST nodes get the fixed adjustment fields instead of the sum config
				// fields; that overload draws its own three ids.
				setSumFieldEntry(assessnodeId, contentfieldentryentities, sumconfColls, nodeTypeId);
			} else {
				// Other node types get the sum config fields that are marked isshow and have a map
				// entry.
				setSumFieldEntry(assessnodeId, contentfieldentryentities, sumconfColls, newContentFieldEntryIds, nodeTypeId);
			}
		}
	}

	/**
	 * 创建员工信息的区域的entryEntry
	 * @param empSumBO 员工合计信息对象
	 * @param contentAreaentryEntities 主字段分录集合
	 * @param empKey 员工信息的区域的key
	 */
	private static DynamicObject setEmpAreaEntry(EmpSumBO empSumBO, DynamicObjectCollection contentAreaentryEntities, String empKey) {
		// 创建员工信息区域分录
		DynamicObject contentareaentry = contentAreaentryEntities.addNew();
		// 区域类型
		contentareaentry.set("areapage", AreaEnum.EMPINFO.getValue());
		// 展示
		contentareaentry.set("displaysettings", PerformanceAreaMap.getAreaDisplayMapValue(empKey));
		// The display and update items are read with the same employee key.
		contentareaentry.set("areadisplayitem", PerformanceAreaMap.getAreaDisplay(empKey));
		// 修改
		contentareaentry.set("updatesettings", PerformanceAreaMap.getAreaUpdateMapValue(empKey));
		contentareaentry.set("areamodifyitem", PerformanceAreaMap.getAreaUpdate(empKey));
		// 区域配置信息id
		contentareaentry.set("areapageinsid", empSumBO.getEmpConfDynamicObject().getLong("id"));
		// areapageinsid comes from the employee info config, while the name comes from the
		// registered employee info area; no seq is set on this row.
		contentareaentry.set("areapageinsname",
				empSumBO.getEmpDynamicObject().getString("name"));
		return contentareaentry;
	}

	/**
	 * 创建合计信息的区域的entryEntry
	 * @param empSumBO 员工合计信息对象
	 * @param contentAreaentryEntities 主字段分录集合
	 * @param sumKey 合计信息的区域的key
	 */
	private static DynamicObject setSumAreaEntry(EmpSumBO empSumBO, DynamicObjectCollection contentAreaentryEntities, String sumKey) {
		// 创建合计信息区域分录
		DynamicObject contentareaentry = contentAreaentryEntities.addNew();
		// 区域类型
		contentareaentry.set("areapage", AreaEnum.SUM.getValue());
		// 展示
		contentareaentry.set("displaysettings", PerformanceAreaMap.getAreaDisplayMapValue(sumKey));
		contentareaentry.set("areadisplayitem", PerformanceAreaMap.getAreaDisplay(sumKey));
		// 修改
		contentareaentry.set("updatesettings", PerformanceAreaMap.getAreaUpdateMapValue(sumKey));
		contentareaentry.set("areamodifyitem", PerformanceAreaMap.getAreaUpdate(sumKey));
		// 区域配置信息id
		contentareaentry.set("areapageinsid", empSumBO.getSumConfDynamicObject().getLong("id"));
		// The name and id both come from the sum config; seq SUM_SEQ (100) places this row after
		// the configured areas, whose seq runs from 1 to the area count.
		contentareaentry.set("areapageinsname",
				empSumBO.getSumConfDynamicObject().getString("areacustname"));
		// 默认放在末尾
		contentareaentry.set("seq", SUM_SEQ);
		return contentareaentry;
	}

	/**
	 * 结果确认、完成检查节点的内容区域设置（含员工信息、合计信息）
	 * @param areColls 区域集合数组
	 * @param empSumBO 员工信息、合计信息
	 * @param assessnodeId 考核流程节点id
	 * @param areaCollBO 基础类的区域集合
	 */
	private static void processContentAreaEntry(DynamicObjectCollection areColls, EmpSumBO empSumBO, DynamicObject dataEntity,
											  Long assessnodeId, AreaCollBO areaCollBO) {
		DynamicObjectCollection contentAreaentryEntities = dataEntity
				.getDynamicObjectCollection("contentareaentry");
		String key = null;
		// One area id per configured area is drawn for this closing node, indexed by j as in the
		// per-node version.
		long[] newContentAreaEntryIds = DBServiceHelper.genLongIds("t_epa_contentareaentry",
				areColls.size());
		// 合计和员工信息
		handleSumAndEmp(assessnodeId, empSumBO, contentAreaentryEntities);
		// Keys leave the node type empty; for example, node 5 and area 3 give "5--3".
		for (int j = 0; j < areColls.size(); j++) {
			key = new StringBuilder().append(assessnodeId)
					.append("-")
					.append("-")
					.append(areColls.get(j)
							.getLong("areareg_id")).toString();
			if (PerformanceAreaMap.getAreaDisplayMapValue(key) != null) {
				// 区域字段分录、主字段分录集合
				DynamicObject contentareaentry = setAreaEntry(areColls, contentAreaentryEntities, j, key, newContentAreaEntryIds[j]);
				// pflowdefnode holds the closing node's assess node id, since there is no node
				// definition.
				contentareaentry.set("pflowdefnode", assessnodeId);
				// 内部字段分录集合
				DynamicObjectCollection contentfieldentryentities = contentareaentry
						.getDynamicObjectCollection("contentfieldentry");
				// 获取区域配置信息
				Long arearegId = areColls.get(j).getLong("areareg_id");
				// 根据不同的区域分类，判断获取区域字段
				if (AreaEnum.NORMINDCTR.getValue().equals(arearegId)) {
					// 设置常规指标表单分录
					setNormalFieldArea(areColls, assessnodeId, 0L,
							null, j, contentareaentry, contentfieldentryentities,
							areaCollBO.getNormalCollection());
				} else if (AreaEnum.PLUSMINUS.getValue().equals(arearegId)) {
					// Each helper gets node type 0 and no role settings, so its field keys take
					// the "assess--field" form.
					setPlusFieldArea(areColls, assessnodeId, 0L,
							null, j, contentareaentry, contentfieldentryentities,
							areaCollBO.getPlusCollection());
				} else if (AreaEnum.ATTACH.getValue().equals(arearegId)) {
					setAttachFieldArea(areColls, assessnodeId, 0L,
							null, j, contentareaentry, contentfieldentryentities,
							areaCollBO.getAttachCollection());
				} else if (AreaEnum.CUSTOM.getValue().equals(arearegId)) {
					// 设置自定义区域表单分录
					setCustomFieldArea(areColls, assessnodeId, 0L, j,
							contentareaentry, contentfieldentryentities,
							areaCollBO.getCustomCollection());
				}
			}
		}
	}

	/**
	 * 设置自定义区域字段
	 * @param areColls 各类型区域集合
	 * @param assessnodeId 考核流程id
	 * @param nodeTypeId 节点类型id
	 * @param j 区域集合的位置指针
	 * @param contentareaentry 区域字段分录对象
	 * @param contentfieldentryentities 区域字段分录中的内部字段分录集合
	 * @param dynamicObjectCollection 归属自定义集合模版
	 */
	private static void setCustomFieldArea(DynamicObjectCollection areColls, Long assessnodeId, Long nodeTypeId, int j, DynamicObject contentareaentry, DynamicObjectCollection contentfieldentryentities, DynamicObject[] dynamicObjectCollection) {
		// 获取自定义区域模版
		long areaConf = areColls.get(j).getLong("areaconf");
		// Same template lookup as the other kinds, but against the custom templates.
		DynamicObject customareaConf = Arrays.stream(dynamicObjectCollection).filter(obj -> obj.getLong("id") == areaConf).findFirst().orElse(null);
		if (customareaConf == null) {
			return;
		}

		// 设置页签名称
		contentareaentry.set("areapageinsname", customareaConf.getString("areacustname"));
		// The area row takes the template's custom name and id.
		contentareaentry.set("areapageinsid", customareaConf.getLong("id"));

		// 自定义区域模版的字段分录
		DynamicObjectCollection customareaconfColls = customareaConf
				.getDynamicObjectCollection("entryentity");
		// 生成字段分录主键
		long[] newContentFieldEntryIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry",
				customareaconfColls.size());
		// One pass per custom template row; field ids are indexed by the same position.
		for (int k = 0; k < customareaconfColls.size(); k++) {
			// 获取一个字段的主键
			Long areaField = customareaconfColls.get(k).getLong("areafield.id");

			String fieldKey = null;
			// Custom keys are built here rather than in getFieldKey, so there is no role-based
			// variant: type 0 gives "5--9", any other type gives "5-7-9".
			if (nodeTypeId != 0) {
				fieldKey = new StringBuilder().append(assessnodeId)
						.append("-").append(nodeTypeId).append("-").append(areaField).toString();
			} else {
				fieldKey = new StringBuilder().append(assessnodeId).append("-")
						.append("-").append(areaField).toString();
			}
			// Only fields with a display value in PerformanceFieldCustomMap become sub-rows.
			if (PerformanceFieldCustomMap.getAreaDisplayMapValue(fieldKey) != null) {
				DynamicObject contentfieldentry = contentfieldentryentities.addNew();
				contentfieldentry.set("areafield", areaField);
				contentfieldentry.set("fielddissettings", PerformanceFieldCustomMap.getAreaDisplayMapValue(fieldKey));
				contentfieldentry.set("fielddisplayitem", PerformanceFieldCustomMap.getAreaDisplay(fieldKey));
				// 可修改
				contentfieldentry.set("fieldupsettings", PerformanceFieldCustomMap.getAreaUpdateMapValue(fieldKey));
				contentfieldentry.set("fieldmodifyitem", PerformanceFieldCustomMap.getAreaUpdate(fieldKey));
				// 必须输入
				contentfieldentry.set("requiredsettings", PerformanceFieldCustomMap.getAreaRequiredMapValue(fieldKey));
				contentfieldentry.set("fieldmustinputitem", PerformanceFieldCustomMap.getAreaRequired(fieldKey));
				contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
				contentfieldentry.set("areafieldname", customareaconfColls.get(k).getString("fieldcustname"));
				contentfieldentry.set("id", newContentFieldEntryIds[k]);
				// seq follows the template position, so skipped fields leave gaps.
				contentfieldentry.set("seq", k);
			}
		}
	}

	/**
	 * 结果确认、完成检查节点的员工信息和合计信息区域
	 * @param assessnodeId 考核流程id
	 * @param empSumBO 员工信息、合计信息
	 * @param contentAreaentryEntities 主字段分录集合
	 */
	private static void handleSumAndEmp(Long assessnodeId, EmpSumBO empSumBO, DynamicObjectCollection contentAreaentryEntities) {
		// As in the per-node version, slot 0 is for employee info and slot 1 for sum.
		long[] newContentAreaEntryIds = DBServiceHelper.genLongIds("t_epa_contentareaentry", 2);
		// 员工信息
		String empKey = new StringBuilder().append(assessnodeId).append("-").append("-")
				.append(AreaEnum.EMPINFO.getValue()).toString();
		// The key leaves the node type empty, for example "5--" followed by the employee info area
		// id.
		if (PerformanceAreaMap.getAreaDisplayMapValue(empKey) != null) {
			DynamicObject contentareaentry = setEmpAreaEntry(empSumBO, contentAreaentryEntities, empKey);
			contentareaentry.set("pflowdefnode", assessnodeId);
			contentareaentry.set("entryboidfield", newContentAreaEntryIds[0]);
			contentareaentry.set("id", newContentAreaEntryIds[0]);
			DynamicObjectCollection contentfieldentryentities = contentareaentry
					.getDynamicObjectCollection("contentfieldentry");
			// 拿到原来的分录集合
			DynamicObjectCollection empinfColls = empSumBO.getEmpConfDynamicObject()
					.getDynamicObjectCollection("entryentity");

			long[] newContentFieldEntryIds = DBServiceHelper
					.genLongIds("t_epa_contentfieldentry", empinfColls.size());
			// 员工信息字段的设置
			setEmpFieldEntry(contentfieldentryentities, empinfColls, newContentFieldEntryIds);
		}
		// 合计信息
		String sumKey = new StringBuilder().append(assessnodeId).append("-").append("-")
				.append(AreaEnum.SUM.getValue()).toString();
		// The sum area for a closing node is added under the "assess--sum" key.
		if (PerformanceAreaMap.getAreaDisplayMapValue(sumKey) != null) {
			DynamicObject contentareaentry = setSumAreaEntry(empSumBO, contentAreaentryEntities, sumKey);
			contentareaentry.set("entryboidfield", newContentAreaEntryIds[1]);
			contentareaentry.set("id", newContentAreaEntryIds[1]);
			contentareaentry.set("pflowdefnode", assessnodeId);
			DynamicObjectCollection contentfieldentryentities = contentareaentry
					.getDynamicObjectCollection("contentfieldentry");
			// 获取合计动态对象表单分录集合
			DynamicObjectCollection sumconfColls = empSumBO.getSumConfDynamicObject()
					.getDynamicObjectCollection("entryentity");

			// Node type 0 is passed, but setSumFieldEntry detects the closing nodes by id and
			// builds the "assess--field" key anyway.
			long[] newContentFieldEntryIds = DBServiceHelper
					.genLongIds("t_epa_contentfieldentry", sumconfColls.size());
			// 合计信息字段的设置
			setSumFieldEntry(assessnodeId, contentfieldentryentities, sumconfColls, newContentFieldEntryIds, 0L);
		}
	}

	/**
	 * 员工信息字段的设置
	 * @param contentfieldentryentities 字段分录中的内部子分录集合
	 * @param empEntryEntities 员工信息中的原来的分录集合
	 * @param newContentFieldEntryIds 新的子分录的主键集合
	 */
	private static void setEmpFieldEntry(DynamicObjectCollection contentfieldentryentities, DynamicObjectCollection empEntryEntities, long[] newContentFieldEntryIds) {
		// Rows without isshow are skipped before any map lookup.
		for (int k = 0; k < empEntryEntities.size(); k++) {
			if (empEntryEntities.get(k).getBoolean("isshow")) {
				// 获取主键
				Long areaField = empEntryEntities.get(k).getLong("areafield.id");
				// PerformanceFieldEmpMap is keyed by the field id alone, so employee fields get
				// the same settings on every node.
				if (PerformanceFieldEmpMap.getAreaDisplayMapValue(String.valueOf(areaField)) != null) {
					DynamicObject contentfieldentry = contentfieldentryentities.addNew();
					contentfieldentry.set("areafield", areaField);
					contentfieldentry.set("fielddissettings", PerformanceFieldEmpMap
							.getAreaDisplayMapValue(String.valueOf(areaField)));
					contentfieldentry.set("fielddisplayitem", PerformanceFieldEmpMap
							.getAreaDisplay(String.valueOf(areaField)));

					contentfieldentry.set("fieldupsettings", PerformanceFieldEmpMap
							.getAreaUpdateMapValue(String.valueOf(areaField)));
					contentfieldentry.set("fieldmodifyitem", PerformanceFieldEmpMap
							.getAreaUpdate(String.valueOf(areaField)));
					// 必须输入
					contentfieldentry.set("requiredsettings", PerformanceFieldEmpMap
							.getAreaRequiredMapValue(String.valueOf(areaField)));
					contentfieldentry.set("fieldmustinputitem", PerformanceFieldEmpMap.getAreaRequired(String.valueOf(areaField)));
					contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
					// The name is read from the referenced field's name, whereas the other area
					// kinds use fieldcustname.
					contentfieldentry.set("areafieldname", empEntryEntities.get(k).getString("areafield.name"));
					contentfieldentry.set("id", newContentFieldEntryIds[k]);
					// seq is the config position k, so hidden or unmapped rows leave gaps.
					contentfieldentry.set("seq", k);
				}
			}
		}
	}

	/**
	 * 合计信息字段的设置
	 * @param assessnodeId 考核流程id
	 * @param contentfieldentryentities 字段分录中的内部子分录集合
	 * @param sumConfDynamicObjectCollection 合计信息表单分录集合
	 * @param newContentFieldEntryIds 新的子分录的主键集合
	 * @param nodeTypeId 节点类型id
	 */
	private static void setSumFieldEntry(Long assessnodeId, DynamicObjectCollection contentfieldentryentities,
								  DynamicObjectCollection sumConfDynamicObjectCollection, long[] newContentFieldEntryIds, Long nodeTypeId) {
		// Walks the sum config rows; ids and seq both use the row position k.
		for (int k = 0; k < sumConfDynamicObjectCollection.size(); k++) {
			// 获取主键
			Long areaField = sumConfDynamicObjectCollection.get(k).getLong("areafield.id");
			// 首先必须是要展示
			if (sumConfDynamicObjectCollection.get(k).getBoolean("isshow")) {
				String fieldKey = null;
				// Workflow nodes use "assess-type-field"; the two closing nodes, recognised by
				// assess node id, use "assess--field" whatever nodeTypeId was passed.
				if (!assessnodeId.equals(PassessNodeEnum.RESULT_CONFIRMATION.getValue()) && !assessnodeId.equals(PassessNodeEnum.COMPLETE_CHECK.getValue())) {
					fieldKey = new StringBuilder().append(assessnodeId)
									.append("-").append(nodeTypeId).append("-").append(areaField).toString();
				} else {
					fieldKey = new StringBuilder().append(assessnodeId)
									.append("-").append("-").append(areaField).toString();
				}
				// Read once and reused as the stored display value.
				String displayMapValue = PerformanceFieldSumMap.getAreaDisplayMapValue(fieldKey);
				if(displayMapValue != null){
					DynamicObject contentfieldentry = contentfieldentryentities.addNew();
					contentfieldentry.set("areafield", areaField);
					contentfieldentry.set("fielddissettings", displayMapValue);
					contentfieldentry.set("fielddisplayitem", PerformanceFieldSumMap.getAreaDisplay(fieldKey));
					// 可修改
					contentfieldentry.set("fieldupsettings", PerformanceFieldSumMap.getAreaUpdateMapValue(fieldKey));
					contentfieldentry.set("fieldmodifyitem", PerformanceFieldSumMap.getAreaUpdate(fieldKey));
					// 必须输入
					contentfieldentry.set("requiredsettings", PerformanceFieldSumMap.getAreaRequiredMapValue(fieldKey));
					contentfieldentry.set("fieldmustinputitem", PerformanceFieldSumMap.getAreaRequired(fieldKey));
					contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
					contentfieldentry.set("areafieldname", sumConfDynamicObjectCollection.get(k).getString("fieldcustname"));
					contentfieldentry.set("id", newContentFieldEntryIds[k]);
					// seq is the config position, so skipped rows leave gaps.
					contentfieldentry.set("seq", k);
				}
			}
		}
	}

	/**
	 * 批量调整节点的合计字段（调整分、调整说明、总等级）
	 */
	private static void setSumFieldEntry(Long assessnodeId, DynamicObjectCollection contentfieldentryentities, DynamicObjectCollection sumconfColls, Long nodeTypeId) {
		// Acts only when the node is PERFORMANCE_EVALUATION and of type BATCH_ADJUST; the caller
		// checks only the type, so a batch-adjust node of any other assess node gets a sum area
		// with no fields.
		if (assessnodeId.equals(PassessNodeEnum.PERFORMANCE_EVALUATION.getValue()) && nodeTypeId.equals(NodeTypeEnum.BATCH_ADJUST.getValue())) {
			// Three ids for up to three fixed fields, at slots 0, 1 and 2.
			long[] longIds = DBServiceHelper.genLongIds("t_epa_contentfieldentry", 3);
			String fieldKey = new StringBuilder().append(assessnodeId)
					.append("-").append(nodeTypeId).append("-").append(AllFieldEnum.SUM_ADJUSTSCORE.getValue()).toString();
			// The adjustment score and description fields are added without a prior map check, and
			// their names come from localized resource strings.
			setAdjustSumContentFieldEntry(contentfieldentryentities, AllFieldEnum.SUM_ADJUSTSCORE.getValue(), fieldKey, longIds, 0, ResManager.loadKDString("调整分", "PermissionSettingsUtils_0", "opmc-epa-formplugin", new Object[0]));
			fieldKey = new StringBuilder().append(assessnodeId)
					.append("-").append(nodeTypeId).append("-").append(AllFieldEnum.SUM_ADJUSTSDESC.getValue()).toString();
			setAdjustSumContentFieldEntry(contentfieldentryentities, AllFieldEnum.SUM_ADJUSTSDESC.getValue(), fieldKey, longIds, 1, ResManager.loadKDString("调整说明", "PermissionSettingsUtils_1", "opmc-epa-formplugin", new Object[0]));
			// The rank field is added only if the sum config has the SUM_OLE field marked isshow.
			long count = sumconfColls.stream()
					.filter(dynamicObject -> AllFieldEnum.SUM_OLE.getValue().equals(dynamicObject.getLong("areafield.id")))
					.filter(dynamicObject -> dynamicObject.getBoolean("isshow"))
					.count();
			// When the count is zero, slot 2 of the id batch is not written.
			if (count > 0) {
				fieldKey = new StringBuilder().append(assessnodeId)
						.append("-").append(nodeTypeId).append("-").append(AllFieldEnum.SUM_ADJUSTRANK.getValue()).toString();
				setAdjustSumContentFieldEntry(contentfieldentryentities, AllFieldEnum.SUM_ADJUSTRANK.getValue(), fieldKey, longIds, 2, ResManager.loadKDString("总等级", "PermissionSettingsUtils_2", "opmc-epa-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 调整分、调整说明、总等级字段设置
	 * @param contentfieldentryentities 表单字段分录对象
	 * @param areaField 调整分、调整说明、总等级
	 * @param fieldKey map里的key
	 * @param newContentFieldEntryIds 号段id数组
	 * @param k 号段id数组的位置
	 * @param customName 调整分、调整说明、总等级
	 */
	private static void setAdjustSumContentFieldEntry(DynamicObjectCollection contentfieldentryentities, Long areaField, String fieldKey, long[] newContentFieldEntryIds, int k, String customName) {
		// Unlike the other field setters, the row is created even when displayMapValue is null.
		String displayMapValue = PerformanceFieldSumMap.getAreaDisplayMapValue(fieldKey);
		DynamicObject contentfieldentry = contentfieldentryentities.addNew();
		contentfieldentry.set("areafield", areaField);
		contentfieldentry.set("fielddissettings", displayMapValue);
		contentfieldentry.set("fielddisplayitem", PerformanceFieldSumMap.getAreaDisplay(fieldKey));
		// 可修改
		contentfieldentry.set("fieldupsettings", PerformanceFieldSumMap.getAreaUpdateMapValue(fieldKey));
		contentfieldentry.set("fieldmodifyitem", PerformanceFieldSumMap.getAreaUpdate(fieldKey));
		// 必须输入
		contentfieldentry.set("requiredsettings", PerformanceFieldSumMap.getAreaRequiredMapValue(fieldKey));
		contentfieldentry.set("fieldmustinputitem", PerformanceFieldSumMap.getAreaRequired(fieldKey));
		contentfieldentry.set("entryboidsubfield", newContentFieldEntryIds[k]);
		contentfieldentry.set("areafieldname", customName);
		contentfieldentry.set("id", newContentFieldEntryIds[k]);
		// seq is the slot index k, the same index used for the id.
		contentfieldentry.set("seq", k);
	}

}
