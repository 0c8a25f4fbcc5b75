// Stand-in for the performance base services' entity service of running workflow instances (pbs_flowruproc).
package kd.opmc.pbs.business.domain.workflow.entityservice;

public class FlowRuProcEntityService {
    private static final FlowRuProcEntityService INSTANCE = new FlowRuProcEntityService();

    public static FlowRuProcEntityService getInstance() {
        return INSTANCE;
    }
}
