/*
 * Loads the area template records referenced by an assess form's area entries, grouped into the
 * four arrays AreaCollBO takes. PresetPermissionUtils uses it when presetting content areas.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.vo.AreaCollBO;

/**
 * 预置权限用到的评估表单区域模板
 */
public final class PresetUtils {

    private PresetUtils() {
    }

    /**
     * 评估表单区域分录（areaconfentry：areareg 区域注册、areaconf 区域模板id）引用的模板，按区域类型分组：
     * 常规指标区 epa_normalconf、附件区 epa_attachconf、加减分项区 epa_plusminusconf、自定义区 epa_customareaconf
     */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areaColls) {
        // The arguments are positional, so this order (normal indicators, attachments, plus-minus
        // items, custom areas) must match the AreaCollBO constructor.
        return new AreaCollBO(load(areaColls, AreaEnum.NORMINDCTR, "epa_normalconf"),
                load(areaColls, AreaEnum.ATTACH, "epa_attachconf"),
                load(areaColls, AreaEnum.PLUSMINUS, "epa_plusminusconf"),
                load(areaColls, AreaEnum.CUSTOM, "epa_customareaconf"));
    }

    /**
     * Collects the areaconf ids of entries whose areareg equals the enum value, then queries the
     * template entity with an id "in" filter.
     */
    private static DynamicObject[] load(DynamicObjectCollection areaColls, AreaEnum areaReg, String confEntity) {
        List<Long> confIds = new ArrayList<>(areaColls.size());
        for (DynamicObject area : areaColls) {
            if (DynamicObjectRefUtils.toId(area.get("areareg")) == areaReg.getValue()) {
                confIds.add(DynamicObjectRefUtils.toId(area.get("areaconf")));
            }
        }
        // With no matching entry, an empty array is returned without querying.
        if (confIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(confEntity).query(new QFilter[]{new QFilter("id", "in", confIds)});
    }
}
