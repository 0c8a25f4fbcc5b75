/*
 * Singleton check against assessment scheme rows: the caller's filter is passed unchanged to a
 * helper bound to epa_scheme, which tells whether any row matches.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核计划实体服务
 */
public class SchemeBaseInfoEntityService {

    private static final SchemeBaseInfoEntityService INSTANCE = new SchemeBaseInfoEntityService();

    private final HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("epa_scheme");

    private SchemeBaseInfoEntityService() {
    }

    public static SchemeBaseInfoEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否有符合条件的考核计划
     */
    public boolean isExists(QFilter filter) {
        return schemeHelper.isExists(filter);
    }
}
