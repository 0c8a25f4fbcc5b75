/*
 * Resolves which performance-level configuration an assessment activity uses, turns level
 * configurations into key/value maps, caches the activity's score precision, rounding and score
 * range in a form view, and maps a score to a level. Activity lookups load the activity's
 * score-and-level data, attach a separately queried performance-workflow record to it, and then
 * pick a level per node. The evaluation-process node takes the assessment form's summary level.
 * The performance-summary node takes the form's or the workflow's level, depending on the
 * workflow's exchange and level-set fields. cacheScoreConfig writes defaults first, lets the form
 * overwrite them, and lets workflow values overwrite the form's only when the performance-summary
 * node is present without the evaluation-process node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * @description 获取分数、等级
 */
public class ScoreAndLevelUtils {

    private ScoreAndLevelUtils() {
    }

    private static final Log LOG = LogFactory.getLog(ScoreAndLevelUtils.class);
    /**
     * Service instances are fetched once when the class loads and shared by every static method.
     */
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE =
            PerfWorkFlowEntityService.getInstance();
    public static final String ACT_OBJ_F_PERF_LEVEL_ID = "floplevel.id";
    public static final String ACT_OBJ_F_SCORE_SYSTEM_ID = "fsopscoresystem.id";
    public static final String ACT_OBJ_CF_PERF_LEVEL_ID = "cfloplevel.id";
    public static final String ACT_OBJ_CF_SCORE_SYSTEM_ID = "cfsopscoresystem.id";

