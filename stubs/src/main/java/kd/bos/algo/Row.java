// Stand-in for the host platform's data set row: values by column name (case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    /** Stand-in constructor: the row's values under their column names. */
    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }
}
