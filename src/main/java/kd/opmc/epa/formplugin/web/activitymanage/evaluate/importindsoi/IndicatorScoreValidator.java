/*
 * Checks the business rules for an import of indicator scores belonging to one assessment
 * activity. validate runs the checks in a fixed order: activity, performance file number, area
 * name, indicator name, the assessment object's status, then the score. The first four checks add
 * an error type to a shared busValidates list, and the status and indicator-name checks run only
 * while that list is still empty. Every check finds database rows in indicatorMap, whose key is
 * file number + area name + indicator name. Messages go through writeRowlog, which ignores rows of
 * other activities. Rows left without errors then get a success message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.constants.IndScoreImportConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.IndImportErrorTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;

/**
 * 导入指标得分 业务规则校验
 */
public class IndicatorScoreValidator extends AbstractValidateHandler implements IndScoreImportConstants {

    //应用服务类实例
    private static final IndicatorScoreImportApplicationService APP_SERVICE = IndicatorScoreImportApplicationService.getInstance();
    /**
     * Used only by validateObjAssessStatus, and only item1 of the tuple it returns is read.
     */
    private static final ActEvalObjManageDomainService EVAL_OBJ_DOMAIN = ActEvalObjManageDomainService.getInstance();

    /**
     * Records score strings that fail to parse and any exception from the score check.
     */
    private static final Log LOGGER = LogFactory.getLog(IndicatorScoreValidator.class);
    
    /**
     * Field paths for the score-system bounds, read from the form or from the area plan by the
     * weighted bound check.
     */
    public static final String MAX_SCORE = "scoresystem.maxscore";
    public static final String MIN_SCORE = "scoresystem.minscore";

    /**
     * 活动ID
     */
    private final Long activityId;

    /**
     * 数据库所有的指标信息
     * key为: 档案编码+区域名称+指标名称
     */
    private final Map<String, DynamicObject> indicatorMap;

    /**
     * The map is kept as given, not copied. Its keys must be built exactly like getIndicatorKey
     * builds them, with plain concatenation and no separator, for example "F001" + "AreaA" +
     * "Ind1" gives "F001AreaAInd1".
     */
    public IndicatorScoreValidator(Long activityId, Map<String, DynamicObject> indicatorMap) {
        this.activityId = activityId;
        this.indicatorMap = indicatorMap;
    }

    /**
     * 设置校验扩展时机
     * @return 前后置
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Places this handler in the AFTER slot of the import framework's validator ordering.
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * 导入数据业务校验
     * @param list        待校验的数据
     * @param importLog   日志
     */
    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // A null or empty batch gets no checks and no success messages.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }

        // Each check whose rows fail appends one error type here. validateIndicatorName and
        // validateObjAssessStatus skip all of their work when the list is not empty, so the checks
        // must keep this order.
        List<IndImportErrorTypeEnum> busValidates = new ArrayList<>(10);
        //本月考核活动校验
        this.validateActivity(list, importLog, busValidates);

        //数据范围档案编码校验
        this.validatePerfFile(list, importLog, busValidates);

        //区域名称校验
        this.validateAreaName(list, importLog, busValidates);

        //指标名称校验
        this.validateIndicatorName(list, importLog, busValidates);

        //待评和评估中状态校验
        this.validateObjAssessStatus(list, importLog, busValidates);

        //指标得分校验
        try {
            // Any exception from the score check is logged and passed on, so no row is marked as
            // correctly validated when the score check did not finish.
            this.validateIndicatorIecs(list, importLog);
        } catch (Exception e) {
            // Failures are written to the log here, but the exception still reaches the caller.
            LOGGER.error(e);
            throw e;
        }