    /**
     * 根据评估活动获取该活动绩效等级配置显示
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr,
                                                                                    String valueStr) {
        // Gathers the level configurations used by the activity's nodes; if both nodes share one
        // configuration, its id appears twice, but the result map is keyed by id, so it collapses
        // to one entry.
        List<DynamicObject> allPerfLevelByActivityId = getAllPerfLevelByActivityId(activityId);
        // getLong yields a primitive long, and the cast boxes it so the stream collects a
        // List<Long>.
        List<Long> perfLevelIds =
                allPerfLevelByActivityId.stream().map(dy -> (Long) dy.getLong("id")).collect(Collectors.toList());
        return getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, keyStr, valueStr);
    }

    /**
     * Returns an empty list, not null, when the activity is not found or none of its nodes has a
     * level.
     */
    private static List<DynamicObject> getAllPerfLevelByActivityId(long activityId) {
        List<DynamicObject> resultList = new ArrayList<>(10);
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {

            // Only the workflow fields that level selection and score caching read are queried;
            // the record is set on the activity so that later "perfworkflow.xxx" paths resolve
            // against it. This must happen before getPerfLevelByNodeIdAndActivityDyn runs.
            DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE
                    .queryOne(
                            "ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem", activityDy
                                    .getLong(
                                            "perfworkflow.id"));
            activityDy.set("perfworkflow", perfWorkflow);

            DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
            // 获取当前评估流程包含的绩效节点，并获取每个节点配置的绩效等级
            for (int i = timeplanentry.size() - 1; i >= 0; i--) {
                DynamicObject entry = timeplanentry.get(i);

                if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                    DynamicObject perfLevelDyn =
                            getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityDy);
                    // Null means the form has no summary level, or the workflow does not exchange
                    // levels for the performance-summary node.
                    if (perfLevelDyn != null) {
                        resultList.add(perfLevelDyn);
                    }
                } else if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                    DynamicObject perfLevelDyn =
                            getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.PERF_SUM.getNodeId(), activityDy);
                    if (perfLevelDyn != null) {
                        resultList.add(perfLevelDyn);
                    }
                }

            }
        }

        return resultList;
    }

    /**
     * 根据流程节点id和活动获取绩效等级配置
     */
    private static DynamicObject getPerfLevelByNodeIdAndActivityDyn(long assessNodeId, DynamicObject activityDy) {
        // Stays null for an activity that is null or for any node id other than the two handled
        // ones.
        DynamicObject result = null;
        if (activityDy != null) {
            // The form is queried on every call, even when the branch taken ends up using the
            // workflow's level.
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE
                    .queryAssessFormByPk(activityDy.getLong("assessform.id"));
            if (assessNodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                // 直接取评估表绩效等级
                if (assessForm != null) {
                    result = assessForm.getDynamicObject("sumperflevel");
                }
            } else if (assessNodeId == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                // 获取绩效汇报绩效等级
                boolean isMpLevelExchange = activityDy.getBoolean("perfworkflow.ismplevelexchange");
                // When level exchange is off, the performance-summary node gets no level and null
                // is returned.
                if (isMpLevelExchange) {
                    String mpLevelSet = activityDy.getString("perfworkflow.mplevelset");
                    // If the set-up asks for the form's level but the form cannot be loaded, the
                    // workflow's own summary level is used instead.
                    if (HRStringUtils.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode(), mpLevelSet)
                            && assessForm != null) {
                        result = assessForm.getDynamicObject("sumperflevel");
                    } else {
                        result = activityDy.getDynamicObject("perfworkflow.sumperflevel");
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取绩效等级map
     */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds,
                                                                                    String keyStr, String valueStr) {
        // Keyed by level-configuration id; stays empty when no configuration loads, and ids that
        // do not load get no entry.
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] perfLevelDyns = PERF_LEVEL_ENTITY.loadDynamicObjectArray(perfLevelIds.toArray());
        if (perfLevelDyns != null && perfLevelDyns.length > 0) {
            for (DynamicObject perfLevelDyn : perfLevelDyns) {
                DynamicObjectCollection perfLevelEntry = perfLevelDyn.getDynamicObjectCollection("entryentity");
                // LinkedHashMap keeps entry-row order. For example, rows whose keyStr and valueStr
                // values are (1, "A") and (2, "B") give {"1"="A", "2"="B"}. When keys repeat, the
                // last row's value wins but keeps the first row's position, and null values become
                // the string "null".
                Map<String, String> levelEntryMap = new LinkedHashMap<>(perfLevelEntry.size());
                perfLevelEntry.forEach(dy -> {
                    String s = levelEntryMap.put(String.valueOf(dy.get(keyStr)), String.valueOf(dy.get(valueStr)));
                });
                resultMap.put(perfLevelDyn.getLong("id"), levelEntryMap);
            }
        }
        return resultMap;
    }

    /**
     * 根据流程节点id和活动获取等级map
     */
    public static Map<String, String> getLevelMapByNodeIdAndActivityId(long assessNodeId, long activityId, String keyStr,
                                                                       String valueStr) {
        // Returns an empty map when the activity, the node's level or the loaded configuration is
        // missing.
        DynamicObject perfLevelDyn = getPerfLevelByNodeIdAndActivityId(assessNodeId, activityId);

        return getLevelMapByPerfLevelDyn(perfLevelDyn, keyStr, valueStr);
    }

    /**
     * 根据流程节点id和活动获取绩效等级配置
     */
    public static DynamicObject getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        // Null when the activity is not found or when the node resolves to no level; the workflow
        // must be attached before the node-specific lookup reads its fields.
        DynamicObject result = null;
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE
                    .queryOne(
                            "ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem", activityDy
                                    .getLong(
                                            "perfworkflow.id"));
            activityDy.set("perfworkflow", perfWorkflow);
            result = getPerfLevelByNodeIdAndActivityDyn(assessNodeId, activityDy);
        }
        return result;
    }

    /**
     * 根据绩效等级配置获取等级map
     */
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr,
                                                                String valueStr) {
        // The empty default is returned when there is no level configuration; otherwise the
        // ordered map built by the loader is returned as is.
        Map<String, String> resultMap = new HashMap<>(16);
        if (perfLevelDyn != null) {
            long perfLevelId = perfLevelDyn.getLong("id");
            Map<Long, Map<String, String>> perfLevelEntryMapByPerfLevelIds =
                    getPerfLevelEntryMapByPerfLevelIds(Collections.singletonList(perfLevelId), keyStr, valueStr);
            if (perfLevelEntryMapByPerfLevelIds.containsKey(perfLevelId)) {
                resultMap = perfLevelEntryMapByPerfLevelIds.get(perfLevelId);
            }

        }
        return resultMap;
    }

    /**
     * Defaults of precision "2" and half-up rounding are written first, so they remain if the
     * activity or its form is missing. The node-presence flags are cached only when the activity
     * is found.
     */
    public static void cacheScoreConfig(IFormView view, long activityId) {
        view.getPageCache().put("numAccuracy", "2");
        view.getPageCache().put("scaleType", ScalaTypeEnum.ROUND_HALF_UP.getValue());
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        // 是否包含评估过程汇总节点
        boolean isContainEval = false;
        // 是否包含绩效汇报节点
        boolean isContainMp = false;
        if (activityDy != null) {
            DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE
                    .queryOne(
                            "ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem", activityDy
                                    .getLong(
                                            "perfworkflow.id"));
            activityDy.set("perfworkflow", perfWorkflow);
            // 缓存是否包含评估过程汇总节点、绩效汇报节点
            DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
            // Only the two flags are set, so the order of the rows does not matter here.
            for (int i = timeplanentry.size() - 1; i >= 0; i--) {
                DynamicObject entry = timeplanentry.get(i);
                if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                    isContainEval = true;
                } else if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                    isContainMp = true;
                }
            }
            view.getPageCache().put("isContainEval", String.valueOf(isContainEval));
            view.getPageCache().put("isContainMp", String.valueOf(isContainMp));
            // 缓存评估表的分数配置
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE
                    .queryAssessFormByPk(activityDy.getLong("assessform.id"));
            // Form values overwrite the defaults written above; nothing changes when the form is
            // null.
            cacheScoreConfigByAssessForm(view, assessForm);
            // 如果是以绩效汇报为准，此处再添加绩效汇报缓存,以绩效计算规则为准
            if (isContainMp && !isContainEval) {
                String mpNumAccuracy = activityDy.getString("perfworkflow.mpnumaccuracy");
                String mpScaleType = activityDy.getString("perfworkflow.mpscaletype");
                if (HRStringUtils.isNotEmpty(mpNumAccuracy)) {
                    view.getPageCache().put("numAccuracy", mpNumAccuracy);
                    view.getPageCache().put("mpNumAccuracy", mpNumAccuracy);
                }
                if (HRStringUtils.isNotEmpty(mpScaleType)) {
                    view.getPageCache().put("scaleType", mpScaleType);
                    view.getPageCache().put("mpScaleType", mpScaleType);
                }
            }
        }
    }

    /**
     * Writes the form id, precision, rounding and the final score range. The sop-prefixed copies
     * keep the form's own values because cacheScoreConfig may later overwrite numAccuracy and
     * scaleType.
     */
    private static void cacheScoreConfigByAssessForm(IFormView view, DynamicObject assessForm) {
        if (assessForm != null) {
            view.getPageCache().put("assessFormId", String.valueOf(assessForm.getLong("id")));

            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");

            view.getPageCache().put("numAccuracy", numAccuracy);
            view.getPageCache().put("scaleType", scaleType);

            // 将评估表 总分数精度、小数点位信息缓存，供后面 评估表 计算分数配置前缀命名 sop[e][m][mp]
            view.getPageCache().put("sopNumAccuracy", numAccuracy);
            view.getPageCache().put("sopScaleType", scaleType);

            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            String limitmaxscore = assessForm.getString("limitmaxscore");
            String limitminscore = assessForm.getString("limitminscore");
            // The score system's range is the starting value; the branches below replace it when
            // the form sets a limit.
            String maxscore = scoresystem.getString("maxscore");
            String minscore = scoresystem.getString("minscore");

            String evaSumLimit = assessForm.getString("evasumlimit");

            // 获取最终 规则计算应用处理最高、最低得分范围（以评估表规则规则限制为准，如未限制，则以评分系统为准）

            if (!(HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit,
                    EvaSumLimit.SUM_LIMIT.getValue()))) {

                if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                    // 指定总得分范围
                    maxscore = limitmaxscore;
                    // Appointed limits are taken from the form as stored strings, with no rounding
                    // applied.
                    minscore = limitminscore;
                } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                    // 加减分范围
                    DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
                    // Only the first area row whose region key equals the plus-minus area key is
                    // used; without such a row, the score system range is kept.
                    List<DynamicObject> plusMinusList = areaEntry.stream()
                            .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK
                                    .equals(entry.getDynamicObject("areareg").getPkValue())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(plusMinusList)) {
                        Long areaConf = plusMinusList.get(0).getLong("areaconf");
                        // 获取加减分配置
                        DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);

                        // The limits are added as stored, so their signs decide the direction. For
                        // example, a score system of 0–100 with pluslimit 10 and minuslimit -5
                        // gives a range of -5 to 110.
                        BigDecimal maxScore = (scoresystem.getBigDecimal("maxscore"))
                                .add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                        BigDecimal minScore = (scoresystem.getBigDecimal("minscore"))
                                .add(plusMinusConfigDy.getBigDecimal("minuslimit"));

                        maxscore = maxScore.toString();
                        minscore = minScore.toString();
                    }

                } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue())) {
                    // 加权比例范围
                    BigDecimal limitMaxRatio = assessForm.getBigDecimal("limitmaxratio");
                    if (limitMaxRatio != null) {
                        // Only the maximum changes; the minimum keeps the score system value. For
                        // example, max 100, ratio 120, precision "2" and half-up give 100×120/100
                        // = 120, which is cached as "120.00".
                        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").multiply(limitMaxRatio)
                                .divide(new BigDecimal(100)).setScale(Integer.parseInt(numAccuracy),
                                        ScalaTypeEnum.get(scaleType).getType());
                        maxscore = maxScore.toString();
                    }
                }
            } else {
                maxscore = scoresystem.getString("maxscore");
                minscore = scoresystem.getString("minscore");
            }

            // Written after all branches so that whichever range was chosen is the one cached.
            view.getPageCache().put("maxscore", maxscore);
            view.getPageCache().put("minscore", minscore);

            // 将评估表 总分最高、最低得分范围，供后面 评估表 计算最高、最低分前缀命名 sop[e][m][mp]
            view.getPageCache().put("sopmaxscore", maxscore);
            view.getPageCache().put("sopminscore", minscore);

            // 设置分值范围内取值扩展
            ObjEvaluationUtils.ExtPointSetScope(assessForm, view);
        }

    }

    /**
     * 计算绩效等级
     */
    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        // Finds the first score-map row for the given score system, then returns the seq of the
        // first band the score falls in. Returns an empty string when there is no mapping row,
        // when the mapping type is "20", or when no band matches.
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        // 获取对应的 绩效等级 -【评分系统对应分数-绩效等级（字典）】
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
                scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}],"
                            + " sumPerfLevelId[{}]", scoreSystemId,
                    sumPerfLevelId);
            return "";
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            // A band bound that is null or zero is not checked, so a band with minimum 0 accepts
            // any score below its maximum. Operation "10" is a strict comparison, "20" is
            // inclusive, and any other value leaves that side passing.
            boolean maxCompare = true;
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(score) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = score.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            // Example: a band with max 90 ("20") and min 80 ("10") matches 85 because 90 ≥ 85 and
            // 85 > 80. A score of 80 fails the strict minimum and moves on to the next band, so
            // band order decides ties at shared bounds.
            if (maxCompare && minCompare) {
                // 最大范围比较和最小范围比较都满足时，返回确定的绩效等级
                return scoreLevelMap.getString("seq");
            }
        }
        // Reached when no band accepts the score, such as a score above every band's maximum.
        return "";
    }
}
