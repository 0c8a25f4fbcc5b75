// Stand-in for the host platform's save service: writes data entities to the run's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            MemoryStore.get().save(row);
        }
        return dataEntities;
    }
}
