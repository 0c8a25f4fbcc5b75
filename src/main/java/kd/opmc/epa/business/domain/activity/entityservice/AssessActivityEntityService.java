/*
 * Thin access to assessment activities of entity epa_activity through one shared helper; each
 * method passes its arguments straight to the helper. The two loadSingle-based methods return the
 * full activity, so entries such as timeplanentry come with it whichever of the two is called.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动实体服务
 */
public class AssessActivityEntityService {

    private static final AssessActivityEntityService INSTANCE = new AssessActivityEntityService();

    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");

    private AssessActivityEntityService() {
    }

    public static AssessActivityEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否有符合条件的考核活动
     */
    public boolean isExists(QFilter filter) {
        // Takes a single filter rather than an array and returns whether any activity matches it.
        return activityHelper.isExists(filter);
    }

    public DynamicObject queryOne(String selectFields, Long activityId) {
        return activityHelper.queryOne(selectFields, activityId);
    }

    /**
     * 考核活动（含评估表单 assessform），不存在时为null
     */
    public DynamicObject queryAssessFormByActivity(long activityId) {
        return activityHelper.queryOne("id,assessform", activityId);
    }

    public DynamicObject queryOriginalOne(String selectFields, Long activityId) {
        return activityHelper.queryOriginalOne(selectFields, activityId);
    }

    /**
     * 考核活动（含评估表单、考核流程与节点计划 timeplanentry）
     */
    public DynamicObject queryScoreAndLevelConfigByActivity(long activityId) {
        // This method and queryActivityPAssessNode both load the whole activity by key; they
        // differ only in what callers read from the result.
        return activityHelper.loadSingle(activityId);
    }

    /**
     * 考核活动（含评估表单与流程安排 timeplanentry）
     */
    public DynamicObject queryActivityPAssessNode(Long activityId) {
        return activityHelper.loadSingle(activityId);
    }

    /**
     * 第一个满足条件的考核活动，没有时为null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return activityHelper.queryOne(selectFields, filters);
    }
}
