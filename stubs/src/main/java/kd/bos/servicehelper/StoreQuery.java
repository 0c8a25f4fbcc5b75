// Stand-in helper of the host platform's query services: filters, orders and selects the store's rows.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

final class StoreQuery {
    private StoreQuery() {
    }

    /** Copies of the entity's rows that pass all filters, in the given order ("a desc, b"). */
    static List<DynamicObject> rows(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().all(entity)) {
            if (passes(row, filters)) {
                rows.add(row);
            }
        }
        rows.sort(order(orderBy));
        return rows;
    }

    /**
     * The selected fields ("id, name, activity.id, entryentity.score as s") of the passing rows, under
     * the names asked. A field of an entry gives one result per entry row, as a join would.
     */
    static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> picks = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            picks.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().all(entity)) {
            String entry = entryOf(row, picks);
            if (entry == null) {
                if (passes(row, filters)) {
                    candidates.add(row);
                }
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>(row.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject one = row.copy();
                DynamicObjectCollection only = one.getDynamicObjectCollection(entry);
                only.clear();
                if (entryRow != null) {
                    only.add(entryRow);
                }
                if (passes(one, filters)) {
                    candidates.add(one);
                }
            }
        }
        candidates.sort(order(orderBy));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : candidates) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] pick : picks) {
                values.put(pick[1], plain(valueAt(row, pick[0])));
            }
            out.add(values);
        }
        return out;
    }

    static boolean passes(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String entryOf(DynamicObject row, List<String[]> picks) {
        for (String[] pick : picks) {
            int dot = pick[0].indexOf('.');
            if (dot > 0 && row.get(pick[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return pick[0].substring(0, dot);
            }
        }
        return null;
    }

    private static Object valueAt(DynamicObject row, String path) {
        Object v = row.get(path);
        int dot = path.indexOf('.');
        if (v == null && dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection rows
                && !rows.isEmpty()) {
            return valueAt(rows.get(0), path.substring(dot + 1));
        }
        return v;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject ref) {
            return ref.getPkValue();
        }
        if (v instanceof ILocaleString s) {
            return s.getLocaleValue();
        }
        return v;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (orderBy == null || orderBy.isBlank()) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> by = (a, b) -> compare(plain(valueAt(a, words[0])), plain(valueAt(b, words[0])));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (a instanceof Comparable c && a.getClass() == b.getClass()) {
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
