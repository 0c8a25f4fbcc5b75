package kd.opmc.epa.business.application.service.dynpermission;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
            permission.set("excutescheme", executeScheme);
            permission.set("assessform", configVO.getAssessForm());
            permission.set("perfworkflow", configVO.getPerfWorkflow());
            permission.set("bindtype", BIND_TYPE_EXECUTE_SCHEME);
            permission.set("creator", RequestContext.get().getCurrUserId());
            permission.set("createtime", now);
            permission.set("modifytime", now);
            permissionHelper.saveOne(permission);
            configVO.setPermissionId(permission.getLong("id"));
        }
    }
}
