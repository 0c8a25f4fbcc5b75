// Stand-in for the host platform's business data service: loads and creates data entities on the run's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(entityNumber);
    }

    /** Whole rows: the selected properties are all there (and the others too). */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return StoreQuery.rows(entityNumber, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get().find(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return MemoryStore.get().find(entityNumber, pk);
    }

    /**
     * The selectProperties argument is ignored here and in the next overload, so the whole stored
     * row comes back; the platform instead returns an object that holds only the selected
     * properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return MemoryStore.get().find(entityNumber, pk);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = StoreQuery.rows(entityNumber, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return MemoryStore.get().find(entityNumber, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get().find(entityNumber, pk);
            if (row != null) {
                rows.put(row.getPkValue(), row);
            }
        }
        return rows;
    }
}
