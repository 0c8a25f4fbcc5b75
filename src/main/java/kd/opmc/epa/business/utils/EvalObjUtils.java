/*
 * Helpers around the evaluation objects of an assessment activity. They cover a permission check
 * for execution management, pre-creation of unstarted flow instances, lookup of the form's score
 * system and summary level, and activity records in epa_actobjrecord. They also read the level and
 * score switches and build a start-check summary. saveRecord and addActivityRecord build records
 * of the same shape: manual start, with the object's sop and lop as score and level.
 * addActivityRecord only builds a record; saveRecordEntityColl persists such records in one batch.
 */
package kd.opmc.epa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 评估对象工具
 */
public final class EvalObjUtils {

    private EvalObjUtils() {
    }

    /**
     * 当前用户是否有考核活动的执行过程管理权限；没有时提示并返回false
     */
    public static boolean checkActivityPermission(IFormView view) {
        // When permission is denied, the error notification is shown on the given view before
        // false is returned.
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "EvalObjUtils_0", "opmc-epa-business"));
        }
        return permitted;
    }

    /**
     * 为评估对象预建流程版本 flowVid 的流程实例（尚未启动；workflowType "1" 为指标制定流程，实例在 formulateflowins，
     * "2" 为评估流程，实例在 evalflowins）：评估对象id -> 新实例id；对象原有未启动的实例删除；流程没有节点时不建
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid, String workflowType) {
        Map<Long, Long> result = new HashMap<>(16);
        InterviewFlowDomainService flows = InterviewFlowDomainService.getInstance();
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        // Any workflowType other than "2" writes to formulateflowins.
        String insField = "2".equals(workflowType) ? "evalflowins" : "formulateflowins";
        for (DynamicObject evalObj : evalObjs) {
            long oldProcId = DynamicObjectRefUtils.toId(evalObj.get(insField));
            // An old instance is deleted only when it has no current node. A new instance is
            // created whether or not the old one was deleted.
            if (oldProcId != 0L && flows.queryCurrentNode(oldProcId) == null) {
                flows.deleteInstance(oldProcId);
            }
            Long procId = flows.createInstance(evalObj.getLong("id"), flowVid);
            // Per the method contract, no instance comes back when the flow has no nodes, and such
            // objects are left out of the result map.
            if (procId != null) {
                DynamicObject proc = procHelper.queryOne(procId);
                // The workflow type is written onto the pbs_flowruproc row so that the instance
                // records which flow kind it belongs to.
                proc.set("workflowtype", workflowType);
                procHelper.saveOne(proc);
                result.put(evalObj.getLong("id"), procId);
            }
        }
        return result;
    }

    /**
     * 考核活动评估表单的分数制与汇总等级：{"scoreSystem": 分数制id, "sumPerfLevel": 汇总等级id}（没有时为null）
     */
    public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activity) {
        Map<String, Long> result = new HashMap<>(4);
        // A null activity, a missing form id or a form that cannot be loaded all give null for
        // both keys. A stored id of 0 is also treated as absent.
        long formId = activity == null ? 0L : DynamicObjectRefUtils.toId(activity.get("assessform"));
        DynamicObject form = formId == 0L ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(formId);
        long scoreSystem = form == null ? 0L : DynamicObjectRefUtils.toId(form.get("scoresystem"));
        long sumPerfLevel = form == null ? 0L : DynamicObjectRefUtils.toId(form.get("sumperflevel"));
        result.put("scoreSystem", scoreSystem == 0L ? null : scoreSystem);
        result.put("sumPerfLevel", sumPerfLevel == 0L ? null : sumPerfLevel);
        return result;
    }

    /**
     * 管理员结束评估的评估对象记一条“评估结束”的活动记录（epa_actobjrecord，手动启动）：序号为考核活动流程安排中绩效评估节点的，
     * 开始时间取其“评估中”记录的，得分与等级为对象的最终得分与等级
     */
    public static void saveRecord(DynamicObjectCollection evalObjs, Long activityId, Date date, long userId) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        long evalNode = AssessNodeStatusEnum.EVALUATED.getNodeId();
        Integer nodeIndex = null;
        // The activity's time-plan rows are scanned for the evaluation node. If several rows
        // match, the last row's seq wins; if none match, nodeIndex stays null.
        for (DynamicObject row : activity == null ? new DynamicObjectCollection() : activity.getDynamicObjectCollection("timeplanentry")) {
            if (DynamicObjectRefUtils.toId(row.get("activity")) == evalNode) {
                nodeIndex = row.getInt("seq");
            }
        }
        List<DynamicObject> records = new ArrayList<>(evalObjs.size());
        for (DynamicObject evalObj : evalObjs) {
            // Queried for each object so its record can keep the start time of its "evaluating"
            // record. With no such record, the start time equals the end date.
            DynamicObject[] evaluating = recordHelper.query(new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                    new QFilter("assessnode", "=", evalNode), new QFilter("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus())});
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("actevalobj", evalObj.getLong("id"));
            record.set("activity", activityId);
            record.set("assessnode", evalNode);
            record.set("nodeindex", nodeIndex == null ? null : String.valueOf(nodeIndex));
            record.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            // When several evaluating records exist, the first one returned gives the start time.
            record.set("createtime", evaluating.length == 0 ? date : evaluating[0].getDate("createtime"));
            record.set("endtime", date);
            record.set("starttype", ActRecordStartTypeEnum.MANUAL.getType());
            record.set("ose", evalObj.get("sop"));
            record.set("ole", evalObj.get("lop"));
            record.set("modifier", userId);
            records.add(record);
        }
        // All records are saved together in one call after the loop.
        recordHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 等级与分数的应用开关（isValidateLevel、isVisibleLevel、isInitLevel、isConvertLevelByScore），取 epa_levelscoreparam 的一行；
     * 没有设置时为true
     */
    public static boolean requireLevelAndScoreParam(String key) {
        DynamicObject[] rows = new HRBaseServiceHelper("epa_levelscoreparam").query(key, new QFilter[0]);
        // Only the requested column is queried. A missing row or a null value counts as enabled,
        // so no parameter row at all gives true.
        return rows.length == 0 || rows[0].get(key) == null || rows[0].getBoolean(key);
    }

    /**
     * 评估对象进入的环节（序号 nodeIndex）的活动记录（未保存）：手动启动，开始与结束时间为 date，得分与等级为对象的
     */
    public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evalObj, Date date, long userId) {
        DynamicObject record = new HRBaseServiceHelper("epa_actobjrecord").generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        // Activity, node and node status are copied from the object's current values. This differs
        // from saveRecord, which fixes the status to "evaluation ended".
        record.set("activity", DynamicObjectRefUtils.toId(evalObj.get("activity")));
        record.set("assessnode", DynamicObjectRefUtils.toId(evalObj.get("assessnode")));
        record.set("nodeindex", String.valueOf(nodeIndex));
        record.set("nodestatus", evalObj.getString("nodestatus"));
        record.set("createtime", date);
        record.set("endtime", date);
        record.set("starttype", ActRecordStartTypeEnum.MANUAL.getType());
        record.set("modifier", userId);
        record.set("ose", evalObj.get("sop"));
        record.set("ole", evalObj.get("lop"));
        return record;
    }

    /**
     * Saves all given records in a single batch on epa_actobjrecord. It pairs with
     * addActivityRecord, which builds records without saving them.
     */
    public static void saveRecordEntityColl(DynamicObjectCollection records) {
        new HRBaseServiceHelper("epa_actobjrecord").save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 启动前的校验结果：{"operationType": "0", "data": {"failcount": 没有评估流程实例的对象数, "suspendcount": 0}}
     */
    public static HashMap<String, Object> startCheckTask(DynamicObject[] evalObjs) {
        // An object counts as failed when its evalflowins reference resolves to 0. For example,
        // three objects with one lacking an instance give a failcount of 1; suspendcount is always
        // 0.
        long failCount = Arrays.stream(evalObjs).filter(evalObj -> DynamicObjectRefUtils.toId(evalObj.get("evalflowins")) == 0L).count();
        Map<String, Object> data = new HashMap<>(4);
        data.put("failcount", failCount);
        data.put("suspendcount", 0);
        HashMap<String, Object> result = new HashMap<>(4);
        result.put("operationType", "0");
        result.put("data", data);
        return result;
    }
}
