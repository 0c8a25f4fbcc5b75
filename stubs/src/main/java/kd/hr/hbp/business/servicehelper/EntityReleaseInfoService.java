// Stand-in for the HR base app's entity release information: nothing is released in a run.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityReleaseInfoService {
    /** The release information of the entity, or null when it was not released. */
    public static DynamicObject getEntityReleaseInfoByName(String entityNumber) {
        return null;
    }
}