        //最终合格的数据设置为成功
        if (list.size() > 0 && importLog.getRowErrors().size() > 0) {
            // Only the first row's sheet is looked up, so every row is matched against that one
            // sheet's error map by its start index.
            Map<Integer, ImportRowErrorLog> errorLogMap =
                    importLog.getRowErrors().get(list.get(0).getSheetName());
            // The success message is written only when this sheet already has at least one error.
            // For example, if rows 5 and 7 have errors, row 6 in the same batch gets the success
            // message. A batch with no errors gets no success messages at all.
            if (errorLogMap != null && errorLogMap.size() > 0) {
                Set<Integer> errorLine = errorLogMap.keySet();
                for (ImportBillData data : list) {
                    if (!errorLine.contains(data.getStartIndex())) {
                        // Written directly rather than through writeRowlog, so rows of other
                        // activities without errors also get the success message.
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("数据校验正确", "IndicatorScoreValidator_0", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 待评和评估中状态校验
     *
     * @param list      导入数据
     * @param importLog 日志
     */
    private void validateObjAssessStatus(List<ImportBillData> list, ImportLog importLog,
                                         List<IndImportErrorTypeEnum> busValidates) {
        // Runs only when none of the activity, file, area or indicator-name checks recorded an
        // error type.
        if (busValidates.size() == 0) {
            // Queried once for the whole batch. Only item1 is used, and it is combined with each
            // row's own assessment status.
            Tuple<Boolean, Boolean> booleanBooleanTuple = EVAL_OBJ_DOMAIN.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);

            // The status of the node returned for this activity and the EVALUATING node id is one
            // of the positions a row may be in.
            Long lastNode = APP_SERVICE.queryLastActNode(activityId, AssessNodeStatusEnum.EVALUATING.getNodeId());
            AssessNodeStatusEnum lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNode);

            for (ImportBillData data : list) {
                String indicatorKey = this.getIndicatorKey(data);
                DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
                // Rows whose key has no database indicator are skipped silently, because the
                // earlier checks cover them.
                if (indicatorDy == null) {
                    continue;
                }

                long nodeId = indicatorDy.getLong("actevalobj.assessnode.id");
                String nodeStatus = indicatorDy.getString("actevalobj.nodestatus");
                String assessStatus = indicatorDy.getString("actevalobj.assessstaus");
                // A completed object counts as valid only when item1 is true and its assessment
                // status equals COMPLETED.
                boolean isLastNodeAndCompleted = booleanBooleanTuple.item1 && assessStatus.equals(AssessStausEnum.COMPLETED.getStatus());
                AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, nodeStatus);
                // A row is flagged only when its node status matches none of the four accepted
                // cases: the last-node status, evaluating, evaluated, or completed on the last
                // node.
                if (nodeStatusEnum != lastNodeStatus
                        && nodeStatusEnum != AssessNodeStatusEnum.EVALUATING //评估中
                        && nodeStatusEnum != AssessNodeStatusEnum.EVALUATED //评估结束
                        && !isLastNodeAndCompleted
                ) {
                    this.writeRowlog(importLog, data, ResManager.loadKDString(
                            "评估对象已不在绩效评估环节",
                            "IndicatorScoreValidator_1", "opmc-epa-formplugin", new Object[0]));
                }

                //档案状态校验
                String resSyncStatus = indicatorDy.getString("actevalobj.ressyncstatus");
                // The archive check is independent of the node check, so one row can get both
                // messages.
                if (ResSyncStatusEnum.ARCHIVED.getCode().equals(resSyncStatus)) {
                    this.writeRowlog(importLog, data, ResManager.loadKDString(
                            "评估对象已归档",
                            "IndicatorScoreValidator_2", "opmc-epa-formplugin", new Object[0]));
                }

                //待评和评估中状态-工号及姓名校验
                JSONObject personJson = data.getData().getJSONObject("epa_objimportscoreind")
                        .getJSONObject("person");
                // The number and name checks run only when the imported row carries a person
                // object. Each field is compared on its own and writes its own message.
                if (personJson != null) {
                    if (!HRStringUtils.equals(indicatorDy.getString("person.number"), personJson.getString("number"))) {
                        this.writeRowlog(importLog, data, ResManager.loadKDString(
                                "第E列工号与绩效档案不符",
                                "IndicatorScoreValidator_3", "opmc-epa-formplugin", new Object[0]));

                    }
                    if (!HRStringUtils.equals(indicatorDy.getString("person.name"), personJson.getString("name"))) {
                        this.writeRowlog(importLog, data, ResManager.loadKDString(
                                "第F列姓名与绩效档案不符",
                                "IndicatorScoreValidator_4", "opmc-epa-formplugin", new Object[0]));
                    }
                }

                //待评和评估中状态-行政组织校验
                JSONObject adminOrgJson = data.getData().getJSONObject("epa_objimportscoreind")
                        .getJSONObject("affiliateadminorg");
                // The administrative organization name is compared only when the row carries that
                // object.
                if (adminOrgJson != null &&
                        !HRStringUtils.equals(indicatorDy.getString("affiliateadminorg.name"), adminOrgJson.getString("name"))) {
                    this.writeRowlog(importLog, data, ResManager.loadKDString(
                            "第G列挂靠行政组织行政组织名称与绩效档案不符",
                            "IndicatorScoreValidator_5", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 校验指标得分
     *
     * @param list      导入数据
     * @param importLog 日志
     */
    private void validateIndicatorIecs(List<ImportBillData> list, ImportLog importLog) {
        //指标评估方式校验：按考核表的评估方式校验
        DynamicObject formDy = APP_SERVICE.queryFormByActivity(activityId);
        // The evaluation way comes from the activity's form. Any value other than SCORE puts an
        // error on every row and skips the decimal-place and bound checks.
        EvalWayEnum evalWay = EvalWayEnum.getEvalWay(formDy.getString("evalway"));
        if (evalWay != EvalWayEnum.SCORE) {
            for (ImportBillData data : list) {
                this.writeRowlog(importLog, data, ResManager.loadKDString(
                        "指标评估方式不为评分，不允许导入指标得分",
                        "IndicatorScoreValidator_6", "opmc-epa-formplugin", new Object[0]));
            }
            return;
        }

        //查询考核区域的考核方案，key为考核方案ID
        Map<Long, DynamicObject> confDyMap = this.queryAreaConf();
        // The maximum number of decimal places allowed. With numAccuracy = 2, "3.125" has a scale
        // of 3 and is flagged, while "3.10" (scale 2) and "3" (scale 0) pass.
        int numAccuracy = formDy.getInt("numaccuracy");
        for (ImportBillData data : list) {
            String iecsStr = data.getData().getJSONObject("epa_objimportscoreind")
                    .getString("iecs");
            BigDecimal iecs;
            // A missing value makes the BigDecimal constructor throw, and so does an unparsable
            // one. Either way the row is logged and skipped here and in both bound checks, and no
            // row message is written for it.
            try {
                iecs = new BigDecimal(iecsStr);
            } catch (Exception e) {
                LOGGER.error(e);
                continue;
            }
            int scale = iecs.scale();
            if (numAccuracy < scale) {
                this.writeRowlog(importLog, data, ResManager.loadKDString(
                        "第J列指标得分小数位不满足评估表的要求{0}位",
                        "IndicatorScoreValidator_7", "opmc-epa-formplugin", new Object[]{numAccuracy}));
            }
        }

        // Rows that fail the decimal check are still checked against the bounds. Only the SUM and
        // WEIGHT ways have a bound check, and any other way leaves the score range unchecked.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(formDy.getString("scorecalcway"));
        //指标得分上下限校验
        if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
            // For SUM, each row's range comes from the score of its own indicator.
            this.validateScoreLimitOfSum(list, importLog, confDyMap, numAccuracy);
        } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
            // For WEIGHT, each row's range comes from the score-system bounds of the form or of
            // the area plan.
            this.validateScoreLimitOfWeight(list, importLog, formDy, confDyMap, numAccuracy);
        }
    }

    /**
     * 校验指标得分上下限-加权
     *
     * @param list         导入数据
     * @param importLog    日志
     * @param formDy       表单
     * @param confDyMap    考核区域方案
     * @param numAccuracy  评估表保留位数
     */
    private void validateScoreLimitOfWeight(List<ImportBillData> list, ImportLog importLog, DynamicObject formDy,
                                            Map<Long, DynamicObject> confDyMap, int numAccuracy) {
        // When the form is set to "1", its own score-system bounds apply to every row. Otherwise
        // each row uses the bounds of its area plan.
        boolean isSameScoreSystem = "1".equals(formDy.getString("consistentwitharea"));//强制与考核区域保持一致
        for (ImportBillData data : list) {
            String indicatorKey = this.getIndicatorKey(data);
            DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
            if (indicatorDy == null) {
                continue;
            }
            DynamicObject confDy = this.getConfDy(confDyMap, indicatorDy);

            BigDecimal maxScore, minScore;
            if (isSameScoreSystem) {
                maxScore = formDy.getBigDecimal(MAX_SCORE);
                minScore = formDy.getBigDecimal(MIN_SCORE);
            } else {
                maxScore = confDy.getBigDecimal(MAX_SCORE);
                minScore = confDy.getBigDecimal(MIN_SCORE);
            }
            // The reversed-points flag is always read from the area plan, even when the bounds
            // come from the form.
            boolean reversePoints = confDy.getBoolean("reversepoints");
            if (reversePoints) {
                //积分倒扣
                minScore = maxScore.add(indicatorDy.getBigDecimal("indicator.minevalscore"));
                maxScore = maxScore.add(indicatorDy.getBigDecimal("indicator.maxevalscore"));
            }

            String iecsStr = data.getData().getJSONObject("epa_objimportscoreind")
                    .getString("iecs");
            BigDecimal iecs;
            try {
                iecs = new BigDecimal(iecsStr);
            } catch (Exception e) {
                LOGGER.error(e);
                continue;
            }

            // Both bounds are inclusive, so a score exactly equal to either bound passes.
            if (iecs.compareTo(maxScore) <= 0 && iecs.compareTo(minScore) >= 0) {
                continue;
            }
            // The bounds in the message are cut down to numAccuracy places with RoundingMode.DOWN,
            // for example 0.125 with 2 places is shown as 0.12.
            this.writeRowlog(importLog, data, ResManager.loadKDString(
                    "第J列指标得分指标得分超出评分上下限[{0}，{1}]",
                    "IndicatorScoreValidator_8", "opmc-epa-formplugin",
                    new Object[]{minScore.setScale(numAccuracy, RoundingMode.DOWN), maxScore.setScale(numAccuracy, RoundingMode.DOWN)}));
        }
    }

    /**
     * 校验指标得分上下限-求和
     *
     * @param list         导入数据
     * @param importLog    日志
     * @param confDyMap    考核区域方案
     * @param numAccuracy  评估表保留位数
     */
    private void validateScoreLimitOfSum(List<ImportBillData> list, ImportLog importLog,
                                         Map<Long, DynamicObject> confDyMap, int numAccuracy) {
        for (ImportBillData data : list) {
            String indicatorKey = this.getIndicatorKey(data);
            DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
            if (indicatorDy == null) {
                continue;
            }
            DynamicObject confDy = this.getConfDy(confDyMap, indicatorDy);

            // Both bounds start from the indicator's own score before the reversed-points
            // adjustment.
            BigDecimal maxScore = indicatorDy.getBigDecimal("indicator.indctrscore");
            BigDecimal minScore = indicatorDy.getBigDecimal("indicator.indctrscore");
            boolean reversePoints = confDy.getBoolean("reversepoints");
            // With reversed points, indctrscore 10, minevalscore -5 and maxevalscore 5 give [5,
            // 15]. Without them, indctrscore 10 gives [0, 10].
            if (reversePoints) {
                //积分倒扣
                maxScore = maxScore.add(indicatorDy.getBigDecimal("indicator.maxevalscore"));
                minScore = minScore.add(indicatorDy.getBigDecimal("indicator.minevalscore"));
            } else {
                minScore = new BigDecimal(0);
            }

            String iecsStr = data.getData().getJSONObject("epa_objimportscoreind")
                    .getString("iecs");
            BigDecimal iecs;
            try {
                iecs = new BigDecimal(iecsStr);
            } catch (Exception e) {
                LOGGER.error(e);
                continue;
            }

            if (iecs.compareTo(maxScore) <= 0 && iecs.compareTo(minScore) >= 0) {
                continue;
            }
            this.writeRowlog(importLog, data, ResManager.loadKDString(
                    "第J列指标得分指标得分超出评分上下限[{0}，{1}]",
                    "IndicatorScoreValidator_8", "opmc-epa-formplugin",
                    new Object[]{minScore.setScale(numAccuracy, RoundingMode.DOWN), maxScore.setScale(numAccuracy, RoundingMode.DOWN)}));
        }
    }

    /**
     * 查询考核区域的考核方案，key为考核方案ID
     *
     * @return 考核区域的考核方案
     */
    private Map<Long, DynamicObject> queryAreaConf() {
        // Plan ids are collected from every indicator in the map, not only from the imported rows,
        // and all plans are fetched in one query.
        Set<Long> areaConfIdSet = indicatorMap.values().stream().map(dy -> dy.getLong("area.areaconf.id"))
                .collect(Collectors.toSet());
        //考核区域方案
        DynamicObject[] confDys = APP_SERVICE.queryNormalConfById(areaConfIdSet);
        // Collectors.toMap throws IllegalStateException if two returned plans have the same id.
        return Arrays.stream(confDys).collect(Collectors.toMap(confDy -> confDy.getLong("id"),
                Function.identity()));
    }

    private DynamicObject getConfDy(Map<Long, DynamicObject> confDyMap, DynamicObject indicatorDy) {
        // Looks the plan up by the indicator's area plan id. A plan that the query did not return
        // yields null.
        long confId = indicatorDy.getLong("area.areaconf.id");
        return confDyMap.get(confId);
    }

    /**
     * 返回指标key，用于获取数据库指标
     *
     * @return 指标key
     */
    private String getIndicatorKey(ImportBillData data) {
        // Must match the key format of indicatorMap. A missing field is joined as the text "null",
        // which then matches no key.
        return data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber")
                + data.getData().getJSONObject("epa_objimportscoreind").getString("areaname")
                + data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
    }

    /**
     * 第I列指标名称校验
     *
     * @param list      导入数据
     * @param importLog 日志
     */
    private void validateIndicatorName(List<ImportBillData> list, ImportLog importLog,
                                       List<IndImportErrorTypeEnum> busValidates) {
        // A one-element array so the lambdas below can set the error type, because a local
        // variable captured by a lambda must be effectively final.
        IndImportErrorTypeEnum[] type = new IndImportErrorTypeEnum[1];

        // Skipped entirely once an earlier check has recorded an error type.
        if (busValidates.size() == 0) {

            //档案+区域，指标集合
            Map<String, DynamicObject> copyIndicatorMap = new HashMap<>(this.indicatorMap);
            // Database indicators are grouped by file + area, and the imported rows are grouped
            // the same way. Rows with an empty area name are left out of the row groups.
            Map<String, List<DynamicObject>> dbIndGroupMap = copyIndicatorMap.values()
                    .stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("perffilenumber") + dy.getString("areaname")));
            //数据范围区域相同的数据集合
            //档案+区域，数据集合
            Map<String, List<ImportBillData>> dataGroupMap = list.stream()
                    .filter(data -> HRStringUtils.isNotEmpty(data.getData().getJSONObject("epa_objimportscoreind").getString("areaname")))
                    .collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber")
                            + data.getData().getJSONObject("epa_objimportscoreind").getString("areaname")));

            //档案，指标集合
            Map<String, List<DynamicObject>> dbIndGroupByObjMap = copyIndicatorMap.values()
                    .stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("perffilenumber")));

            //数据范围档案相同的数据集合
            Map<String, List<ImportBillData>> dataGroupByObjMap = list.stream()
                    .collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber")));

            //指标和区域匹配校验
            dataGroupMap.forEach((key, dataList) -> {
                //重复校验
                Map<String, List<ImportBillData>> dataGroupByName = dataList.stream()
                        .filter(data -> HRStringUtils.isNotEmpty(data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname")))
                        .collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname")));
                // Within one file + area group, every row that shares a non-empty indicator name
                // with another row is flagged. For example, two rows with "Ind1" under "F001AreaA"
                // both get the duplicate message.
                dataGroupByName.forEach((indName, dataListGroup) -> {
                    if (HRStringUtils.isNotEmpty(indName) && dataListGroup.size() > 1) {
                        for (ImportBillData data : dataListGroup) {
                            this.writeRowlog(importLog, data, ResManager.loadKDString(
                                    "第I列区域指标重复存在",
                                    "IndicatorScoreValidator_9", "opmc-epa-formplugin", new Object[0]));
                        }
                        type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
                    }
                });

                //添加的指标必须在范围内
                List<DynamicObject> dbIndicators = dbIndGroupMap.get(key);
                // The existence check runs only when the file + area has indicators in the
                // database. A row with an unknown area is reported by validateAreaName instead.
                if (dbIndicators != null && dbIndicators.size() > 0) {
                    for (ImportBillData data : dataList) {
                        String indName = data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
                        // key + indName gives the same string that getIndicatorKey builds for this
                        // row.
                        DynamicObject dbInd = indicatorMap.get(key + indName);
                        //对应的指标必须存在
                        if (HRStringUtils.isNotEmpty(indName) && dbInd == null) {
                            this.writeRowlog(importLog, data, ResManager.loadKDString(
                                    "第I列区域指标不存在或无需引入",
                                    "IndicatorScoreValidator_10", "opmc-epa-formplugin", new Object[0]));
                            type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
                        }
                    }
                }
            });

            //指标全部填充才能导入
            if (type[0] == null) {
                // The completeness check runs only when no duplicate or unknown indicator was
                // found. It compares counts per file: five database indicators against four
                // imported rows marks the file as incomplete.
                dataGroupByObjMap.forEach((key, dataList) -> {
                    List<DynamicObject> dbIndicators = dbIndGroupByObjMap.get(key);
                    //所有指标必须都填充
                    if (dbIndicators != null && dbIndicators.size() > dataList.size()) {
                        // Only rows whose own indicator is not found get the message. The error
                        // type is set for the file whatever the row messages are.
                        for (ImportBillData data : dataList) {
                            String indName = data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
                            DynamicObject dbInd = indicatorMap.get(key + indName);
                            //对应的指标必须存在
                            if (HRStringUtils.isNotEmpty(indName) && dbInd == null) {
                                this.writeRowlog(importLog, data, ResManager.loadKDString(
                                        "第I列评估对象应引入的指标缺了",
                                        "IndicatorScoreValidator_11", "opmc-epa-formplugin", new Object[0]));
                            }
                        }
                        type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
                    }
                });
            }
        }
        // At most one error type is appended, however many rows were flagged.
        if (type[0] != null) {
            busValidates.add(type[0]);
        }
    }

    /**
     * 导入文件中的区域名称必须在评估对象的区域中
     *
     * @param list      导入数据
     * @param importLog 日志
     */
    private void validateAreaName(List<ImportBillData> list, ImportLog importLog,
                                  List<IndImportErrorTypeEnum> busValidates) {
        //档案+区域名称集合
        Set<String> areaNameSet = indicatorMap.values()
                .stream()
                .map(dy -> dy.getString("perffilenumber") + dy.getString("areaname"))
                .collect(Collectors.toSet());

        //所有的档案
        Set<String> fileNumberSet = indicatorMap.values()
                .stream()
                .map(dy -> dy.getString("perffilenumber"))
                .collect(Collectors.toSet());

        IndImportErrorTypeEnum type = null;

        // Rows without an activity object are skipped, and only rows of the current activity are
        // checked.
        for (ImportBillData data : list) {
            JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind")
                    .getJSONObject("activity");
            if (activity == null) {
                continue;
            }
            Long importActivityId = activity.getLong("id");

            String fileNumber = data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber");
            String areaName = data.getData().getJSONObject("epa_objimportscoreind").getString("areaname");

            //只校验当前考核活动的数据
            if (ObjectUtils.nullSafeEquals(this.activityId, importActivityId)
                    && fileNumberSet.contains(fileNumber)
                    && !areaNameSet.contains(fileNumber + areaName)
                    && HRStringUtils.isNotEmpty(areaName)
            ) {
                // Flagged only when the file number is known, the area name is not empty, and the
                // file + area pair does not exist. An unknown file number is left to
                // validatePerfFile.
                this.writeRowlog(importLog, data, ResManager.loadKDString(
                        "第H列评估表不存在该区域",
                        "IndicatorScoreValidator_12", "opmc-epa-formplugin", new Object[0]));
                // One AREA_ERROR type for the batch, however many rows fail.
                type = IndImportErrorTypeEnum.AREA_ERROR;
            }
        }
        if (type != null) {
            busValidates.add(type);
        }
    }

    /**
     * 导入文件中的档案编码必须在数据范围内
     *
     * @param list      导入数据
     * @param importLog 日志
     */
    private void validatePerfFile(List<ImportBillData> list, ImportLog importLog,
                                  List<IndImportErrorTypeEnum> busValidates) {
        //数据库中的所有档案编码
        Set<String> perfFileNumbers = indicatorMap.values()
                .stream()
                .map(dy -> dy.getString("perffilenumber"))
                .collect(Collectors.toSet());

        IndImportErrorTypeEnum type = null;
        // A row of the current activity whose file number is missing or not in the map is flagged.
        for (ImportBillData data : list) {
            JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind")
                    .getJSONObject("activity");
            if (activity == null) {
                continue;
            }
            Long importActivityId = activity.getLong("id");
            String importFileNumber = data.getData().getJSONObject("epa_objimportscoreind")
                    .getString("perffilenumber");
            //只校验当前考核活动的数据
            if (ObjectUtils.nullSafeEquals(this.activityId, importActivityId)
                    && !perfFileNumbers.contains(importFileNumber)) {
                this.writeRowlog(importLog, data, ResManager.loadKDString(
                        "第D列的档案编码不在所勾选的数据范围内或已不在当前列表",
                        "IndicatorScoreValidator_13", "opmc-epa-formplugin", new Object[0]));
                // Any flagged row adds PREF_FILE_ERROR, which stops the status and indicator-name
                // checks.
                type = IndImportErrorTypeEnum.PREF_FILE_ERROR;
            }
        }
        if (type != null) {
            busValidates.add(type);
        }
    }

    /**
     * 写日志，仅记录当前考核活动的数据
     *
     * @param data      数据
     * @param importLog 日志
     * @param msg       日志信息
     */
    private void writeRowlog(ImportLog importLog, ImportBillData data, String msg) {
        JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind")
                .getJSONObject("activity");
        // Rows without an activity object, or with a different activity id, get no message from
        // this method.
        if (activity != null && ObjectUtils.nullSafeEquals(this.activityId, activity.getLong("id"))) {
            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), msg);
        }
    }

