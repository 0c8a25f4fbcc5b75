/*
 * Turns an execute scheme into a dynamic-permission configuration whose nodes already carry preset
 * content areas and score scopes. The entry point copies the scheme, assess form and workflow into
 * a new configuration and then hands it to completeNodeSettings. completeNodeSettings reloads the
 * workflow and maps each flow-definition node of the shown flows to its activity node. It also
 * adds two activity nodes that map to themselves, then fills any node still lacking areas or
 * scopes. Content areas come from presetContentAreas, which reads the assess form, its
 * employee-info and summary configurations and its area entries. Scopes come from
 * presetScopeAreas, which matches score contents to show areas.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

/**
 * 执行计划的预置动态权限
 * <p>
 * 权限按节点设置：目标制定（1）与绩效评估（4）各流程的流程节点（流程节点id），结果确认（8），完成考核
 * （1500000000000000000）。每个节点有内容区域（ContentAreaUtils）与评估范围（评分内容及其展示范围）。
 * </p>
 */
public final class PresetPermissionUtils {

    private PresetPermissionUtils() {
    }

    /**
     * 按执行计划生成预置的动态权限配置：执行计划、评估表单、绩效流程，编码与名称取自执行计划，各节点为预置权限。
     * 执行计划没有绩效流程时无法预置，返回null。
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        // A null scheme yields null rather than an empty configuration.
        if (executeScheme == null) {
            return null;
        }
        // References are resolved before the getDynamicObject reads below, which depend on them.
        DynamicObjectRefUtils.resolve(executeScheme, "assessform", "epa_assessform");
        DynamicObjectRefUtils.resolve(executeScheme, "perfworkflow", "epa_perfworkflow");
        DynamicObject perfWorkflow = executeScheme.getDynamicObject("perfworkflow");
        // Callers treat null as "cannot preset"; the upgrade service turns it into a failure
        // message for the scheme.
        if (perfWorkflow == null) {
            return null;
        }
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setExcuteScheme(executeScheme);
        configVO.setAssessForm(executeScheme.getDynamicObject("assessform"));
        configVO.setPerfWorkflow(perfWorkflow);
        configVO.setPermissionNumber(executeScheme.getString("number"));
        configVO.setPermissionName(executeScheme.getString("name"));
        // Runs last because it reads the workflow and assess form set just above.
        completeNodeSettings(configVO);
        return configVO;
    }

    /**
     * 补全配置的节点：记下绩效流程中显示的目标制定、绩效评估各流程（flowvid，没有时flowid）的流程节点及其考核节点，
     * 结果确认（页面在活动没有流程节点时显示它的设置）与完成考核；没有内容区域的节点取预置内容区域，没有评估范围的节点取预置评估范围（为空时不放）。
     */
    public static void completeNodeSettings(DynamicPermissionConfigVO configVO) {
        // The workflow is loaded again by id, so its entry collections come from storage rather
        // than from the object held in the configuration; if it is not found, the configuration is
        // left unchanged.
        DynamicObject perfWorkflow = new HRBaseServiceHelper("epa_perfworkflow")
                .loadSingle(DynamicObjectRefUtils.toId(configVO.getPerfWorkflow()));
        if (perfWorkflow == null) {
            return;
        }
        // Ids of activity nodes flagged isshow; flows of hidden nodes are skipped below.
        Set<Long> shown = new HashSet<>(16);
        for (DynamicObject node : perfWorkflow.getDynamicObjectCollection("entryentity")) {
            if (node.getBoolean("isshow")) {
                shown.add(DynamicObjectRefUtils.toId(node.get("node")));
            }
        }
        Map<Long, Long> nodeTypes = new LinkedHashMap<>(16);
        for (DynamicObject flowEntry : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            long activityNodeId = flowEntry.getLong("passnode");
            // Because && binds tighter than ||, an entry is skipped when its node is hidden, or
            // when it is neither target formulation nor evaluation; for example, a shown
            // evaluation entry is processed and a shown result-confirmation entry is not.
            if (!shown.contains(activityNodeId) || activityNodeId != ContentAreaUtils.TARGET_FORMULATE
                    && activityNodeId != ContentAreaUtils.EVALUATE) {
                continue;
            }
            // A nonzero flowvid wins; only when it is 0 is flowid used.
            long workflowId = flowEntry.getLong("flowvid") != 0L ? flowEntry.getLong("flowvid") : flowEntry.getLong("flowid");
            Set<Long> nodeIds = new LinkedHashSet<>(16);
            // Each flow-definition node is mapped to the activity node of its flow. If the same
            // node id appears in two flows, the later put wins in both maps.
            for (DynamicObject nodeDef : FlowDefProcDomainService.getInstance().getAllNodeDefByWorkflowId(workflowId)) {
                long nodeId = nodeDef.getLong("id");
                nodeIds.add(nodeId);
                nodeTypes.put(nodeId, DynamicObjectRefUtils.toId(nodeDef.get("nodetype")));
                configVO.getFlowNodeWithAssnodeMap().put(nodeId, activityNodeId);
            }
            configVO.getWorkflowIdDefNodeIdsMap().put(workflowId, nodeIds);
        }
        // The two nodes map to themselves; this self-mapping is how the loop below and
        // processResultAndCompleteContentAreaExcludeSummary recognise nodes that have no
        // flow-definition node.
        long resultConfirm = PassessNodeEnum.RESULT_CONFIRMATION.getValue();
        configVO.getFlowNodeWithAssnodeMap().put(resultConfirm, resultConfirm);
        long completeCheck = PassessNodeEnum.COMPLETE_CHECK.getValue();
        configVO.getFlowNodeWithAssnodeMap().put(completeCheck, completeCheck);
        long assessFormId = DynamicObjectRefUtils.toId(configVO.getAssessForm());
        // This walks every mapping, including any present before this call, and only fills nodes
        // missing from the areas or scopes maps, so existing settings are kept.
        for (Map.Entry<Long, Long> node : configVO.getFlowNodeWithAssnodeMap().entrySet()) {
            long nodeId = node.getKey();
            long activityNodeId = node.getValue();
            // A self-mapped node gets 0; a flow node mapped to evaluation keeps its own id as the
            // flow-definition id.
            long flowDefNodeId = nodeId == activityNodeId ? 0L : nodeId;
            if (!configVO.getContentAreaEntriesMap().containsKey(nodeId)) {
                // The nodeType argument is evaluated before getOrDefault runs. Node types found in
                // this call take precedence; other nodes fall back to a lookup, which gives 0 for
                // self-mapped nodes.
                configVO.getContentAreaEntriesMap().put(nodeId, presetContentAreas(assessFormId, activityNodeId,
                        flowDefNodeId, nodeTypes.getOrDefault(nodeId, nodeType(flowDefNodeId))));
            }
            if (!configVO.getScopeAreaEntriesMap().containsKey(nodeId)) {
                List<ScopeAreaEntry> scopes = presetScopeAreas(activityNodeId);
                // An empty list is not stored, so the node stays absent and the next call tries
                // again.
                if (!scopes.isEmpty()) {
                    configVO.getScopeAreaEntriesMap().put(nodeId, scopes);
                }
            }
        }
    }

