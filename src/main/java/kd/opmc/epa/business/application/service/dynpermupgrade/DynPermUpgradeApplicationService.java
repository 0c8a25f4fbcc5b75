/*
 * Migrates existing assessment data to dynamic permissions and records the outcome of each item.
 * upgradeSchemes presets missing execute-scheme permissions per assessment plan through
 * PresetPermissionUtils and DynPermissionConfigService, then updates the flag record.
 * upgradeActivities has ActivityPermissionUtils attach a permission to each activity that lacks
 * one. That step fails while the execute scheme still has no permission, so schemes must be
 * upgraded first. Both share findOrNew and saveRecord on one record helper, and each run tags its
 * failures with a fresh trace id.
 */
package kd.opmc.epa.business.application.service.dynpermupgrade;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 权限数据升级：考核计划的执行计划生成动态权限，考核活动取得执行计划的动态权限；
 * 每个考核计划、考核活动在升级记录（epa_dynpermupdaterecord）中留一行：状态"1"成功、"0"失败（附失败原因与追踪号）
 */
public class DynPermUpgradeApplicationService {

    /**
     * 考核计划迁移的标记记录
     */
    public static final long SCHEME_MIGRATE_FLAG_ID = 1000000L;

    private static final String SUCCESS = "1";

    private static final String FAIL = "0";

    /**
     * Value of bindtype that marks a permission as bound to an execute scheme.
     */
    private static final String BIND_TYPE_EXECUTE_SCHEME = "1";

    private static final DynPermUpgradeApplicationService INSTANCE = new DynPermUpgradeApplicationService();

    /**
     * The only instance is the singleton, so this helper is shared by all callers.
     */
    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_dynpermupdaterecord");

    private DynPermUpgradeApplicationService() {
    }

    public static DynPermUpgradeApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 升级全部考核计划：已成功的跳过；其余计划的每个执行计划没有动态权限时按预置生成，执行计划没有考核流程则该计划失败。
     * 全部成功时标记记录为"1"，否则为"0"。
     */
    public void upgradeSchemes() {
        // One trace id per run is written onto every failed record of that run.
        String traceId = String.valueOf(DB.genGlobalLongId());
        boolean allSuccess = true;
        for (DynamicObject scheme : new HRBaseServiceHelper("epa_scheme").query(new QFilter[0])) {
            // Plan records are those with activity 0; the flag record is excluded so it is never
            // mistaken for a plan's record.
            QFilter bySchemeRecord = new QFilter("scheme", "=", scheme.getPkValue())
                    .and(new QFilter("activity", "=", 0L)).and(new QFilter("id", "!=", SCHEME_MIGRATE_FLAG_ID));
            DynamicObject record = findOrNew(bySchemeRecord);
            if (SUCCESS.equals(record.getString("status"))) {
                continue;
            }
            // Execute schemes upgraded before a failure keep their permissions, so a rerun
            // continues with the rest.
            String error = upgradeScheme(scheme);
            record.set("scheme", scheme);
            record.set("activity", 0L);
            record.set("name", scheme.get("name"));
            record.set("number", scheme.get("number"));
            saveRecord(record, error, traceId);
            allSuccess &= error == null;
        }
        // The flag record is only updated when it already exists; this code never creates it.
        DynamicObject flag = recordHelper.loadSingle(SCHEME_MIGRATE_FLAG_ID);
        if (flag != null) {
            flag.set("status", allSuccess ? SUCCESS : FAIL);
            flag.set("modifytime", new Date());
            recordHelper.saveOne(flag);
        }
    }

    /**
     * 升级还没有动态权限的考核活动：活动复制其执行计划的动态权限后保存；执行计划还没有动态权限时失败，活动不变。
     */
    public void upgradeActivities() {
        String traceId = String.valueOf(DB.genGlobalLongId());
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");
        // Only activities still without a permission are picked, so a rerun retries just the ones
        // that failed.
        for (DynamicObject activity : activityHelper.query(new QFilter[]{new QFilter("dynamicpermission", "=", 0L)})) {
            Object activityId = activity.getPkValue();
            // Activity records have scheme 0. Unlike plans, there is no skip on a previous
            // success, because fixed activities are no longer selected.
            DynamicObject record = findOrNew(new QFilter("activity", "=", activityId).and(new QFilter("scheme", "=", 0L)));
            record.set("activity", activityHelper.loadSingle(activityId));
            record.set("scheme", 0L);
            // The outcome is read back from the activity's dynamicpermission field right after
            // this call.
            ActivityPermissionUtils.setActivityAndCopyFlow(new DynamicObject[]{activity});
            String error = null;
            if (DynamicObjectRefUtils.toId(activity.get("dynamicpermission")) != 0L) {
                activityHelper.saveOne(activity);
            } else {
                DynamicObject executeScheme = new HRBaseServiceHelper("epa_executescheme")
                        .loadSingle(DynamicObjectRefUtils.toId(activity.get("executescheme")));
                // The message tells a missing execute scheme apart from one that exists but has no
                // permission yet.
                error = executeScheme == null
                        ? ResManager.loadKDString("考核活动没有考核执行计划。", "DynPermUpgradeApplicationService_0", "opmc-epa-business")
                        : ResManager.loadKDString("考核执行计划“{0}”还没有动态权限，请先升级考核计划。",
                        "DynPermUpgradeApplicationService_1", "opmc-epa-business", executeScheme.getString("name"));
            }
            saveRecord(record, error, traceId);
        }
    }

    /**
     * 考核计划的执行计划逐个生成动态权限，返回失败原因（成功为null）
     */
    private String upgradeScheme(DynamicObject scheme) {
        HRBaseServiceHelper permissionHelper = new HRBaseServiceHelper("epa_dynamicpermission");
        QFilter byScheme = new QFilter("scheme", "=", scheme.getPkValue());
        for (DynamicObject executeScheme : new HRBaseServiceHelper("epa_executescheme").query(new QFilter[]{byScheme})) {
            // An existing permission bound to the execute scheme is left alone, so reruns do not
            // insert a second one.
            boolean hasPermission = permissionHelper.isExists(new QFilter[]{
                    new QFilter("excutescheme", "=", executeScheme.getPkValue()),
                    new QFilter("bindtype", "=", BIND_TYPE_EXECUTE_SCHEME)});
            if (hasPermission) {
                continue;
            }
            DynamicPermissionConfigVO configVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executeScheme);
            if (configVO == null) {
                // Returning here stops the plan at its first execute scheme without a workflow.
                return ResManager.loadKDString("考核执行计划“{0}”没有考核流程，无法生成动态权限。",
                        "DynPermUpgradeApplicationService_2", "opmc-epa-business", executeScheme.getString("name"));
            }
            new DynPermissionConfigService().insertDynamicPermission(configVO);
        }
        return null;
    }

    /**
     * Takes the first matching record, or a new unsaved one whose key fields the caller sets.
     */
    private DynamicObject findOrNew(QFilter filter) {
        DynamicObject[] records = recordHelper.query(new QFilter[]{filter});
        return records.length > 0 ? records[0] : recordHelper.generateEmptyDynamicObject();
    }

    /**
     * On success the message and trace id are cleared, so a retried record no longer shows the old
     * failure.
     */
    private void saveRecord(DynamicObject record, String error, String traceId) {
        record.set("status", error == null ? SUCCESS : FAIL);
        record.set("exceptiondesc", error == null ? "" : error);
        record.set("traceid", error == null ? "" : traceId);
        record.set("modifytime", new Date());
        recordHelper.saveOne(record);
    }
}
