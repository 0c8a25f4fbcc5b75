// Stand-in for the host platform's table of values for creating many entry rows at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            row(i)[fields.size() - 1] = values[i];
        }
    }

    public void addRow(Object... values) {
        rows.add(Arrays.copyOf(values, Math.max(values.length, fields.size())));
    }

    public int getCount() {
        return rows.size();
    }

    /** Stand-in member: the field keys, in column order. */
    public List<String> getFields() {
        return fields;
    }

    /** Stand-in member: the value of a field in a row. */
    public Object getValue(int row, int column) {
        Object[] values = rows.get(row);
        return column < values.length ? values[column] : null;
    }

    private Object[] row(int i) {
        while (rows.size() <= i) {
            rows.add(new Object[0]);
        }
        if (rows.get(i).length < fields.size()) {
            rows.set(i, Arrays.copyOf(rows.get(i), fields.size()));
        }
        return rows.get(i);
    }
}
