package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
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

    /**
     * 评估表单在节点上的内容区域（不含汇总信息区，序号2留给它）：按表单区域分录的顺序，
     * 第一个区域序号1，其余从3起；区域权限取预置值。表单不存在时为空。
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO configVO, long assessFormId, Long activityNodeId) {
        List<ContentAreaEntry> areaEntries = new ArrayList<>(10);
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        if (assessForm == null) {
            return areaEntries;
        }
        for (DynamicObject area : assessForm.getDynamicObjectCollection("areaconfentry")) {
            long areaRegId = DynamicObjectRefUtils.toId(area.get("areareg"));
            if (areaRegId == PermissionAreaMap.SUMMARY_AREA_ID) {
                continue;
            }
            String name = area.getString("areacustname");
            String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
            ContentAreaEntry areaEntry = new ContentAreaEntry();
            areaEntry.setAreapageId(areaRegId);
            areaEntry.setAreapageInsId(DynamicObjectRefUtils.toId(area.get("areaconf")));
            areaEntry.setAreapageInsname(name == null || name.isEmpty() ? area.getString("areareg.name") : name);
            areaEntry.setSeq(areaEntries.isEmpty() ? 1 : areaEntries.size() + 2);
            areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            areaEntry.setFieldEntries(new ArrayList<>(10));
            areaEntries.add(areaEntry);
        }
        return areaEntries;
    }
}
