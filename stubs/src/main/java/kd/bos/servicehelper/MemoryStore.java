// Stand-in for the host platform's database behind its ORM: one in-memory store per run, entity number -> id -> row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.mvc.FormRegistry;
import kd.hr.hbp.common.cache.HRAppCache;

public class MemoryStore {
    private static final long FIRST_ID = 100000L;
    private static final MemoryStore STORE = new MemoryStore();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final List<String> changes = new ArrayList<>();
    private long nextId = FIRST_ID;

    public static MemoryStore get() {
        return STORE;
    }

    /** A new run: no rows, ids from the start, and the caches (which hold ids of the old run) empty. */
    public synchronized void reset() {
        CacheFactory.reset();
        HRAppCache.reset();
        tables.clear();
        changes.clear();
        nextId = FIRST_ID;
    }

    /** Stand-in member behind DB.genGlobalLongId: the next free id of this run. */
    public synchronized long newId() {
        return nextId++;
    }

    /**
     * Stores a copy of the row (and ids for it and its entry rows when empty); the change is recorded. A new row gets
     * the time of its creation in the entity's createtime and modifytime (fields that its stored rows hold), as the
     * host stamps them.
     */
    public synchronized DynamicObject save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        if (isEmptyId(row.getPkValue())) {
            Date now = new Date();
            for (String field : List.of("createtime", "modifytime")) {
                if (row.get(field) == null
                        && table(entity).values().stream().anyMatch(stored -> stored.get(field) != null)) {
                    row.set(field, now);
                }
            }
        }
        giveIds(row);
        Object id = key(row.getPkValue());
        table(entity).put(id, row.copy());
        changes.add("saved " + entity + " " + id + " " + row);
        return row;
    }

    /**
     * A copy of the stored row, or null; referenced rows are read as they are stored now. The copy is of the entity
     * asked for (a form whose data are rows of another entity reads that entity's rows as its own).
     */
    public synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = table(entity).get(key(id));
        return row == null ? null : as(entity, load(row));
    }

    /** Stand-in member: the value at the path ("name", "handler.name") of the stored row, or null when none is stored. */
    public synchronized Object value(String entity, Object id, String path) {
        DynamicObject row = find(entity, id);
        return row == null ? null : row.get(path);
    }

    /** Copies of all stored rows of the entity, in the order they were first stored (read as in find). */
    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        table(entity).values().forEach(r -> rows.add(as(entity, load(r))));
        return rows;
    }

    public synchronized void delete(String entity, Object id) {
        if (table(entity).remove(key(id)) != null) {
            changes.add("deleted " + entity + " " + key(id));
        }
    }

    /** Stores a row given as a JSON map (nested map -> object, list of maps -> entry rows, Integer -> Long) unchanged. */
    public synchronized DynamicObject seed(String entity, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(entity);
        fill(obj, row, FormRegistry.get(entity));
        giveIds(obj);
        Object id = key(obj.getPkValue());
        if (id instanceof Long l && l >= nextId) {
            nextId = l + 1;
        }
        table(entity).put(id, obj.copy());
        return obj;
    }

    /** Stand-in member: the entity numbers that have stored rows. */
    public synchronized List<String> entities() {
        List<String> names = new ArrayList<>();
        tables.forEach((name, rows) -> {
            if (!rows.isEmpty()) {
                names.add(name);
            }
        });
        return names;
    }

    public synchronized void markClean() {
        changes.clear();
    }

    public synchronized List<String> changes() {
        return new ArrayList<>(changes);
    }

    /** The rows of the entity: for a form whose forms file names another "table" (or "entity"), that one's rows. */
    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(tableOf(entity), e -> new LinkedHashMap<>());
    }

    private static String tableOf(String entity) {
        FormRegistry.FormDef form = FormRegistry.get(entity);
        return form == null || form.table == null ? entity : form.table;
    }

    /** The row as an object of the entity (the same values) when it is of another one. */
    private static DynamicObject as(String entity, DynamicObject row) {
        if (entity.equals(row.getDataEntityType().getName())) {
            return row;
        }
        DynamicObject typed = new DynamicObject(entity);
        for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
            Object v = row.get(p.getName());
            if (v != null) {
                typed.set(p.getName(), v);
            }
        }
        return typed;
    }

    /**
     * A nested map becomes an object of the entity that the forms file gives its field, else named by its key; an
     * id under a "basedata" field becomes an object of the field's entity with that id; a list under a
     * "mulbasedata" field (ids, {"id": ..} or {"fbasedataid": {..}}) becomes rows holding pkid, fbasedataid and
     * fbasedataid_id (in that order, as the model makes them);
     * a value under a "date", "decimal", "int" or "multilang" field becomes a Date, BigDecimal, Integer or OrmLocaleValue.
     */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> map, FormRegistry.FormDef form) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            FormRegistry.FieldDef field = form == null ? null : form.fields.get(e.getKey());
            String type = field == null ? null : field.type;
            if (field != null && field.entity == null && ("basedata".equals(type) || "mulbasedata".equals(type))) {
                type = null;
            }
            if (v != null && ("date".equals(type) || "decimal".equals(type) || "int".equals(type) || "multilang".equals(type))) {
                obj.set(e.getKey(), typed(type, v));
            } else if (v instanceof Map<?, ?> m) {
                DynamicObject ref = new DynamicObject(field != null && field.entity != null ? field.entity : e.getKey());
                fill(ref, (Map<String, Object>) m, null);
                obj.set(e.getKey(), ref);
            } else if ("basedata".equals(type) && v instanceof Number id) {
                DynamicObject ref = new DynamicObject(field.entity);
                ref.set("id", id.longValue());
                obj.set(e.getKey(), ref);
            } else if ("mulbasedata".equals(type) && v instanceof List<?> list) {
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(e.getKey()), obj);
                for (Object item : list) {
                    Object base = item instanceof Map<?, ?> m && m.get("fbasedataid") != null ? m.get("fbasedataid") : item;
                    DynamicObject ref = new DynamicObject(field.entity);
                    if (base instanceof Map<?, ?> m) {
                        fill(ref, (Map<String, Object>) m, null);
                    } else {
                        ref.set("id", ((Number) base).longValue());
                    }
                    DynamicObject row = rows.addNew();
                    row.set("pkid", 0L);
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", ref.getPkValue());
                }
                obj.set(e.getKey(), rows);
            } else if (v instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : list) {
                    fill(rows.addNew(), (Map<String, Object>) item, form);
                }
            } else if (v instanceof List<?> list) {
                List<Object> values = new ArrayList<>();
                list.forEach(item -> values.add(item instanceof Integer i ? Long.valueOf(i) : item));
                obj.set(e.getKey(), values);
            } else {
                obj.set(e.getKey(), v instanceof Integer i ? Long.valueOf(i) : v);
            }
        }
    }

    /** "yyyy-MM-dd[ HH:mm:ss]" text or epoch millis -> Date; a number or text -> BigDecimal or Integer; text or {language: text} -> OrmLocaleValue. */
    private static Object typed(String type, Object v) {
        switch (type) {
            case "date":
                if (v instanceof Number n) {
                    return new Date(n.longValue());
                }
                String text = v.toString().trim();
                try {
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("not a date: " + text, ex);
                }
            case "decimal":
                return new BigDecimal(v.toString().trim());
            case "multilang":
                OrmLocaleValue locale = new OrmLocaleValue();
                if (v instanceof Map<?, ?> texts) {
                    texts.forEach((lang, value) -> locale.put(String.valueOf(lang), String.valueOf(value)));
                } else {
                    locale.setLocaleValue(v.toString());
                }
                return locale;
            default:
                return Integer.valueOf(new BigDecimal(v.toString().trim()).intValueExact());
        }
    }

    /** A copy in which each referenced object (also in entry rows) that is stored is the stored row's copy. */
    private DynamicObject load(DynamicObject stored) {
        DynamicObject row = stored.copy();
        resolve(row);
        return row;
    }

    private void resolve(DynamicObject row) {
        for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
            Object v = row.get(p.getName());
            if (v instanceof DynamicObject ref) {
                Map<Object, DynamicObject> refTable = tables.get(tableOf(ref.getDataEntityType().getName()));
                DynamicObject current = refTable == null ? null : refTable.get(key(ref.getPkValue()));
                if (current != null) {
                    row.set(p.getName(), current.copy());
                }
            } else if (v instanceof DynamicObjectCollection entries) {
                entries.forEach(this::resolve);
            }
        }
    }

    /** Empty ids of the row and of its entry rows become new ids. */
    private void giveIds(DynamicObject row) {
        if (isEmptyId(row.getPkValue())) {
            row.set("id", DB.genGlobalLongId());
        }
        for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
            if (row.get(p.getName()) instanceof DynamicObjectCollection entries) {
                entries.forEach(this::giveIds);
            }
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number n && n.longValue() == 0L || id.toString().isBlank();
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject ref) {
            return key(ref.getPkValue());
        }
        if (id instanceof Number n) {
            return n.longValue();
        }
        if (id instanceof String s && s.trim().matches("-?\\d+")) {
            return new BigDecimal(s.trim()).longValue();
        }
        return id;
    }
}
