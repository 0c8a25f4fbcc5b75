package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 执行计划的动态权限配置服务
 */
public class DynPermissionConfigService {

    /**
     * 绑定到执行计划的动态权限
     */
    private static final String BIND_TYPE_EXECUTE_SCHEME = "1";

    private final HRBaseServiceHelper permissionHelper = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * 按配置生成执行计划的动态权限：执行计划原有的动态权限被新配置替换，
     * 新权限的创建时间与修改时间相同（表示未被人工调整），生成的权限id写回配置
     */
    public void insertDynamicPermission(DynamicPermissionConfigVO... configVOs) {
        Date now = new Date();
        for (DynamicPermissionConfigVO configVO : configVOs) {
            DynamicObject executeScheme = configVO.getExcuteScheme();
            DynamicObject[] olds = permissionHelper.query("id", new QFilter[]{
                    new QFilter("excutescheme", "=", executeScheme.getPkValue()),
                    new QFilter("bindtype", "=", BIND_TYPE_EXECUTE_SCHEME)});
            for (DynamicObject old : olds) {
                permissionHelper.deleteOne(old.getPkValue());
            }
            DynamicObject permission = permissionHelper.generateEmptyDynamicObject();
            permission.set("number", configVO.getPermissionNumber());
            permission.set("name", configVO.getPermissionName());
            permission.set("excutescheme", ref("epa_executescheme", executeScheme));
            permission.set("assessform", ref("epa_assessform", configVO.getAssessForm()));
            permission.set("perfworkflow", ref("epa_perfworkflow", configVO.getPerfWorkflow()));
            permission.set("bindtype", BIND_TYPE_EXECUTE_SCHEME);
            permission.set("creator", RequestContext.get().getCurrUserId());
            permission.set("createtime", now);
            permission.set("modifytime", now);
            permissionHelper.saveOne(permission);
            configVO.setPermissionId(permission.getLong("id"));
        }
    }

    /**
     * 基础资料字段存的引用（只带主键），没有数据时为空
     */
    private static DynamicObject ref(String entity, DynamicObject data) {
        if (data == null) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", data.getPkValue());
        return ref;
    }

    /**
     * 补全缓存中（commonRegion，键为cacheKey）权限配置的内容区域：nodeId为空时所有节点，否则只该节点；
     * 内容区域为空的节点按评估表单的区域补全，写回缓存。缓存中没有配置时返回null。
     */
    public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String cacheKey, String assessFormId, Long nodeId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
        String json = cache.get(cacheKey);
        if (json == null || json.isEmpty()) {
            return null;
        }
        DynamicPermissionConfigVO configVO = JSON.parseObject(json, DynamicPermissionConfigVO.class);
        if (assessFormId == null || assessFormId.isEmpty()) {
            return configVO;
        }
        List<Long> nodeIds = nodeId == null ? new ArrayList<>(configVO.getContentAreaEntriesMap().keySet())
                : Collections.singletonList(nodeId);
        for (Long id : nodeIds) {
            if (configVO.getContentAreaEntriesMap().getOrDefault(id, Collections.emptyList()).isEmpty()) {
                configVO.getContentAreaEntriesMap().put(id, PresetPermissionUtils
                        .processResultAndCompleteContentAreaExcludeSummary(configVO, Long.parseLong(assessFormId), id));
            }
        }
        cache.put(cacheKey, JSON.toJSONString(configVO), 1, TimeUnit.DAYS);
        return configVO;
    }
}
