// Stand-in for the host platform's dynamic data entity: a property bag named by its entity number.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.FormRegistry;
import kd.bos.servicehelper.MemoryStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** Stand-in constructor: a new object of the named entity. */
    public DynamicObject(String entityNumber) {
        this(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /**
     * Reads a property; a dotted path goes through referenced objects ("activity.name"), "x_id" is the
     * pk of the object in x ("x.id" also when x holds the pk itself), and a key in other letter case finds the
     * property ("ID"). A field that a referenced object (or the pk of a base data field) does not hold is read
     * from the stored row it refers to, as the host's data layer loads it.
     */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject ref) {
            String path = key.substring(dot + 1);
            Object v = ref.get(path);
            return v != null || ref.values.containsKey(path.split("\\.")[0]) || ref.type == null ? v
                    : MemoryStore.get().value(ref.type.getName(), ref.getPkValue(), path);
        }
        Object pk = dot > 0 ? values.get(key.substring(0, dot)) : null;
        FormRegistry.FormDef form = pk instanceof Number && type != null ? FormRegistry.get(type.getName()) : null;
        FormRegistry.FieldDef base = form == null ? null : form.fields.get(key.substring(0, dot));
        if (base != null && "basedata".equals(base.type) && base.entity != null && !key.substring(dot).equals(".id")) {
            return MemoryStore.get().value(base.entity, pk, key.substring(dot + 1));
        }
        if (key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject ref) {
            return ref.getPkValue();
        }
        if (dot > 0 && key.substring(dot).equals(".id") && values.get(key.substring(0, dot)) instanceof Number id) {
            return id;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Reads the property at the ordinal (the order in which the type was given its properties). */
    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    /**
     * Writes a property; a dotted path writes into the referenced object when there is one. A pk (a number or
     * numeric text) written to a property that holds a referenced object becomes a reference of the same entity
     * with that id (pk 0: no reference), as a base data property takes a pk.
     */
    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key) && values.get(key.substring(0, dot)) instanceof DynamicObject ref) {
            ref.set(key.substring(dot + 1), value);
            return;
        }
        if (values.get(key) instanceof DynamicObject old
                && (value instanceof Number || value instanceof String text && text.trim().matches("\\d+"))) {
            long id = value instanceof Number n ? n.longValue() : Long.parseLong(((String) value).trim());
            DynamicObject ref = new DynamicObject(old.getDataEntityType());
            ref.set("id", id);
            value = id == 0L ? null : ref;
        }
        values.put(key, value);
        if (type != null) {
            type.registerProperty(key, value);
        }
    }

    /** Stand-in member: a deep copy (referenced objects and entry rows copied too), as a fresh load gives. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v, copy)));
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject o) {
            return o.copy();
        }
        if (v instanceof DynamicObjectCollection rows) {
            DynamicObjectCollection c = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), parent)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            rows.forEach(r -> c.add(r.copy()));
            return c;
        }
        if (v instanceof LocaleString s) {
            LocaleString c = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            c.putAll(s);
            return c;
        }
        return v;
    }

    /** Whether the entity has the property (some object of its type was given it) or this object holds it. */
    public boolean containsProperty(String key) {
        return values.containsKey(key) || type != null && type.getProperties().get(key) != null;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString s) {
            return s.getLocaleValue();
        }
        if (v instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (v instanceof DynamicObject ref) {
            return String.valueOf(ref.getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public long getLong(int ordinal) {
        return toLong(get(ordinal));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v instanceof String s && s.isBlank()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal d) {
            return d;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObject getDynamicObject(int ordinal) {
        return (DynamicObject) get(ordinal);
    }

    /** The entry rows under key; an empty collection is created when there is none. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection rows) {
            return rows;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
        if (v instanceof Collection<?> c) {
            c.forEach(o -> rows.add((DynamicObject) o));
        }
        set(key, rows);
        return rows;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString s) {
            return s;
        }
        LocaleString s = new LocaleString(v == null ? null : v.toString());
        set(key, s);
        return s;
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof DynamicObject ref) {
            return toLong(ref.getPkValue());
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** Compact JSON-like text of the properties, nested objects and entries included. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof DynamicObject o) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : o.values.entrySet()) {
                sb.append(sep).append('"').append(e.getKey()).append("\":");
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof LocaleString s) {
            write(sb, s.getLocaleValue());
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep).append('"').append(e.getKey()).append("\":");
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object item : c) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Object[] a) {
            write(sb, java.util.Arrays.asList(a));
        } else if (v instanceof BigDecimal d) {
            sb.append(d.toPlainString());
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            sb.append(v);
        } else if (v instanceof Date d) {
            sb.append('"').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d)).append('"');
        } else {
            sb.append('"').append(v.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
    }
}
