/*
 * Validates imported summary-result rows after the import's other checks and writes one row
 * message to the ImportLog for each problem found. The constructor loads the activity's summary
 * settings once: the level-name map, the decimal accuracy and whether a performance level is set.
 * validate runs commonValidate, which checks each row against the cached evaluation objects keyed
 * by performance file number. It then rewrites the row's mplop from level name to level key and
 * stamps mpsopgenway. A "data correct" message is added to error-free rows only when the sheet
 * already has at least one error row.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;

/**
 * 考核结果导入数据校验
 */
public class MpResultScoreValidator extends AbstractValidateHandler {
    /**
     * Shared instance used in the constructor to load settings and in commonValidate for the score
     * range check.
     */
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE= PerfSumResultDomainService.getInstance();
    private static final Log log = LogFactory.getLog(MpResultScoreValidator.class);
    public static final String MAX_SCORE = "scoresystem.maxscore";
    public static final String MIN_SCORE = "scoresystem.minscore";
    //活动id
    private final Long activityId;
    //评估对象缓存数据
    private final Map<String, DynamicObject> evaObjMap;
    //汇总配置，评估表单配置（业绩分档规则）
    private final PerfSumResultSetBo perfSumResultSetBo;
    /**
     * 构造函数
     * @param activityId 活动id
     * @param evaObjMap 评估对象缓存数据
     */
    public MpResultScoreValidator(Long activityId, Map<String, DynamicObject> evaObjMap) {
        this.activityId=activityId;
        this.evaObjMap=evaObjMap;
        // Loaded once per validator, so every row in a batch is checked against the same level
        // map, accuracy and performance level setting.
        this.perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(this.activityId, false);
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // A null or empty batch writes nothing to the log.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        //校验
        commonValidate(list, importLog);
        if (list.size() > 0 && importLog.getRowErrors().size() > 0) {
            // Errors are looked up under the first row's sheet name, so the whole batch is treated
            // as coming from that sheet.
            Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(list.get(0).getSheetName());
            if (errorLogMap != null && errorLogMap.size() > 0) {
                // 获取错误行号列表
                Set<Integer> errorLine = errorLogMap.keySet();
                for (ImportBillData data : list) {
                    // A row counts as correct when its start index is not among the error keys.
                    if (!errorLine.contains(data.getStartIndex())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("数据校验正确","MpResultScoreValidator_0", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }

    }

    /**
     * 校验
     * @param list
     * @param importLog
     */
    private void commonValidate(List<ImportBillData> list, ImportLog importLog) {
        //key：70 value:B+
        Map<String, String> levelNameMap=perfSumResultSetBo.getLevelNameMap();
        //key：B+ value:70
        Map<String, String> levelName2SeqMap =new HashMap<>(16);
        // Inverts the settings map (key 70 → B+) into name → key (B+ → 70), so an imported level
        // name can be turned back into its key; if two keys share one name, the later entry in
        // iteration wins.
        if(levelNameMap!=null){
            for (Map.Entry<String, String> tabKeyEntry : levelNameMap.entrySet()) {
                levelName2SeqMap.put(tabKeyEntry.getValue(), tabKeyEntry.getKey());
            }
        }
        // The accuracy setting must be an integer string; it is parsed once for all rows.
        int numAccuracy= Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
        for(ImportBillData data : list){
            JSONObject impEvaObjObj = data.getData().getJSONObject("epa_actevalobj");
            JSONObject impPerfFile = impEvaObjObj.getJSONObject("perffile");
            // Rows without a performance file, an activity or either number are skipped silently:
            // no message, and mplop and mpsopgenway stay as imported.
            if(impPerfFile==null){
                continue;
            }
            String impPerfFileNumber = impPerfFile.getString("number");
            JSONObject activity = impEvaObjObj.getJSONObject("activity");
            if(activity==null){
                continue;
            }
            String impActivityNumber = activity.getString("number");
            if(HRStringUtils.isEmpty(impPerfFileNumber) || HRStringUtils.isEmpty(impActivityNumber)){
                continue;
            }
            DynamicObject dynamicObject = this.evaObjMap.get(impPerfFileNumber);
            // A file number missing from the cache ends this row's checks at once, so no further
            // messages or rewrites follow for it.
            if(dynamicObject==null){//和评估对象比
                importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                        ResManager.loadKDString("评估对象已不在结果汇总-待汇总列表。","MpResultScoreValidator_1", "opmc-epa-formplugin", new Object[0]));
                continue;
            }
            String activityNumber=dynamicObject.getString("activity.number");
            // An activity mismatch is logged, but the row keeps going through the remaining
            // checks.
            if(HRStringUtils.isNotEmpty(impActivityNumber) && !HRStringUtils.equals(activityNumber,impActivityNumber)){//活动
                importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                        ResManager.loadKDString("第B列的字段“考核活动编码”不属于本考核活动。","MpResultScoreValidator_2", "opmc-epa-formplugin", new Object[0]));

            }
            //E列
            String impPerfFileName = impPerfFile.getString("name");
            String perffileName=dynamicObject.getString("perffile.name");
            // The imported name must match the file's name exactly.
            if(!HRStringUtils.equals(perffileName,impPerfFileName)){
                importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                        ResManager.loadKDString("第E列的字段“员工姓名”与绩效档案不符。","MpResultScoreValidator_3", "opmc-epa-formplugin", new Object[0]));
            }
            //G列
            String mpsop = impEvaObjObj.getString("mpsop");
            if(HRStringUtils.isNotEmpty(mpsop)){
                try {
                    // For example, "85.125" has scale 3, which fails an accuracy of 2, while
                    // "85.10" and "85" pass; a non-numeric value throws here and lands in the
                    // catch.
                    BigDecimal mpsopBig=new BigDecimal(mpsop);
                    if(numAccuracy<mpsopBig.scale()){
                        importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                                ResManager.loadKDString("第G列的字段“汇总得分”小数位不满足评估表单/结果汇总的小数位要求：{0}位。","MpResultScoreValidator_4", "opmc-epa-formplugin", new Object[]{numAccuracy}));
                    }

                    // The range check is the domain service's; the message shows the
                    // PerformSummaryConstants bounds.
                    if(!PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(mpsopBig)){
                        importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                                ResManager.loadKDString("第G列的字段“汇总得分”已超出分数范围：[{0},{1}]。","MpResultScoreValidator_5", "opmc-epa-formplugin", new Object[]{ PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(), PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
                    }
                }catch (Exception e){
                    // Any exception in the block above, including from the range check, is
                    // reported as a format error.
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("第G列的字段“汇总得分”数据格式有误","MpResultScoreValidator_6", "opmc-epa-formplugin", new Object[0]));
                }

            }
            //H列
            String mplop=impEvaObjObj.getString("mplop");
            // A level is demanded only when the settings carry a performance level id.
            if(perfSumResultSetBo.getPerfLevelId()!=null){//设置绩效等级 为必填
                if(HRStringUtils.isEmpty(mplop)){
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("第H列的字段“汇总等级”无数据，请维护数据后上传","MpResultScoreValidator_7", "opmc-epa-formplugin", new Object[0]));
                }
                // An empty level also finds no key, so a blank H column gets both this message and
                // the one above.
                if(HRStringUtils.isEmpty(levelName2SeqMap.get(mplop))){
                    importLog.writeRowLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),
                            ResManager.loadKDString("第H列的字段“汇总等级”-评估表单/结果汇总的等级规则中无此等级","MpResultScoreValidator_8", "opmc-epa-formplugin", new Object[0]));
                }
                // Replaces the name with its key, for example B+ → 70; an unknown name becomes
                // null.
                impEvaObjObj.put("mplop",levelName2SeqMap.get(mplop));
            }else{
                // Without a configured level, any imported level is cleared.
                impEvaObjObj.put("mplop","");
            }
            // Reached by every row not skipped earlier, including rows that logged errors.
            impEvaObjObj.put("mpsopgenway", MpSopGenWayEnum.RESULT_IMPORT.getCode());
        }
    }


}
