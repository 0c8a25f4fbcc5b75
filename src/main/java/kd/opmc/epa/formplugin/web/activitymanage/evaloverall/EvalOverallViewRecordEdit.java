/*
 * Builds the read-only history of an evaluation object's overall-evaluation flow and shows it in a
 * flow-node form embedded in this page. afterBindData reads the object id and task id from the
 * show parameters and loads the summary records, adjustment records, assessment form and per-node
 * records. It then calls assembleSumEvalData, which groups the adjustment and summary records by
 * flow node into an ordered map. For each record, the role and handler are masked according to the
 * node's anonymity setting, and score, level and comment are kept only where
 * isShowFieldByPermission allows them for the viewer's task. getOleShowText turns level codes into
 * localized captions, and both maps are passed to the embedded form as JSON.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评估对象-总评流程处理记录详情页
 *
 */
public class EvalOverallViewRecordEdit extends HRDynamicFormBasePlugin {

    /**
     * Passed unchanged to the embedded form as its maxRoleCount parameter; the largest int value
     * is used.
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;
    /**
     * Key of the container control on this page that hosts the embedded form, because it is opened
     * with ShowType.InContainer.
     */
    private static final String TARGET_KEY = "viewdetailap";
    /**
     * Replacement text for the role name and the handler name on nodes configured as anonymous.
     */
    private static final String ANONYMOUS_STR = "***";

