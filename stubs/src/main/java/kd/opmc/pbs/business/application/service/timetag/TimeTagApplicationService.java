// Stand-in for the performance base services' time tag application service.
package kd.opmc.pbs.business.application.service.timetag;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

public class TimeTagApplicationService {
    private static final TimeTagApplicationService INSTANCE = new TimeTagApplicationService();

    public static TimeTagApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryListByCycleType(long cycleTypeId) {
        return TimeTagEntityService.getInstance().queryListByCycleType(cycleTypeId);
    }

    /** The tag of the cycle type with that name (e.g. "Q2"), or null. */
    public DynamicObject queryListByCycleTypeNName(Long cycleTypeId, String name) {
        for (DynamicObject tag : queryListByCycleType(cycleTypeId)) {
            if (name.equals(tag.getString("name"))) {
                return tag;
            }
        }
        return null;
    }
}
