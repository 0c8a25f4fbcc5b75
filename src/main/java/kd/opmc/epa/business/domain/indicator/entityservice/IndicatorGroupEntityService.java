/*
 * Loads indicator group rows by id through a helper bound to the epa_indicatorgroup entity.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 指标分组（epa_indicatorgroup）实体服务
 */
public class IndicatorGroupEntityService {

    private final HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_indicatorgroup");

    public IndicatorGroupEntityService() {
    }

    /**
     * 指标分组（名称、考核活动、区域配置分录 indareaconfentry：area、areainstance、areaconf），不存在时为null
     */
    public DynamicObject queryOne(String id) {
        // The id string is parsed with Long.valueOf, so a null or non-numeric id throws
        // NumberFormatException.
        return groupHelper.loadSingle(Long.valueOf(id));
    }
}
