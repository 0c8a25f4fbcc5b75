// Stand-in for the performance base services' time tag entity service: time tags (hbss_timestamp) in the store.
package kd.opmc.pbs.business.domain.timetag.entityservice;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TimeTagEntityService {
    private static final TimeTagEntityService INSTANCE = new TimeTagEntityService();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_timestamp");

    public static TimeTagEntityService getInstance() {
        return INSTANCE;
    }

    /** The time tags of a cycle type, ordered by number. */
    public DynamicObject[] queryListByCycleType(long cycleTypeId) {
        DynamicObject[] tags = helper.query(new QFilter[]{new QFilter("cycletype", "=", cycleTypeId)});
        Arrays.sort(tags, Comparator.comparing(t -> String.valueOf(t.getString("number"))));
        return tags;
    }
}
