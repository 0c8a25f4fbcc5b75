// Stand-in for the HR base app's entity service helper: reads and writes one entity in the run's in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return rows(filters, null).toArray(new DynamicObject[0]);
    }

    /**
     * In this stub, selectFields is ignored here and in every other overload that takes it, so
     * rows come back with all their stored properties; the HR base app loads only the listed
     * fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject queryOne(Object pk) {
        return MemoryStore.get().find(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return first(rows(new QFilter[]{filter}, null));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(rows(filters, null));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(rows(filters, orderBy));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        result.addAll(rows(filters, null));
        return result;
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !rows(filters, null).isEmpty();
    }

    /** Saves the rows (new ones get ids) and returns them. */
    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            MemoryStore.get().save(row);
        }
        return rows;
    }

    public Object saveOne(DynamicObject row) {
        return MemoryStore.get().save(row);
    }

    public void updateOne(DynamicObject row) {
        MemoryStore.get().save(row);
    }

    public void deleteOne(Object pk) {
        MemoryStore.get().delete(entityName, pk);
    }

    /** Stored rows passing every filter, ordered by "field [asc|desc], ..." when given. */
    private List<DynamicObject> rows(QFilter[] filters, String orderBy) {
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, "", filters, orderBy));
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
