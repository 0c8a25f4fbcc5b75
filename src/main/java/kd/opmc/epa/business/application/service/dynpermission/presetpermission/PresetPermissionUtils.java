package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 执行计划的预置动态权限
 */
public final class PresetPermissionUtils {

    private PresetPermissionUtils() {
    }

    /**
     * 按执行计划生成预置的动态权限配置：执行计划、评估表单、绩效流程，编码与名称取自执行计划。
     * 执行计划没有绩效流程时无法预置，返回null。
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        if (executeScheme == null) {
            return null;
        }
        DynamicObjectRefUtils.resolve(executeScheme, "assessform", "epa_assessform");
        DynamicObjectRefUtils.resolve(executeScheme, "perfworkflow", "epa_perfworkflow");
        DynamicObject perfWorkflow = executeScheme.getDynamicObject("perfworkflow");
        if (perfWorkflow == null) {
            return null;
        }
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setExcuteScheme(executeScheme);
        configVO.setAssessForm(executeScheme.getDynamicObject("assessform"));
        configVO.setPerfWorkflow(perfWorkflow);
        configVO.setPermissionNumber(executeScheme.getString("number"));
        configVO.setPermissionName(executeScheme.getString("name"));
        return configVO;
    }
}