    /**
     * 评估表单在节点上的内容区域（不含汇总信息区，序号2留给它）；表单不存在时为空。
     * 节点是流程节点时按配置中它的考核节点与节点类型预置，否则节点本身就是考核节点。
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO configVO, long assessFormId, Long activityNodeId) {
        // An id without a mapping is taken as its own assess node. If the id is null, unboxing it
        // in the comparison below throws NullPointerException.
        Long mapped = configVO.getFlowNodeWithAssnodeMap().get(activityNodeId);
        long assessNodeId = mapped == null ? activityNodeId : mapped;
        // flowDefNodeId is nonzero only when the mapping points to a different node, i.e. the id
        // is a flow-definition node.
        long flowDefNodeId = assessNodeId == activityNodeId ? 0L : activityNodeId;
        List<ContentAreaEntry> areas = presetContentAreas(assessFormId, assessNodeId, flowDefNodeId, nodeType(flowDefNodeId));
        // The summary area is recognised by its area page id equalling SUMMARY_AREA.
        areas.removeIf(area -> area.getAreapageId() == ContentAreaUtils.SUMMARY_AREA);
        return areas;
    }

    /**
     * 评估表单在节点上的预置内容区域：基本情况区（序号1）、汇总信息区（目标制定没有，序号2）、表单区域分录中的区域；
     * 没有表单时为空
     */
    private static List<ContentAreaEntry> presetContentAreas(long assessFormId, long activityNodeId, long flowDefNodeId,
                                                             long nodeTypeId) {
        List<ContentAreaEntry> areas = new ArrayList<>(10);
        AssessFormDomainService formService = AssessFormDomainService.getInstance();
        // An assess form id of 0 skips the query and leads straight to the empty result.
        DynamicObject form = assessFormId == 0L ? null : formService.queryScoreSystemByAssessForm(assessFormId);
        if (form == null) {
            return areas;
        }
        DynamicObject empSum = formService.queryAssessForm(assessFormId);
        DynamicObject empInfoConf = new HRBaseServiceHelper("epa_empinfoconf").loadSingle(DynamicObjectRefUtils.toId(empSum.get("empinfoconf")));
        if (empInfoConf != null) {
            // areas.size() + 1 gives 1-based positions, so employee info is 1 when its
            // configuration exists.
            areas.add(ContentAreaUtils.empInfoArea(empInfoConf, areaRegName(AreaEnum.EMPINFO), activityNodeId, areas.size() + 1));
        }
        DynamicObject sumConf = new HRBaseServiceHelper("epa_sumconf").loadSingle(DynamicObjectRefUtils.toId(empSum.get("sumconf")));
        // When there is no employee-info configuration, the summary area takes position 1 instead.
        if (sumConf != null && activityNodeId != ContentAreaUtils.TARGET_FORMULATE) {
            String name = sumConf.getString("areacustname");
            // A non-empty areacustname overrides the registered area name.
            areas.add(ContentAreaUtils.summaryArea(sumConf, name == null || name.isEmpty() ? areaRegName(AreaEnum.SUM) : name,
                    activityNodeId, nodeTypeId, areas.size() + 1));
        }
        DynamicObjectCollection areaColls = form.getDynamicObjectCollection("areaconfentry");
        // The remaining areas are appended in place from the form's area entries, using the
        // templates PresetUtils groups by area type.
        ContentAreaUtils.processOthersArea(areas, areaColls, activityNodeId, PresetUtils.getAreaCollBo(areaColls),
                flowDefNodeId, nodeTypeId);
        return areas;
    }

