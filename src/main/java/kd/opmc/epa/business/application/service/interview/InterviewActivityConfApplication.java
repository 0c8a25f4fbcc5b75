/*
 * Application-level operations on interview activity configurations: lookups, the switch to
 * executing or ended, and counts of interview objects. Every count comes from
 * queryObjCountGroupByStatus, which loads all interview objects of an activity through the domain
 * service and tallies them by interstatus. checkEndIntStatus, objCount and queryCountByInteractId
 * build on that tally. Status changes load the activity, set activitystatus to the enum's code and
 * write it back with updateOne.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 面谈活动配置应用服务
 */
public class InterviewActivityConfApplication {

    /**
     * Shared instance. The constructor is private, so getInstance is the only way to reach it.
     */
    private static final InterviewActivityConfApplication INSTANCE = new InterviewActivityConfApplication();

    private final HRBaseServiceHelper interActHelper = new HRBaseServiceHelper("epa_interactconf");

    private final InterviewActivityConfDomainService interActDomainService = InterviewActivityConfDomainService.getInstance();

    private final InterviewObjDomainService interObjDomainService = InterviewObjDomainService.getInstance();

    private InterviewActivityConfApplication() {
    }

    public static InterviewActivityConfApplication getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈活动，不存在时为null
     */
    public DynamicObject queryOne(Long interActId) {
        return interActDomainService.queryOne(interActId);
    }

    public DynamicObject[] queryInterviewByPkValue(Object[] pks) {
        // Ids that are not found simply have no row in the result.
        return interActHelper.query(new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 面谈活动的流程信息（名称、编码、状态、面谈表单、考核流程 perfworkflow、关联的考核活动 activityids）
     */
    public DynamicObject queryInterviewProcessInfoById(Long activityId) {
        // Loads only the listed fields, so other properties of the returned row are not filled.
        return interActHelper.queryOne("id,number,name,activitystatus,interform,perfworkflow,activityids", activityId);
    }

    /**
     * 面谈活动的考核流程，活动不存在时为null
     */
    public DynamicObject queryPerfWorkFlow(Long interActId) {
        return InterviewActivityConfEntityService.getInstance().queryPerfWorkFlow(interActId);
    }

    /**
     * 关联考核活动（多选基础资料 activityids 的行）对应的考核活动，按所选顺序
     */
    public DynamicObject[] getActivityEntry(DynamicObjectCollection actDyColl) {
        // A null collection gives an empty array rather than null.
        if (actDyColl == null) {
            return new DynamicObject[0];
        }
        List<DynamicObject> activities = new ArrayList<>();
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");
        for (DynamicObject row : actDyColl) {
            // Each row's fbasedataid_id is looked up with a separate query. Rows whose activity no
            // longer exists are skipped, so the result can be shorter than the input.
            DynamicObject activity = activityHelper.queryOne("id,executescheme.assessscope,scheme", row.getLong("fbasedataid_id"));
            if (activity != null) {
                activities.add(activity);
            }
        }
        return activities.toArray(new DynamicObject[0]);
    }

    /**
     * 启动：面谈活动置为“执行中”
     */
    public void updateIntActivityStatus(Long interActId) {
        setStatus(interActId, InterActStatusEnum.EXECUTING);
    }

    /**
     * 结束：面谈活动置为“已结束”
     */
    public void endActivity(Long interActId) {
        setStatus(interActId, InterActStatusEnum.ENDED);
    }

    /**
     * Loads the full activity row, sets activitystatus to the enum's code and writes the row back
     * with updateOne.
     */
    private void setStatus(Long interActId, InterActStatusEnum status) {
        DynamicObject interAct = queryOne(interActId);
        interAct.set("activitystatus", status.getCode());
        interActHelper.updateOne(interAct);
    }

    /**
     * 是否还有面谈中的面谈对象（有则不能结束）
     */
    public boolean checkEndIntStatus(Long interActId) {
        // True as soon as at least one object is in HAVE_IN_HAND.
        return objCount(interActId, InterStatusEnum.HAVE_IN_HAND) > 0;
    }

    public boolean isExistsIntObj(Long interActId) {
        // Loads every interview object of the activity just to test the length.
        return interObjDomainService.queryInterObj(interActId).length > 0;
    }

    public int countIntActObjByIntActivityIds(Long interActId) {
        // Loads the objects and counts them, rather than running a count query.
        return interObjDomainService.queryInterObj(interActId).length;
    }

    /**
     * 各面谈活动的面谈对象数：all 全部、not_started 待面谈、have_in_hand 面谈中、completed 已完成（含已结束）
     */
    public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> interActIds) {
        // For example, the tally {JOINED 2, HAVE_IN_HAND 1, COMPLETED 3, ENDED 1} gives all 7,
        // not_started 2, have_in_hand 1 and completed 4. Statuses outside these four still add to
        // all.
        Map<Long, Map<String, Integer>> result = new HashMap<>(16);
        for (Long interActId : interActIds) {
            Map<String, Integer> byStatus = queryObjCountGroupByStatus(interActId);
            Map<String, Integer> counts = new LinkedHashMap<>();
            counts.put("all", byStatus.values().stream().mapToInt(Integer::intValue).sum());
            counts.put("not_started", byStatus.getOrDefault(InterStatusEnum.JOINED.getStatus(), 0));
            counts.put("have_in_hand", byStatus.getOrDefault(InterStatusEnum.HAVE_IN_HAND.getStatus(), 0));
            counts.put("completed", byStatus.getOrDefault(InterStatusEnum.COMPLETED.getStatus(), 0)
                    + byStatus.getOrDefault(InterStatusEnum.ENDED.getStatus(), 0));
            result.put(interActId, counts);
        }
        return result;
    }

    /**
     * 面谈活动的面谈对象数，按面谈状态分组（状态 -> 数量，没有对象的状态不在其中）
     */
    public Map<String, Integer> queryObjCountGroupByStatus(Long interActId) {
        // Each object adds 1 under its interstatus through merge, so statuses with no objects
        // never appear.
        Map<String, Integer> counts = new HashMap<>(16);
        for (DynamicObject interObj : interObjDomainService.queryInterObj(interActId)) {
            counts.merge(interObj.getString("interstatus"), 1, Integer::sum);
        }
        return counts;
    }

    private int objCount(Long interActId, InterStatusEnum status) {
        // A status with no objects gives 0.
        return queryObjCountGroupByStatus(interActId).getOrDefault(status.getStatus(), 0);
    }
}
