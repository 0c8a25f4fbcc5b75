/*
 * Provides the helpers around summary results: the to-be-summarized rule (as a query filter and as
 * a per-object check that mirror each other), the not-summary action, the activity's result
 * settings and the mapping of level sequence numbers to names. It also covers score range checks,
 * modify logs and the formatting of export rows. Settings come from the activity's perfworkflow,
 * and the assess form is used for the summary level and score system where the workflow defers to
 * it or lacks one. Level names are read from the entryentity rows of an hbss_perflevel record and
 * keyed by seq, optionally prefixed by the level id. The package-level statics PERF_SUM_NODE,
 * notInToBeMessage and ref are also used by PerfSumDomainService.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 绩效结果汇总的结果领域服务：汇总结果处理设置（小数位、等级）、待汇总范围、不汇总、结果修改日志和引出
 */
public class PerfSumResultDomainService {

    private static final PerfSumResultDomainService INSTANCE = new PerfSumResultDomainService();

    /**
     * 结果汇总节点
     */
    static final long PERF_SUM_NODE = AssessNodeStatusEnum.MPING.getNodeId();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper calcItemHelper = new HRBaseServiceHelper("epa_mpcalcitem");

    private final HRBaseServiceHelper perfLevelHelper = new HRBaseServiceHelper("hbss_perflevel");

    private PerfSumResultDomainService() {
    }

