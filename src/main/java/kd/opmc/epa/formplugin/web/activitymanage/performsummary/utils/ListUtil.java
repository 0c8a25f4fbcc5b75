/*
 * Adjusts how performance-summary list pages show results, using summary settings fetched per
 * activity from the shared domain service. setScoreAndLevel installs a data provider that, on each
 * fetched page, swaps level codes in mplop for display names and rounds mpsop to the configured
 * precision and rounding mode. decimalDisplayeFormatHandle gives one numeric column a plain
 * decimal display pattern so values are not shown in scientific notation. The two methods are
 * independent, and each reads the settings on every call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.DecimalListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * Description: 绩效汇总
 *
 */
public class ListUtil {
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE =
        PerfSumResultDomainService.getInstance();

    /**
     * 绩效等级等分数值换算
     */
    public static void setScoreAndLevel(BeforeCreateListDataProviderArgs args, Long activityId) {
        // Settings are read once when the provider is installed, and every later page fetch reuses
        // these captured values.
        PerfSumResultSetBo perfSumResultSetBo =
            PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        // 精度
        String[] numAccuracy = {perfSumResultSetBo.getNumAccuracy()};
        // 取位方式
        String scaleType = perfSumResultSetBo.getScaleType();
        // 是否输出等级
        Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        // 等级名称值map
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // Level names are substituted only when the settings name a level, and the
                    // stored code is the key into levelNameMap.
                    if (perfLevelId != null) {
                        String lop = row.getString("mplop");
                        row.set("mplop", levelNameMap.get(lop));
                    }
                    BigDecimal sop = row.getBigDecimal("mpsop");
                    // 精度
                    if (HRStringUtils.isEmpty(numAccuracy[0])) {
                        numAccuracy[0] = "2";
                    }
                    // Precision "2" keeps two decimal places, e.g. 85.4567 becomes 85.46 or 85.45
                    // depending on the rounding mode mapped from scaleType.
                    sop = sop.setScale(Integer.parseInt(numAccuracy[0]), ScalaTypeEnum.get(scaleType).getType());
                    row.set("mpsop", sop);
                }
                return rows;
            }
        });
    }

    /**
     * 设置列表中科学计数问题
     */
    public static void decimalDisplayeFormatHandle(BeforeCreateListColumnsArgs args, Long activityId, String columkey) {
        PerfSumResultSetBo perfSumResultSetBo =
            PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);

        String numAccuracy = perfSumResultSetBo.getNumAccuracy();
        // 小数点后几位
        if (HRStringUtils.isNotEmpty(numAccuracy)) {
            int numAccuracyInt = Integer.parseInt(numAccuracy);
            // Builds "#", then "." and one "#" per decimal place, so precision 3 gives "#.###" and
            // precision 0 gives just "#".
            StringBuilder displayFormatStr = new StringBuilder("#");
            for (int i = 0; i < numAccuracyInt; i++) {
                if (i == 0) {
                    displayFormatStr.append(".");
                }
                displayFormatStr.append("#");
            }
            // 设置绩效得分列
            DecimalListColumn listColumn = (DecimalListColumn)args.getListColumn(columkey);
            if (listColumn != null) {
                listColumn.setDisplayFormatString(displayFormatStr.toString());
            }
        }
    }
}
