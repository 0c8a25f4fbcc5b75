/*
 * Activity-level domain operations that create a new HRBaseServiceHelper on each call instead of
 * holding one. queryPerfWorkFlow finds an activity's workflow, on the activity itself or else on
 * its execution scheme, and getMaxNodeIdByActivity reads that workflow's node rows. Activity
 * records are grouped by evaluation object in a map, and copyAssessForm copies an assessment form
 * into a new object and saves it.
 */
package kd.opmc.epa.business.domain.activity.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 考核活动领域服务
 */
public class AssessActivityDomainService {

    private static final AssessActivityDomainService INSTANCE = new AssessActivityDomainService();

    private AssessActivityDomainService() {
    }

    public static AssessActivityDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询绩效档案
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return new HRBaseServiceHelper("pmd_perffile").query(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 考核活动，不存在时为null
     */
    public DynamicObject loadSingle(Long activityId) {
        return new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
    }

    /**
     * 评估对象的绩效活动记录（epa_actobjrecord），按评估对象分组：评估对象id -> 记录
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> evalObjIds) {
        Map<Long, List<DynamicObject>> records = new HashMap<>(16);
        for (DynamicObject record : new HRBaseServiceHelper("epa_actobjrecord").query(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)})) {
            // The grouping key is the id taken from each record's actevalobj reference. Ids with
            // no records get no key, so a lookup for them returns null rather than an empty list.
            records.computeIfAbsent(DynamicObjectRefUtils.toId(record.get("actevalobj")), k -> new ArrayList<>(10)).add(record);
        }
        return records;
    }

    /**
     * 考核活动的考核流程（epa_perfworkflow，含节点分录 entryentity）：活动上的，没有时取其执行计划的；没有时为null
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        if (activity == null) {
            return null;
        }
        Object flow = activity.get("perfworkflow");
        // The execution scheme is read only when the activity has no workflow of its own, and it
        // is checked for null first.
        if (flow == null && activity.getDynamicObject("executescheme") != null) {
            flow = activity.getDynamicObject("executescheme").get("perfworkflow");
        }
        // The workflow is loaded again by id from epa_perfworkflow, with toId applied whether the
        // field holds an id or an object.
        return flow == null ? null : new HRBaseServiceHelper("epa_perfworkflow").loadSingle(DynamicObjectRefUtils.toId(flow));
    }

    /**
     * 考核活动的考核流程中最后一个显示的节点（entryentity 中 isshow 的最后一行的 node）；没有时为0
     */
    public long getMaxNodeIdByActivity(Long activityId) {
        DynamicObject perfWorkFlow = queryPerfWorkFlow(activityId);
        long nodeId = 0L;
        if (perfWorkFlow != null) {
            for (DynamicObject entry : perfWorkFlow.getDynamicObjectCollection("entryentity")) {
                // Later shown rows overwrite earlier ones, so the last shown row wins: rows with
                // node 11 shown, 12 shown and 13 hidden give 12.
                if (entry.getBoolean("isshow")) {
                    nodeId = entry.getLong("node");
                }
            }
        }
        return nodeId;
    }

    /**
     * 为考核活动复制一份评估表单（epa_assessform，含分录，新的主键），保存后返回；表单不存在时为null
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        HRBaseServiceHelper formHelper = new HRBaseServiceHelper("epa_assessform");
        DynamicObject assessForm = formHelper.loadSingle(assessFormId);
        if (assessForm == null) {
            return null;
        }
        // The values are copied into a freshly generated object and that object is saved, so the
        // loaded source form is not the object being saved.
        DynamicObject copy = formHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(assessForm, copy);
        // The result of saveOne is ignored; the copied object itself is returned.
        formHelper.saveOne(copy);
        return copy;
    }
}
