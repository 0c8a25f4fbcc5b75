/*
 * Reads the single upgrade parameter record of epa_upgradeparam through one shared helper, and
 * falls back to a fresh empty record when none exists.
 */
package kd.opmc.epa.business.application.service.upgradeparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据升级参数应用服务
 */
public class UpgradeParamApplicationService {

    private static final UpgradeParamApplicationService INSTANCE = new UpgradeParamApplicationService();

    private final HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("epa_upgradeparam");

    private UpgradeParamApplicationService() {
    }

    public static UpgradeParamApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 数据升级参数（isupgrade：是否已进入升级）；未配置时为未升级的空参数
     */
    public DynamicObject getUpgradeParam() {
        // An empty filter array sets no condition, so every record is read and only the first is
        // used.
        DynamicObject[] params = paramHelper.query(new QFilter[0]);
        // The empty object is never saved here, so each call made while no record exists returns a
        // new unsaved object.
        return params.length == 0 ? paramHelper.generateEmptyDynamicObject() : params[0];
    }
}