    /**
     * 节点上的预置评估范围：目标制定没有；其余每个评分内容（epa_scorecontent，按id）取第一个适用的展示范围
     * （epa_scoreshowarea 中评分内容相同、考核节点为绩效评估4时4、其余为0的）
     */
    private static List<ScopeAreaEntry> presetScopeAreas(long activityNodeId) {
        List<ScopeAreaEntry> scopes = new ArrayList<>(10);
        if (activityNodeId == ContentAreaUtils.TARGET_FORMULATE) {
            return scopes;
        }
        // Only evaluation looks up show areas bound to the evaluation node; any other node looks
        // up those bound to node 0.
        long showNode = activityNodeId == ContentAreaUtils.EVALUATE ? ContentAreaUtils.EVALUATE : 0L;
        // All show areas and score contents are loaded without a filter.
        DynamicObject[] showAreas = new HRBaseServiceHelper("epa_scoreshowarea").query(new QFilter[0]);
        DynamicObject[] contents = DynamicObjectRefUtils.sort(new HRBaseServiceHelper("epa_scorecontent").query(new QFilter[0]), "id");
        for (DynamicObject content : contents) {
            // Show areas are in id order, so the lowest-id match is chosen and break stops the
            // search for this content.
            for (DynamicObject showArea : DynamicObjectRefUtils.sort(showAreas, "id")) {
                if (DynamicObjectRefUtils.toId(showArea.get("scorecontent")) == content.getLong("id")
                        && DynamicObjectRefUtils.toId(showArea.get("assessnode")) == showNode) {
                    ScopeAreaEntry scope = new ScopeAreaEntry();
                    scope.setScoreContentId(content.getLong("id"));
                    scope.setScoreShowAreaId(showArea.getLong("id"));
                    // Seq is 0-based and counts only contents that matched. For example, with
                    // three contents where the middle one has no match, seqs are 0 and 1.
                    scope.setSeq(scopes.size());
                    scopes.add(scope);
                    break;
                }
            }
        }
        return scopes;
    }

    /**
     * Returns 0 for flow-definition id 0, for a node that is not found, or for a node whose
     * nodetype resolves to 0.
     */
    private static long nodeType(long flowDefNodeId) {
        DynamicObject nodeDef = flowDefNodeId == 0L ? null : new HRBaseServiceHelper("pbs_flowdefnode").loadSingle(flowDefNodeId);
        return nodeDef == null ? 0L : DynamicObjectRefUtils.toId(nodeDef.get("nodetype"));
    }

    /**
     * Returns null when the registration is missing; the summary-area caller then passes null
     * unless areacustname is set.
     */
    private static String areaRegName(AreaEnum areaEnum) {
        DynamicObject areaReg = AreaRegEntityService.getInstance().queryOne(areaEnum.getValue());
        return areaReg == null ? null : areaReg.getString("name");
    }
}