    /**
     * One shared service instance serves every query in this plugin, including the per-record
     * level lookups.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Both custom parameters are cast to Long, so a caller passing another type gets a
        // ClassCastException here.
        Long actEvalObjId = (Long) parameter.getCustomParam("actevalobj");
        Long taskId = (Long) parameter.getCustomParam("taskId");
        //查询评估对象总评流程汇总审核节点记录表
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId);
        //查询评估对象总评调整流程跟进记录表
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId);
        // 查询评估表单信息(评估表单等级)
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // Per-node records feed ndrMap, keyed by run node id with the sont value.
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // toMap has no merge function, so each flowrunode may appear at most once; a repeat throws
        // IllegalStateException.
        Map<Long, BigDecimal> ndrMap = Arrays.asList(ndrRecord).stream()
                .collect(Collectors.toMap(x -> x.getLong("flowrunode"), y -> y.getBigDecimal("sont")));

        // Summary task ids are collected here only to look up their task status.
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // 查询任务状态
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(sumTaskIdList);
        // Keeps only PROCESSED tasks and keys them by run node id; when several processed tasks
        // share a node, the later one in the query result wins.
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream()
                .filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
                .collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));

        // 收集插入数据
        LinkedHashMap<String, Object> nodeMap = assembleSumEvalData(actEvalObjAdjRecord, actEvalObjSumRecord, assessForm.getLong("sumperflevel.id"));
        // The permission config of the viewer's task carries flowrunodeIndex, the viewer's
        // position in the flow.
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        // The unboxing cast needs flowrunodeIndex to be a non-null Integer.
        int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
        // Clears the value of every node whose processed task sits at or after the viewer's node.
        // Example: with the viewer at index 3, nodes at index 3 or 5 get null and a node at index
        // 2 keeps its value. Nodes with no processed summary task keep their value. Replacing the
        // value of an existing key does not change the map's structure, so iterating keySet stays
        // valid.
        for (Long flowrunodeKey : ndrMap.keySet()) {
            DynamicObject taskObj = taskMap.get(flowrunodeKey);
            if (!HRObjectUtils.isEmpty(taskObj)) {
                int nodeIndex = taskObj.getInt("flowrunode.index");
                if (currentNodeIndex <= nodeIndex) {
                    ndrMap.put(flowrunodeKey, null);
                }
            }
        }
        // Opens the flow-node form in edit status inside the viewdetailap container.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        // nodeMap is a LinkedHashMap, so the JSON keeps node order as first met: adjustment
        // records first, then summary records.
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 组装评估数据
     *
     * @param actEvalObjAdjRecord：     评估调整流程处理记录表
     * @param actEvalObjSumRecord：     评估总评流程处理记录记录表
     * @param sumperflevelId:   总评流程评估表单等级
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, Long sumperflevelId) {
        // Keys have the form id__SEPARATOR__name__SEPARATOR__weight, and values are lists of
        // per-record entry maps. Example: node 101 named Review with weight 0.50 gives
        // "101__SEPARATOR__Review__SEPARATOR__0.5".
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<>(16);
        List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // Adjustment and summary task ids are joined so that all tasks load in one query.
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList).flatMap(Collection::stream).collect(Collectors.toList());
        // 获取当前的taskId
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long currTaskId = (Long) parameter.getCustomParam("taskId");

        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        // Task rows are indexed by id; a record whose task is not returned is skipped in the loops
        // below.
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));

        // 获取节点的匿名等级
        Map<Long, String> anonymityMap = new HashMap<>(16);

        Map<String, Object> permissionConfig = new HashMap<>(16);

        // The current task leads to its activity and then to the process-permission setting that
        // scopes the anonymity lookup.
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(currTaskId);
        DynamicObject activityObj = APP_SERVICE.queryActivityById(taskObj.getLong("activity"));
        Long processpermsettingid = activityObj.getLong("processpermsetting.id");
        // Collects the node definition ids of every loaded task, because anonymity is configured
        // per node definition and not per run node.
        List<Long> flowDefNodeIdList = Arrays.asList(taskObjs).stream().map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toList());
        // From each node's configuration only the value under the ANONYMOUS code is kept; the cast
        // assumes each configuration value is a map.
        ActEvalObjDetailApplicationService.getInstance().queryNodeAnonymity(processpermsettingid, flowDefNodeIdList)
                .forEach((flowDefNodeId, anonymousCfg) -> anonymityMap.put(flowDefNodeId, (String) ((Map<String, Object>) anonymousCfg).get(ProcPermAnonymityEnum.ANONYMOUS.getCode())));
        // Holds the viewer's field scopes (sum, level, comment) and flowrunodeIndex; the loops
        // below also write each record's role data into this same map.
        permissionConfig = APP_SERVICE.queryPermissionConfig(currTaskId);

        // Compared with each handler so that an anonymous node still shows the viewer's own name
        // and picture.
        Long currUserId = RequestContext.get().getCurrUserId();
        // First pass covers adjustment records, whose score, comment and level sit in atcs, ins
        // and atcl.
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");

                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                String scoreContent = "";
                // If no node has any anonymity entry, scoreContent stays "" and nothing is masked.
                if (!anonymityMap.isEmpty()) {
                    scoreContent = anonymityMap.get(flowDefNodeId);
                }

                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                // On an anonymous node the role name is hidden from every viewer, while the
                // handler's name and picture are hidden only from viewers other than the handler.
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())) {
                    flowruroleName = ANONYMOUS_STR;
                }
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && !modifierId.equals(currUserId)) {
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }

                BigDecimal soe = evalRecord.getBigDecimal("atcs");
                String evaldesc = evalRecord.getString("ins");
                String ole = evalRecord.getString("atcl");
                // 处理总评等级
                String oleShowText = getOleShowText(sumperflevelId, ole);
                // 若已经存在流程节点信息
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }
                // The record's role turnover sort and role id are written into the shared config
                // before the checks, so the show_selfandpre rule sees this record's role; each
                // record overwrites the previous values.
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
                // Cross-node tasks add no entry, but the put below still registers the node key,
                // so a node with only cross-node records appears with an empty list.
                if (!iscrossnode) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);

                    // 判断用户是否有查看评估总分的权限
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe && soe != null) {
                        // A record without a score shows none. 85.50 is shown as "85.5".
                        flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
                    }
                    // 判断用户是否有查看评估等级的权限
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        // oleShowText is null when the level code matches no configured item.
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    // 判断用户是否有查看评估意见的权限
                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
                // Writing the list back stores it for a node that is new; for a known node it
                // reuses the same list and keeps the node's first position.
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
            }
        }
        // Second pass covers summary records, whose score, comment and level sit in ose, eval and
        // ole; entries for a node already seen among the adjustments are appended to that node's
        // list.
        for (DynamicObject evalRecord : actEvalObjSumRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");

                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                String scoreContent = "";
                if (!anonymityMap.isEmpty()) {
                    scoreContent = anonymityMap.get(flowDefNodeId);
                }

                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())) {
                    flowruroleName = ANONYMOUS_STR;
                }
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && !modifierId.equals(currUserId)) {
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }

                BigDecimal soe = evalRecord.getBigDecimal("ose");
                String evaldesc = evalRecord.getString("eval");
                String ole = evalRecord.getString("ole");
                // 处理总评等级
                String oleShowText = getOleShowText(sumperflevelId, ole);
                // 若已经存在流程节点信息
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
                if (!iscrossnode) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);

                    // 判断用户是否有查看评估总分的权限
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe && soe != null) {
                        flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
                    }
                    // 判断用户是否有查看评估等级的权限
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    // 判断用户是否有查看评估意见的权限
                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
            }
        }

        // Nodes whose tasks were all missing from taskMap do not appear in the result.
        return evalRecordMap;
    }

    /**
     * 根据权限判断是否展示字段
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
        // Defaults to visible, so a field with no scope, or with an unrecognised scope, is shown.
        boolean isShow = true;
        String scope = (String) permissionConfig.get(field);
        if (scope != null) {
            // flowrunodeIndex is read only when a scope exists and must then be a non-null
            // Integer.
            int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
            switch (scope) {
                // 仅自己可见
                case "show_self":
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Shown only when the record's handler is the current user.
                    isShow = modifierId == currUserId;
                    break;
                // 本节点可见
                case "show_selfnode":
                    // Example: with the viewer at node 3, only records from node index 3 are
                    // shown.
                    isShow = flowrunodeIndex == currentNodeIndex;
                    break;
                // 当前及前序节点可见
                case "show_pre":
                    // Example: with the viewer at node 3, records at indexes 1 to 3 are shown and
                    // index 4 is hidden.
                    isShow = flowrunodeIndex <= currentNodeIndex;
                    break;
                // 全部可见
                case "show_all":
                    isShow = true;
                    break;
                // 本节点与前序节点可见
                case "show_selfandpre":
                    long currUserId1 = RequestContext.get().getCurrUserId();
                    // Earlier nodes are shown and later nodes hidden; for the viewer's own node
                    // the decision goes to IndicatorDetailUtils with the config, including the
                    // hisflowrurole and histurnoversort values written by the caller.
                    if (flowrunodeIndex < currentNodeIndex) {
                        isShow = true;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId1);
                    } else {
                        isShow = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return isShow;
    }

    /**
     * Maps a stored level code to its display caption within the given level scheme.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        // The level items are queried again for every record, one service call each time.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperflevelId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                // The first non-null item whose value equals the code wins; a null code never
                // matches.
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    // A matching item without a caption does not end the search, so a later item
                    // with the same value can still supply the text.
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        // Returns null when the list is null, the code is null, or no matching item has a caption.
        return null;
    }

}
