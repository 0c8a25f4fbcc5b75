package kd.opmc.epa.business.application.service.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 考核活动应用服务
 */
public class AssessActivityApplicationService {

    private static final AssessActivityApplicationService INSTANCE = new AssessActivityApplicationService();

    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");

    private AssessActivityApplicationService() {
    }

    public static AssessActivityApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 表单字段的提示语，没有配置时为null
     */
    public String getTips(String formId, String key, DynamicObject data) {
        List<String> tips = IHRCSTipService.getInstance().getTips(formId, key, data);
        return tips.isEmpty() ? null : tips.get(0);
    }

    public DynamicObject queryOne(Long activityId) {
        return activityHelper.loadSingle(activityId);
    }

    /**
     * 考核计划下的考核活动
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        return activityHelper.query("id,name,scheme,executescheme,activitystatus",
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 考核计划的默认考核组，没有时为null
     */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        DynamicObject[] groups = new HRBaseServiceHelper("epa_assessgroup").query(new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return groups.length == 0 ? null : groups[0];
    }

    /**
     * 评估表单的常规指标区配置
     */
    public DynamicObject queryNormalConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_normalconf").loadSingle(confId);
    }

    /**
     * 评估表单的加减分区配置
     */
    public DynamicObject queryPlusMinusConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_plusminusconf").loadSingle(confId);
    }

    /**
     * 分数体系
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new HRBaseServiceHelper("hbss_scoresystem").loadSingle(scoreSystemId);
    }

    /**
     * 周期方案（考核计划的 cyclescheme）
     */
    public DynamicObject queryCycleScheme(long cycleSchemeId) {
        return new HRBaseServiceHelper("hbss_cyclescheme").loadSingle(cycleSchemeId);
    }

    /**
     * 时间标签
     */
    public DynamicObject queryTimmTag(long timeTagId) {
        return new HRBaseServiceHelper("hbss_timestamp").loadSingle(timeTagId);
    }
}
