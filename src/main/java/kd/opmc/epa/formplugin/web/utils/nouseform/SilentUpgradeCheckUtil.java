/*
 * Sets the upgraded flag of every upgrade item from one cache value for the current tenant, and
 * saves only the items whose stored flag differs.
 */
package kd.opmc.epa.formplugin.web.utils.nouseform;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 系统升级管理：静默升级检测
 */
public class SilentUpgradeCheckUtil {

    private SilentUpgradeCheckUtil() {
    }

    /**
     * 检测全部升级项是否已通过静默升级：租户的功能实施部署（customRegion 缓存 "isUpdateActivity"+租户 为 "1"）
     * 未结束时不通过。结果写回每个升级项（epa_upgradeparam）的 isupgrade，升级列表据此显示“数据升级”按钮与升级状态。
     */
    public static void testAll() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String deploying = cache.get("isUpdateActivity" + RequestContext.get().getTenantId());
        // Any cache value other than "1", including a missing one, counts as passed.
        boolean passed = !"1".equals(deploying);
        HRBaseServiceHelper upgradeParamHelper = new HRBaseServiceHelper("epa_upgradeparam");
        for (DynamicObject upgradeParam : upgradeParamHelper.query(new QFilter[0])) {
            // Saving only on a difference means a repeated check with no change writes nothing.
            // Each changed item is saved on its own, not in one batch.
            if (upgradeParam.getBoolean("isupgrade") != passed) {
                upgradeParam.set("isupgrade", passed);
                upgradeParamHelper.saveOne(upgradeParam);
            }
        }
    }
}
