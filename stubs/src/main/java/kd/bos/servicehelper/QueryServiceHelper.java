// Stand-in for the host platform's query service: flat query results over the run's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !StoreQuery.rows(entityNumber, filters, null).isEmpty();
    }

    /** One result per passing row (per entry row when an entry field is selected), fields under the names asked. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> values : StoreQuery.select(entityNumber, selectFields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(type);
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This stub ignores algoKey and builds the DataSet eagerly from the store, whereas the
     * platform uses the key to label the query's DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        StoreQuery.select(entityNumber, selectFields, filters, orderBy).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }
}
