// Stand-in for the performance base services' assessment nodes (pbs_assessnode rows) in the store.
package kd.opmc.pbs.business.application.service.assessnode;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssessNodeApplicationService {
    private static final AssessNodeApplicationService INSTANCE = new AssessNodeApplicationService();

    public static AssessNodeApplicationService getInstance() {
        return INSTANCE;
    }

    /** The assessment nodes an activity goes through, by id. */
    public DynamicObject[] queryActivityNode() {
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_assessnode").query(new QFilter[0]);
        Arrays.sort(nodes, Comparator.comparingLong(n -> n.getLong("id")));
        return nodes;
    }
}
