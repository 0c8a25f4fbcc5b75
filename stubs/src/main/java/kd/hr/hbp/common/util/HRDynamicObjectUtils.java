// Stand-in for the HR base app's data entity utility: copies one object's properties into another.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Set.of());
    }

    /** As copy(source, target); the flag changes nothing in the stand-in (entries are always copied). */
    public static void copy(DynamicObject source, DynamicObject target, boolean flag) {
        copy(source, target);
    }

    /** As copy(source, target, ignoreFields); the flag changes nothing in the stand-in (entries are always copied). */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean flag) {
        copy(source, target, ignoreFields);
    }

    /**
     * Every property of source except its pk "id" and the ignored ones goes into target: entry rows
     * become new rows (without ids), referenced objects and plain values are kept as they are.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object value = source.get(name);
            if ("id".equals(name) || value == null || ignoreFields.contains(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection copies = target.getDynamicObjectCollection(name);
                copies.clear();
                for (DynamicObject row : rows) {
                    copy(row, copies.addNew(), ignoreFields);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
