// Stand-in for the host platform's delete service: removes rows from the run's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {
    /** Deletes the entity's rows that pass the filters; returns how many. */
    public static int delete(String entityNumber, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "id", filters);
        for (DynamicObject row : rows) {
            MemoryStore.get().delete(entityNumber, row.getPkValue());
        }
        return rows.length;
    }
}