    public static PerfSumResultDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动（含其考核流程 perfworkflow）
     */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
    }

    /**
     * 评估对象（含汇总结果字段），可修改后保存
     */
    public DynamicObject[] queryEvalObjWithMpResultById(List<Long> evalObjIds) {
        return evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    /**
     * 待汇总列表的条件：已完成上一节点（节点序号为 nodeIndex-1 且节点状态为已完成）或已在结果汇总节点进行中的对象；
     * 结果汇总为首个节点时为未开始的对象
     */
    public QFilter getToBePerfSumCommonFilter(int nodeIndex) {
        // For nodeIndex 3, the previous-node part matches objects with nodeindex 2 and nodestatus
        // COMPLETED; for nodeIndex 1, it matches only objects whose assessstaus is JOINED.
        QFilter preFilter = nodeIndex == 1 ? new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())
                : new QFilter("nodeindex", "=", nodeIndex - 1).and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
        // Objects already in progress at the summary node stay listed whatever their nodeindex, so
        // they can be recalculated.
        return preFilter.or(new QFilter("assessnode", "=", PERF_SUM_NODE)
                .and("nodestatus", "=", AssessNodeStatusEnum.MPING.getStatus()));
    }

    /**
     * 评估对象是否已不在待汇总列表
     */
    public boolean checkEvaObjNotInToBeMP(int nodeIndex, DynamicObject evalObj) {
        // A null or exited object is never in the list.
        if (evalObj == null || AssessStausEnum.Exited.getStatus().equals(evalObj.getString("assessstaus"))) {
            return true;
        }
        String nodeStatus = evalObj.getString("nodestatus");
        // This check comes before the nodeIndex rules, matching the OR branch of
        // getToBePerfSumCommonFilter.
        if (evalObj.getLong("assessnode") == PERF_SUM_NODE && AssessNodeStatusEnum.MPING.getStatus().equals(nodeStatus)) {
            return false;
        }
        if (nodeIndex == 1) {
            return !AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"));
        }
        // For example, with nodeIndex 3 an object at nodeindex 2 whose status is not COMPLETED is
        // out.
        return evalObj.getInt("nodeindex") != nodeIndex - 1 || !AssessStausEnum.COMPLETED.getStatus().equals(nodeStatus);
    }

    /**
     * 考核活动中待汇总的评估对象（给出id时只取这些）
     */
    public DynamicObject[] queryToBePerfSumObj(Long activityId, Integer nodeIndex, List<Long> evalObjIds) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("activity", "=", activityId));
        filters.add(getToBePerfSumCommonFilter(nodeIndex));
        // A null or empty id list means all to-be-summarized objects of the activity.
        if (evalObjIds != null && !evalObjIds.isEmpty()) {
            filters.add(new QFilter("id", "in", evalObjIds));
        }
        return evalObjHelper.query(filters.toArray(new QFilter[0]));
    }

    /**
     * 不汇总：评估对象不计算汇总结果，直接完成结果汇总节点
     *
     * @return 每个失败对象一条原因
     */
    public List<String> notSummary(IFormView view, DynamicObject[] evalObjs) {
        // The node index comes from the form's custom parameter nodeindex.
        int nodeIndex = (int) view.getFormShowParameter().getCustomParam("nodeindex");
        List<String> failMessages = new ArrayList<>(10);
        for (DynamicObject evalObj : evalObjs) {
            if (checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failMessages.add(notInToBeMessage(evalObj));
                continue;
            }
            // Score, level and generation way are cleared, so no summary result remains and the
            // end way records NOT_SUMMARY.
            evalObj.set("mpsop", null);
            evalObj.set("mplop", null);
            evalObj.set("mpsopgenway", null);
            evalObj.set("mpsopendway", MpSopEndWayEnum.NOT_SUMMARY.getCode());
            PerfSumDomainService.getInstance().completeSummaryNode(evalObj, nodeIndex);
        }
        return failMessages;
    }

    static String notInToBeMessage(DynamicObject evalObj) {
        return ResManager.loadKDString("{0} {1}：评估对象已不在结果汇总-待汇总列表，操作失败", "PerfSumResultDomainService_0",
                "opmc-epa-business", evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"));
    }

    /**
     * 考核活动的汇总结果处理设置：小数位与取位方式取考核流程的汇总设置（默认2位、四舍五入）；
     * scaleOnly 为false时再取汇总等级（流程开启等级转换时：与评估表单一致取表单的汇总等级，否则取流程的）及评分体系的分数范围
     */
    public PerfSumResultSetBo getPerfSumDataDealSetByActivityId(Long activityId, boolean scaleOnly) {
        PerfSumResultSetBo setBo = new PerfSumResultSetBo();
        DynamicObject activity = activityId == null ? null : new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        DynamicObject workFlow = activity == null ? null
                : new HRBaseServiceHelper("epa_perfworkflow").loadSingle(DynamicObjectRefUtils.toId(activity.get("perfworkflow")));
        String numAccuracy = workFlow == null ? null : workFlow.getString("mpnumaccuracy");
        // The defaults are "2" decimal places when the workflow is missing or the value is empty,
        // and scale type "1" when the type is not a known ScalaTypeEnum value.
        setBo.setNumAccuracy(HRStringUtils.isEmpty(numAccuracy) ? "2" : numAccuracy);
        String scaleType = workFlow == null ? null : workFlow.getString("mpscaletype");
        setBo.setScaleType(ScalaTypeEnum.get(scaleType) == null ? "1" : scaleType);
        // Callers that need only the scale settings skip loading the assess form, the levels and
        // the score system.
        if (scaleOnly) {
            return setBo;
        }
        DynamicObject assessForm = activity == null ? null
                : new HRBaseServiceHelper("epa_assessform").loadSingle(DynamicObjectRefUtils.toId(activity.get("assessform")));
        long perfLevelId = getSumPerfLevelId(workFlow, assessForm);
        if (perfLevelId != 0L) {
            setBo.setPerfLevelId(perfLevelId);
            // The level name map is keyed by seq with no prefix, which is the form that export and
            // getLevelName look up.
            setBo.setLevelNameMap(levelNames(perfLevelId, ""));
        }
        // The workflow's score system takes precedence; the assess form's is used only when the
        // workflow has none.
        long scoreSystemId = workFlow == null ? 0L : DynamicObjectRefUtils.toId(workFlow.get("scoresystem"));
        if (scoreSystemId == 0L && assessForm != null) {
            scoreSystemId = DynamicObjectRefUtils.toId(assessForm.get("scoresystem"));
        }
        DynamicObject scoreSystem = scoreSystemId == 0L ? null : new HRBaseServiceHelper("hbss_scoresystem").loadSingle(scoreSystemId);
        setBo.setScoreSystemId(scoreSystem == null ? null : scoreSystemId);
        // Without a score system, both bounds are the string "0" and the score system id is null.
        setBo.setMaxScore(scoreSystem == null ? "0" : scoreSystem.getBigDecimal("maxscore").toPlainString());
        setBo.setMinScore(scoreSystem == null ? "0" : scoreSystem.getBigDecimal("minscore").toPlainString());
        return setBo;
    }

    /**
     * 汇总等级：考核流程开启等级转换时，与评估表单一致取表单的汇总等级，自定义取流程的汇总等级；否则没有（0）
     */
    private static long getSumPerfLevelId(DynamicObject workFlow, DynamicObject assessForm) {
        // With level conversion off, or with no workflow, there is no summary level.
        if (workFlow == null || !workFlow.getBoolean("ismplevelexchange")) {
            return 0L;
        }
        // If the setting is same-as-assess-form but no form is loaded, the workflow's own
        // sumperflevel is used.
        if (MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode().equals(workFlow.getString("mplevelset")) && assessForm != null) {
            return DynamicObjectRefUtils.toId(assessForm.get("sumperflevel"));
        }
        return DynamicObjectRefUtils.toId(workFlow.get("sumperflevel"));
    }

    /**
     * 考核流程与评估表单下汇总等级序号对应的等级名称
     */
    public String getMpLevelName(long perfWorkFlowId, long assessFormId, String mplop) {
        DynamicObject workFlow = new HRBaseServiceHelper("epa_perfworkflow").loadSingle(perfWorkFlowId);
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        return getLevelName(getSumPerfLevelId(workFlow, assessForm), mplop);
    }

    /**
     * 绩效等级中该序号的等级名称，没有时为空
     */
    public String getLevelName(long perfLevelId, String seq) {
        // Returns null when the level has no entry with that seq, or when the level id is 0.
        return levelNames(perfLevelId, "").get(seq);
    }

    /**
     * 评估对象各计算项的等级："等级id_序号" -> 等级名称
     */
    public Map<String, String> getLevelSeq2NameMapByEvaObjId(Long evalObjId) {
        return levelNamesOfItems(calcItemHelper.query(new QFilter[]{new QFilter("evaobj", "=", evalObjId)}));
    }

    /**
     * 考核活动所有评估对象计算项的等级："等级id_序号" -> 等级名称
     */
    public Map<String, String> getLevelSeq2NameMapByActivityId(Long activityId) {
        return levelNamesOfItems(calcItemHelper.query(new QFilter[]{new QFilter("evaobj.activity", "=", activityId)}));
    }

    private Map<String, String> levelNamesOfItems(DynamicObject[] calcItems) {
        // The LinkedHashSet loads each level once; the "id_" key prefix keeps equal seqs of
        // different levels apart, so level 101 with seq "2" becomes "101_2".
        Set<Long> perfLevelIds = new LinkedHashSet<>();
        for (DynamicObject calcItem : calcItems) {
            long perfLevelId = DynamicObjectRefUtils.toId(calcItem.get("perfleve"));
            if (perfLevelId != 0L) {
                perfLevelIds.add(perfLevelId);
            }
        }
        Map<String, String> names = new HashMap<>(16);
        for (Long perfLevelId : perfLevelIds) {
            names.putAll(levelNames(perfLevelId, perfLevelId + "_"));
        }
        return names;
    }

    /**
     * 绩效等级的等级：前缀+序号 -> 等级名称
     */
    private Map<String, String> levelNames(long perfLevelId, String keyPrefix) {
        Map<String, String> names = new HashMap<>(16);
        // An id of 0 gives an empty map without a query.
        DynamicObject perfLevel = perfLevelId == 0L ? null : perfLevelHelper.loadSingle(perfLevelId);
        if (perfLevel != null) {
            for (DynamicObject level : perfLevel.getDynamicObjectCollection("entryentity")) {
                names.put(keyPrefix + level.getString("seq"), level.getString("levelname"));
            }
        }
        return names;
    }

    /**
     * 汇总得分是否在可存的分数范围内
     */
    public boolean validMpSop(BigDecimal score) {
        // Both bounds are inclusive.
        return score.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) >= 0 && score.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) <= 0;
    }

    /**
     * 汇总等级能否按分数得出：评分体系与汇总等级都已设置，且等级设置了分数段（minscore/maxscore）
     */
    public boolean isScoreMappingLeval(Long scoreSystemId, Long sumPerfLevelId) {
        // Null or zero ids on either side mean no score mapping.
        if (scoreSystemId == null || scoreSystemId == 0L || sumPerfLevelId == null || sumPerfLevelId == 0L) {
            return false;
        }
        DynamicObject perfLevel = perfLevelHelper.loadSingle(sumPerfLevelId);
        // One entry with both bounds set is enough.
        return perfLevel != null && perfLevel.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(level -> level.get("minscore") != null && level.get("maxscore") != null);
    }

    /**
     * 分数所在分数段的等级（绩效等级分录id），没有时为空
     */
    public String calcLevelByScore(long sumPerfLevelId, long scoreSystemId, BigDecimal score) {
        // Returns the entry primary key as text, not the seq; the score system id does not affect
        // the lookup.
        DynamicObject level = levelOfScore(sumPerfLevelId, score);
        return level == null ? null : String.valueOf(level.getPkValue());
    }

    /**
     * 分数所在分数段（minscore ≤ 分数 ≤ maxscore）的等级分录
     */
    DynamicObject levelOfScore(long perfLevelId, BigDecimal score) {
        DynamicObject perfLevel = perfLevelHelper.loadSingle(perfLevelId);
        if (perfLevel == null || score == null) {
            return null;
        }
        // Entries are scanned in order and the first inclusive match wins, so with ranges 0–60 and
        // 60–80 a score of 60 gets the first; entries missing a bound are ignored.
        for (DynamicObject level : perfLevel.getDynamicObjectCollection("entryentity")) {
            if (level.get("minscore") != null && level.get("maxscore") != null
                    && score.compareTo(level.getBigDecimal("minscore")) >= 0 && score.compareTo(level.getBigDecimal("maxscore")) <= 0) {
                return level;
            }
        }
        return null;
    }

    /**
     * 记下汇总结果的修改（手工修改或引入）：每个评估对象一条修改日志
     */
    public void addMpResultModifyLog(DynamicObjectCollection evalObjs, Map<Long, Object> reasonMap, MpSopGenWayEnum genWay) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("epa_mpmodifylog");
        // Each object gets one log holding its current score and level and the given generation
        // way; all logs are saved in one batch.
        List<DynamicObject> logs = new ArrayList<>(evalObjs.size());
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            log.set("evalobj", evalObj.getLong("id"));
            log.set("activity", DynamicObjectRefUtils.toId(evalObj.get("activity")));
            log.set("mpsop", evalObj.get("mpsop"));
            log.set("mplop", evalObj.get("mplop"));
            log.set("mpsopgenway", genWay.getCode());
            // The reason is looked up by object id; a null map gives no reason.
            log.set("reason", reasonMap == null ? null : reasonMap.get(evalObj.getLong("id")));
            log.set("modifier", RequestContext.get().getCurrUserId());
            log.set("modifytime", new Date());
            logs.add(log);
        }
        logHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 引出汇总结果：汇总得分按活动的小数位与取位方式，汇总等级由序号换为等级名称（活动id来自引出参数 activityId）
     */
    public void assembleMpResultExport(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // The activity id is read from the export's extra JSON parameters; if it is missing, the
        // settings fall back to the defaults with no workflow.
        JSONObject extParams = JSON.parseObject(args.getExtParams());
        Long activityId = extParams == null || HRStringUtils.isEmpty(extParams.getString("activityId")) ? null
                : Long.valueOf(extParams.getString("activityId"));
        PerfSumResultSetBo setBo = getPerfSumDataDealSetByActivityId(activityId, false);
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            for (Map<String, Object> cell : row.values()) {
                Object value = cell.get("val");
                // Empty cells keep their value.
                if (value == null || HRStringUtils.isEmpty(value.toString())) {
                    continue;
                }
                if ("mpsop".equals(cell.get("key"))) {
                    // The score text is parsed and rescaled; with 2 decimal places under half-up
                    // rounding, "85.456" becomes "85.46".
                    cell.put("val", scale(new BigDecimal(value.toString()), setBo).toPlainString());
                } else if ("mplop".equals(cell.get("key"))) {
                    // The stored seq is replaced by its level name; a seq that is not in the map
                    // becomes null.
                    cell.put("val", setBo.getLevelNameMap().get(value.toString()));
                }
            }
        }
    }

    /**
     * 按小数位与取位方式处理分数
     */
    static BigDecimal scale(BigDecimal score, PerfSumResultSetBo setBo) {
        // The decimal places are parsed from text, and the rounding comes from the ScalaTypeEnum
        // entry for the scale type.
        return score.setScale(Integer.parseInt(setBo.getNumAccuracy()), ScalaTypeEnum.get(setBo.getScaleType()).getType());
    }

    /**
     * 基础资料引用（只带id）
     */
    static DynamicObject ref(String entity, long id) {
        // An empty object of the entity with only its id set, used as a reference field value when
        // building records.
        DynamicObject ref = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        ref.set("id", id);
        return ref;
    }
}
