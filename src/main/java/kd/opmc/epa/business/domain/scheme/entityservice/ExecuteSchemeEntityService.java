package kd.opmc.epa.business.domain.scheme.entityservice;

/**
 * 考核执行计划实体服务
 */
public class ExecuteSchemeEntityService {

    private static final ExecuteSchemeEntityService INSTANCE = new ExecuteSchemeEntityService();

    private ExecuteSchemeEntityService() {
    }

    public static ExecuteSchemeEntityService getInstance() {
        return INSTANCE;
    }
}
