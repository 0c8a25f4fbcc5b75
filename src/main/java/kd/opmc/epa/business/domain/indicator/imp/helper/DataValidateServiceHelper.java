/*
 * Turns a user's permission on an entity into a data filter: getBizAppId maps an entity code to
 * the business app that owns it, and getDataRule checks the current user's permission item in that
 * app for that entity.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 数据权限校验帮助类
 */
public final class DataValidateServiceHelper {

    /**
     * 本应用（绩效考核）的业务应用id
     */
    private static final String EPA_APP_ID = "24E05ECYZ6K0";

    private DataValidateServiceHelper() {
    }

    /**
     * 实体所属的业务应用id：epa_ 开头的实体属于本应用，其它实体取编码前缀（如 pmd_perffile 为 pmd）
     */
    public static String getBizAppId(String entityNumber) {
        // The prefix is the text before the first underscore, or the whole code when there is
        // none; "pmd_perffile" gives "pmd", while "epa_interobj" gives the app id constant.
        String prefix = entityNumber.contains("_") ? entityNumber.substring(0, entityNumber.indexOf('_')) : entityNumber;
        return "epa".equals(prefix) ? EPA_APP_ID : prefix;
    }

    /**
     * 当前用户对实体的数据规则：有该权限项时可见全部数据，否则没有可见数据
     *
     * @param entityNumber 实体编码
     * @param permItem     权限项
     * @param params       规则参数
     */
    public static QFilter getDataRule(String entityNumber, String permItem, Map<String, Object> params) {
        boolean granted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                getBizAppId(entityNumber), entityNumber, permItem);
        // A granted user gets "id is not null", which matches every row; otherwise the filter is
        // an "in" over an empty list.
        return granted ? new QFilter("id", "is not null", null) : new QFilter("id", "in", Collections.emptyList());
    }
}