    /**
     * 第B列本月考核活动校验
     *
     * @param list 导入数据
     */
    private void validateActivity(List<ImportBillData> list, ImportLog importLog,
                                  List<IndImportErrorTypeEnum> busValidates) {
        // True when any row has an activity object whose id differs from the current activity,
        // including an object with no id.
        boolean isMultiAct = list.stream().anyMatch(data -> {
            JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind")
                    .getJSONObject("activity");
            return activity != null && !ObjectUtils.nullSafeEquals(
                    data.getData().getJSONObject("epa_objimportscoreind")
                            .getJSONObject("activity").getLong("id"), this.activityId);
        });
        if (isMultiAct) {
            // Appended once for the batch, which stops the indicator-name and status checks for
            // every row.
            busValidates.add(IndImportErrorTypeEnum.ACTIVITY_ERROR);
            for (ImportBillData data : list) {
                JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind")
                        .getJSONObject("activity");
                if (activity == null) {
                    continue;
                }
                Long importActivityId = activity.getLong("id");
                // A row whose activity object has no id still sets the error above, but gets no
                // message here.
                if (importActivityId != null && !ObjectUtils.nullSafeEquals(this.activityId, importActivityId)) {
                    // Written directly, because writeRowlog drops every row whose activity differs
                    // from the current one.
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString(
                                    "第B列的考核活动不属于当前活动",
                                    "IndicatorScoreValidator_14", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }
    }
}
