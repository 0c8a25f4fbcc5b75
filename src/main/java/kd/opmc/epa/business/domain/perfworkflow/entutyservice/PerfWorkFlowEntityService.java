package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

/**
 * 考核流程（epa_perfworkflow）实体服务
 */
public class PerfWorkFlowEntityService {

    private static final PerfWorkFlowEntityService INSTANCE = new PerfWorkFlowEntityService();

    private PerfWorkFlowEntityService() {
    }

    public static PerfWorkFlowEntityService getInstance() {
        return INSTANCE;
    }
}
