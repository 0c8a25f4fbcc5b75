/*
 * Keeps a dynamic permission configuration in step with edits to workflow and activity nodes. The
 * configuration is stored as JSON in the distributed "commonRegion" cache, under the key held in
 * the form's page cache as dynamic_permission_cache_key. The cache-reading entry points parse it
 * into a DynamicPermissionConfigVO and change its scope-area map, content-area map,
 * flow-to-node-id map and flow-node-to-assessment-node map; those that change it write the whole
 * object back with a one-day expiry. sourceNodeIdHandle sets the source ids that
 * dynamicPermssionConfigCacheHandle later reads to decide which node's permissions to copy. The
 * summary-area helpers add, remove and renumber content-area entries, and their sequence numbers
 * are kept apart from list positions.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no state of its own apart from the service singletons below; each method works on data
 * passed in or held in the view's page cache and the shared cache region.
 */
public class DynamicPermssionConfigCacheUtils {

    private DynamicPermssionConfigCacheUtils() {
    }

    /**
     * Service singletons are fetched once at class load and shared by every call.
     */
    private static final FlowDefNodeEntityService FLOW_DEFNODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();

    private static final FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();

    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService
        .getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    /**
     * Rewrites each node's source node id in place from the cached config; the config itself is
     * not modified or written back, because the nodes carry the result. Example: a node with id 42
     * and source 7 that is not a copy ends with source 42 when 42 has a content-area entry, and
     * keeps 7 when it does not. Nothing changes when the list, the cache key or the cached JSON is
     * empty.
     */
    public static void sourceNodeIdHandle(List<FlowDefProcItemBo> flowDefProcItems, IFormView perfWorkflowView) {
        if (CollectionUtils.isNotEmpty(flowDefProcItems)) {
            // 先从pageCache里面获取dynamic_permission_cache_key
            String dynamicPermissionCacheKey =
                perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                // The region holds the config as a JSON string, which is parsed afresh on each
                // call, so in-memory changes reach the cache only through an explicit put.
                String dynamicPermissionConfigVOJsonString = (String)commonRegionCache.get(dynamicPermissionCacheKey);
                if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                    DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                    // 遍历流程定义节点，确定每一个节点的源节点id
                    for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
                        List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
                        for (FlowNodeItemBo node : nodes) {
                            long newSourceNodeId = node.getId();
                            // 复制的节点，或自身id在权限配置中不存在的节点，沿用原源节点id
                            // 否则源节点id取节点自身的id
                            if (HRStringUtils.equals("copy", node.getNodeOp()) || !dynamicPermissionConfigVO
                                .getContentAreaEntriesMap().containsKey(newSourceNodeId)) {
                                newSourceNodeId = node.getSourceNodeId();
                            }
                            node.setSourceNodeId(newSourceNodeId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the flow definition and its node items for the single process id procId through
     * initFlowNode, which fills both lists passed in, then hands the items to the list-based
     * overload.
     */
    public static void dynamicPermssionConfigCacheHandle(long flowId, long procId, IFormView perfWorkflowView) {
        // 先查询出流程节点数据
        List<FlowDefProcItemBo> flowDefProcItems = new ArrayList<>(10);
        List<FlowDefProcBo> flowDefProcs = new ArrayList<>(10);
        FLOW_DEF_PROC_APPLICATION_SERVICE.initFlowNode(flowDefProcs, flowDefProcItems, Collections.singletonList(procId));
        dynamicPermssionConfigCacheHandle(flowId, flowDefProcItems, perfWorkflowView);
    }

    /**
     * Reads the cached config, derives the source-node lookups and the set of current node ids,
     * and copies or clears permissions for each node. It then updates the flow mappings and writes
     * the config back. Last, it calls DynPermissionConfigService with the form's assessFormId and
     * no specific node. If the key or the JSON is empty, neither the cache nor the service is
     * touched.
     */
    public static void dynamicPermssionConfigCacheHandle(long flowId, List<FlowDefProcItemBo> flowDefProcItems, IFormView perfWorkflowView) {
        // 先从pageCache里面获取dynamic_permission_cache_key
        String dynamicPermissionCacheKey =
            perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
            String dynamicPermissionConfigVOJsonString = (String)commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);

                // These three collections start empty and are filled by
                // buildSourceNodeNodeTypeMapAndNewNodeIdSet; dynamicPermssionHandle then reads
                // them, so the two calls must run in this order.
                Map<Long, DynamicObject> sourceNodeIdMap = new HashMap<>(16);
                Map<Long, List<DynamicObject>> sourceNodeIdRolesMap = new HashMap<>(16);
                Set<Long> newNodeIdSet = new HashSet<>(16);
                buildSourceNodeNodeTypeMapAndNewNodeIdSet(flowDefProcItems, dynamicPermissionConfigVO,
                    sourceNodeIdMap, sourceNodeIdRolesMap, newNodeIdSet);

                // 关联配置更新权限
                dynamicPermssionHandle(flowDefProcItems, dynamicPermissionConfigVO, sourceNodeIdMap, sourceNodeIdRolesMap, newNodeIdSet, flowId, perfWorkflowView);

                // Must follow dynamicPermssionHandle because the changes live only in the parsed
                // object until this put; the entry expires one day later.
                commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO),
                    1, TimeUnit.DAYS);

                // Runs after the put, so the service is given the cache key only once the updated
                // JSON is stored; the node argument is null here, whereas
                // activityNodeChangeHandler passes a node id.
                new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey,
                    perfWorkflowView.getPageCache().get("assessFormId"), null);
            }
        }
    }

    /**
     * Fills the three output collections. newNodeIdSet gets every node id of every flow item. Only
     * non-zero source ids that have a content-area entry are collected; their flow definition
     * nodes are then indexed by id, and their definition roles are grouped by defnode id. On an
     * empty item list it returns at once and leaves all outputs empty.
     */
    private static void buildSourceNodeNodeTypeMapAndNewNodeIdSet(List<FlowDefProcItemBo> flowDefProcItems,
                                                                  DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                                                  Map<Long, DynamicObject> sourceNodeIdMap,
                                                                  Map<Long, List<DynamicObject>> sourceNodeIdRolesMap,
                                                                  Set<Long> newNodeIdSet) {
        if (CollectionUtils.isEmpty(flowDefProcItems)) {
            return;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        List<Long> sourceNodeIds = new ArrayList<>(10);
        for (FlowDefProcItemBo flowDef : flowDefProcItems) {
            List<FlowNodeItemBo> nodes = flowDef.getNodes();
            for (FlowNodeItemBo node : nodes) {
                long sourceNodeId = node.getSourceNodeId();
                long nodeId = node.getId();
                // A source id of 0 means no source, and a source without content config gets
                // cleared in dynamicPermssionHandle anyway, so neither is looked up; nodes sharing
                // a source add that id more than once.
                if (sourceNodeId != 0L && contentAreaEntriesMap.containsKey(sourceNodeId)) {
                    sourceNodeIds.add(sourceNodeId);
                }
                // Added for every node regardless of source, so this set describes the complete
                // current node list that is later used for stale-id cleanup and node-to-assessment
                // mapping.
                newNodeIdSet.add(nodeId);
            }
        }

        // 获取源节点的流程节点定义
        DynamicObject[] sourceFlowDefNodes = FLOW_DEFNODE_ENTITY_SERVICE.getFlowDefNode(sourceNodeIds);
        for (DynamicObject sourceFlowDefNode : sourceFlowDefNodes) {
            sourceNodeIdMap.put(sourceFlowDefNode.getLong("id"), sourceFlowDefNode);
        }
        DynamicObject[] sourceDefRoles = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeIds(sourceNodeIds);
        for (DynamicObject sourceDefRole : sourceDefRoles) {
            // Roles with defnode 0 are skipped; the rest are grouped per source node so
            // nodePropertyCompare can read the first role of each.
            long nodeId = sourceDefRole.getLong("defnode");
            if (nodeId != 0L) {
                List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(nodeId);
                // A null result from get counts as empty, so the first role seen for a node
                // creates and registers its list.
                if (CollectionUtils.isEmpty(sourceNodeIdRoles)) {
                    sourceNodeIdRoles = new ArrayList<>(10);
                    sourceNodeIdRolesMap.put(nodeId, sourceNodeIdRoles);
                }
                sourceNodeIdRoles.add(sourceDefRole);
            }
        }
    }

    /**
     * For each node, it first checks whether the source id has content config and
     * nodePropertyCompare accepts the source node. If so, the node takes the source's scope and
     * content entries, with scope empty when the source has none; otherwise both become empty
     * lists. Then the flowentry row whose flowid equals flowId decides how the node-id mappings
     * change; with no such row, only the area maps change.
     */
    private static void dynamicPermssionHandle(List<FlowDefProcItemBo> flowDefProcItems,
                                               DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                               Map<Long, DynamicObject> sourceNodeIdMap,
                                               Map<Long, List<DynamicObject>> sourceNodeIdRolesMap,
                                               Set<Long> newNodeIdSet,
                                               long flowId,
                                               IFormView perfWorkflowView) {
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        if (CollectionUtils.isNotEmpty(flowDefProcItems)) {
            for (FlowDefProcItemBo flowDef : flowDefProcItems) {
                List<FlowNodeItemBo> nodes = flowDef.getNodes();
                for (FlowNodeItemBo node : nodes) {
                    long sourceNodeId = node.getSourceNodeId();
                    long nodeId = node.getId();

                    // 先判断源模板节点属性和新模板节点属性是否相同
                    if (sourceNodeId != 0L && contentAreaEntriesMap.containsKey(sourceNodeId)
                        && nodePropertyCompare(node, sourceNodeIdMap.get(sourceNodeId), sourceNodeIdRolesMap)) {
                        // 复制一份权限配置给新模板id
                        if (scopeAreaEntriesMap.containsKey(sourceNodeId)) {
                            // The source's list object itself is put under the new id, not a copy
                            // of it.
                            scopeAreaEntriesMap.put(nodeId, scopeAreaEntriesMap.get(sourceNodeId));
                        } else {
                            scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        }
                        contentAreaEntriesMap.put(nodeId, contentAreaEntriesMap.get(sourceNodeId));
                    } else {
                        // 置为空
                        scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        contentAreaEntriesMap.put(nodeId, Collections.emptyList());
                    }
                }
            }
        }

        // 更新关联的流程id和新流程id对应的节点id
        DynamicObjectCollection flowentry = perfWorkflowView.getModel().getEntryEntity("flowentry");
        // Matches the row's flowid against flowId; if several rows share it, findFirst takes the
        // first.
        DynamicObject flowEntryObj = flowentry.stream().filter(flowentryObj -> flowentryObj.getLong("flowid") == flowId)
                .findFirst().orElse(null);
        if (flowEntryObj != null) {
            // 取出版本流程id,考核节点id,是否删除
            long flowvid = flowEntryObj.getLong("flowvid");
            long assessNodeId = flowEntryObj.getLong("passnode");
            boolean isDelete = flowEntryObj.getBoolean("isdelete");

            // 从提交更新信息里面获取以前关联的流程id和运营模板节点id的对应Map
            Map<Long, Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();
            // 有版本流程
            if (flowvid != 0L) {
                // Old node ids of the version flow are cleared from the node mapping, and those not
                // among the current nodes also from both area maps, before the new set replaces them.
                Set<Long> oldNodeIdSet = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(flowvid);
                // 删除版本流程id对应的配置（防止脏数据）
                if (CollectionUtils.isNotEmpty(oldNodeIdSet)) {
                    // Each old id loses its assessment mapping even if it is still current,
                    // because the branch below maps current ids again with this row's passnode;
                    // when the row is marked deleted, that re-mapping is skipped.
                    for (Long oldNodeId : oldNodeIdSet) {
                        // Example: old set {11,12} and new set {12,13}; 11 is removed from both
                        // area maps, 12 keeps the config just set, and both lose their mapping
                        // before 12 and 13 are mapped again.
                        if (!newNodeIdSet.contains(oldNodeId)) {
                            scopeAreaEntriesMap.remove(oldNodeId);
                            contentAreaEntriesMap.remove(oldNodeId);
                        }
                        flowNodeWithAssnodeMap.remove(oldNodeId);
                    }
                }
                // 如果删除流程，把以前关联的流程id清除
                if (isDelete) {
                    // Deletion drops the whole node-id set stored under the version flow id, which
                    // is the key used whenever flowvid is non-zero.
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().remove(flowvid);
                } else {
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowvid, newNodeIdSet);
                    for (Long newNodeId : newNodeIdSet) {
                        // 设置流程节点和考核节点的映射关系
                        flowNodeWithAssnodeMap.put(newNodeId, assessNodeId);
                    }
                }
            } else {
                // 没有版本流程
                dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowId, newNodeIdSet);
                for (Long newNodeId : newNodeIdSet) {
                    // 设置流程节点和考核节点的映射关系
                    flowNodeWithAssnodeMap.put(newNodeId, assessNodeId);
                }
            }
        }
    }

    /**
     * Accepts a source node only when both objects exist, its nodetype is set, and both the node
     * type id and the crossscore flag match the new node. For the INDICATOR_AUDIT type it also
     * needs roles on both sides whose first entries agree on reviewercanedit. Example: same audit
     * type and crossscore, new first role true and source first role false gives false. Any other
     * type with matching type and flag gives true.
     */
    private static boolean nodePropertyCompare(FlowNodeItemBo node, DynamicObject sourceNode, Map<Long, List<DynamicObject>> sourceNodeIdRolesMap) {
        boolean result = false;
        if (node == null || sourceNode == null) {
            return result;
        }
        DynamicObject nodeType = sourceNode.getDynamicObject("nodetype");
        if (nodeType != null) {
            long nodeTypeId = nodeType.getLong("id");
            if (node.getNodeType().longValue() != nodeTypeId || node.isCrossScore() != sourceNode.getBoolean("crossscore")) {
                return false;
            } else {
                if (NodeTypeConstants.INDICATOR_AUDIT.longValue() == nodeTypeId) {
                    List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(sourceNode.getLong("id"));
                    if (CollectionUtils.isNotEmpty(sourceNodeIdRoles)
                            && CollectionUtils.isNotEmpty(node.getNodeRoleList())) {
                        boolean reviewercanedit = node.getNodeRoleList().get(0).isReviewercanedit();
                        boolean sourceNodeReviewercanedit = sourceNodeIdRoles.get(0).getBoolean("reviewercanedit");
                        if (reviewercanedit == sourceNodeReviewercanedit) {
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Gives activity node 8 an empty content config when it is shown in entryentity and has no
     * content entry yet. It maps the node to itself in the flow-node-to-assessment map, stores the
     * config, and asks DynPermissionConfigService to compute permissions for that node only. No
     * other node id passes the check, since the set holds only 8.
     */
    public static void activityNodeChangeHandler(IFormView perfWorkflowView) {
        // 先从pageCache里面获取dynamic_permission_cache_key
        String dynamicPermissionCacheKey =
                perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(
                        dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);

                // 需要先判断原权限配置中是否加入了8号节点
                Set<Long> needHandleNodeIdSet = new HashSet<>(Collections.singletonList(8L));
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
                        dynamicPermissionConfigVO.getContentAreaEntriesMap();
                Map<Long, Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();

                // 为了新增加的节点设置权限
                DynamicObjectCollection nodeDyns = perfWorkflowView.getModel().getDataEntity(true).
                        getDynamicObjectCollection("entryentity");
                for (DynamicObject nodeDyn : nodeDyns) {
                    // The Long id is compared with 8L by unboxing.
                    Long assessNodeId = nodeDyn.getDynamicObject("node").getLong("id");
                    boolean isShow = nodeDyn.getBoolean("isshow");
                    // After the first match, containsKey turns true, so later rows for node 8 are
                    // skipped and the cache is written at most once per call.
                    if (needHandleNodeIdSet.contains(assessNodeId) && assessNodeId == 8L && isShow
                            && !contentAreaEntriesMap.containsKey(assessNodeId)) {
                        // 权限配置
                        contentAreaEntriesMap.put(assessNodeId, Collections.emptyList());
                        // 设置流程节点ID和考核节点ID关联
                        flowNodeWithAssnodeMap.put(assessNodeId, assessNodeId);
                        commonRegionCache.put(dynamicPermissionCacheKey,
                                JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
                        new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey,
                                perfWorkflowView.getPageCache().get("assessFormId"), assessNodeId);
                    }
                }
            }
        }
    }

    /**
     * Treats the target-confirmation node as present only when flag 1 is present and true. With
     * flag 5 true, the summary area is ensured in the content entries of node
     * 1500000000000000000L, and of node 8 when flag 8 is true. With flag 5 false, it is removed
     * from the same nodes; with flag 5 absent, neither happens. The config is written back to the
     * given cache under the given key in every case.
     */
    public static void processSummaryInfo(DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                          Map<Long, Boolean> nodeSelectedFlag,
                                          DistributeSessionlessCache commonRegionCache,
                                          String dynamicPermissionCacheKey, IFormView perfWorkflowView) {
        // 是否存在目标确认区域
        boolean isExistNode = true;
        if (nodeSelectedFlag.containsKey(1L) && nodeSelectedFlag.get(1L)) {
        } else {
            isExistNode = false;
        }
        // 是否存在汇总信息区域
        boolean isExistSummary = false;
        if (nodeSelectedFlag.containsKey(5L)) {
            if (nodeSelectedFlag.get(5L)) {
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    processAreaEntries(dynamicPermissionConfigVO, isExistNode, 8L, perfWorkflowView);
                }
                processAreaEntries(dynamicPermissionConfigVO, isExistNode, 1500000000000000000L, perfWorkflowView);
            } else {
                // 删除汇总信息区域
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    deleteSummaryArea(dynamicPermissionConfigVO, 8L);
                }
                deleteSummaryArea(dynamicPermissionConfigVO, 1500000000000000000L);
            }
        }
        commonRegionCache.put(dynamicPermissionCacheKey,
                JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
    }

    /**
     * Removes the summary area entry found nearest the end of the node's content list and closes
     * the gap in sequence numbers. Every other entry with seq 2 to 99 moves down by one, while seq
     * 1 and seq 100 and above stay. Example: main 1, summary 2, A 3, B 100 becomes main 1, A 2, B
     * 100. A list without a summary entry is left unchanged; the node must have a content list in
     * the map.
     */
    private static void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                          Long activityNodeId) {

        List<ContentAreaEntry> resultConfirmAreaEntries =
                dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);

        for (int i = resultConfirmAreaEntries.size() - 1;
             i > -1; i--) {
            if (1960097310314606592L != resultConfirmAreaEntries.get(i).getAreapageId()) {
                continue;
            }
            // 处理顺序
            for (int j = resultConfirmAreaEntries.size() - 1; j > -1; j--) {
                // 序号是1的主信息区域和序号100及以上的不处理，其余的-1
                if (1960097310314606592L != (resultConfirmAreaEntries.get(j).getAreapageId())
                        && resultConfirmAreaEntries.get(j).getSeq() > 1
                        && resultConfirmAreaEntries.get(j).getSeq() < 100) {
                    resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq() - 1);
                }
            }
            // Removing only after renumbering and then breaking out keeps the outer index valid,
            // and at most one summary entry is removed per call.
            resultConfirmAreaEntries.remove(i);
            break;
        }
    }

    /**
     * Ensures the node's content entries contain a summary area. If the target-confirmation node
     * is absent, every non-summary entry is removed and a missing summary is added with seq 1. If
     * it is present, entries with seq 2 to 99 move up by one and a missing summary is added with
     * seq 2. New entries are appended, so seq and list position can differ.
     */
    private static void processAreaEntries(DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                           boolean isExistNode, Long activityNodeId, IFormView perfWorkflowView) {
        boolean isExistSummary = false;
        List<ContentAreaEntry> resultConfirmAreaEntries =
                dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // Iterating from the end lets remove(i) run without skipping the element that would shift
        // into position i.
        for (int i = resultConfirmAreaEntries.size() - 1;
             i > -1; i--) {
            // 汇总信息区域已存在则只做标记，不存在的后面补上
            if (1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()) {
                isExistSummary = true;
                continue;
            }
            if (!isExistNode) {// 要删除目标确认区域的信息
                resultConfirmAreaEntries.remove(i);
            }
        }
        if (!isExistSummary) {
            // 只有在目标确认节点存在的情况下才在第二的位置加入汇总信息区域，否则在第一的位置加入
            if (isExistNode) {
                // 处理顺序
                for (int i = resultConfirmAreaEntries.size() - 1;
                     i > -1; i--) {
                    // 序号是1的主信息区域和序号100及以上的不处理，其余的+1
                    if (resultConfirmAreaEntries.get(i).getSeq() > 1
                            && resultConfirmAreaEntries.get(i).getSeq() < 100) {
                        // Example: main 1, A 2, B 3, C 100 become 1, 3, 4, 100, and the summary is
                        // then appended with seq 2.
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq() + 1);
                    }
                }
                addSummaryInfoArea(resultConfirmAreaEntries, 2, activityNodeId);
            } else {
                addSummaryInfoArea(resultConfirmAreaEntries, 1, activityNodeId);
            }
        }
        // 目标确认节点存在但只有汇总信息区域时，补全其余内容区域
        if (isExistNode && resultConfirmAreaEntries.size() == 1) {
            // Reads assessform.id from the parent view's model, so this branch needs the view to
            // have a parent; the returned entries are appended after the summary entry.
            long assessFormId = perfWorkflowView.getParentView().getModel().getDataEntity().getLong("assessform.id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.
                    processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }
    }

    /**
     * Builds the summary entry with a localized name and the summary area id as both instance id
     * and page id. Its modify and display settings come from PermissionAreaMap, using a key built
     * from activityNodeId, zero, the area id and zero. The entry gets an empty field list and is
     * appended at the end of the given list.
     */
    private static void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        String areaName = ResManager.loadKDString("汇总信息区",
                "DynamicPermssionConfigCacheUtils_0", "opmc-epa-formplugin");
        long areaRegId = 1960097310314606592L;
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        areaEntry.setFieldEntries(new ArrayList<>(10));
        areaEntries.add(areaEntry);
    }
}
