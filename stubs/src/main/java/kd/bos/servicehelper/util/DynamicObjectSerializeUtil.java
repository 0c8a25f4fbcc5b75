// Stand-in for the host platform's data entity serializer: data entities as text and back, each value with its Java class.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectSerializeUtil {
    /** The data entities (with their entry rows and referenced objects) as JSON text that keeps each value's class. */
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray rows = new JSONArray();
        for (Object row : dataEntities) {
            rows.add(properties((DynamicObject) row));
        }
        return rows.toJSONString();
    }

    /** The data entities of that type written by serialize. */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = (JSONArray) JSON.parse(text, Feature.OrderedField);
        Object[] out = new Object[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = fill(new DynamicObject(type), rows.getJSONObject(i));
        }
        return out;
    }

    private static JSONObject properties(DynamicObject row) {
        JSONObject values = new JSONObject(true);
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v != null) {
                values.put(p.getName(), write(v));
            }
        }
        return values;
    }

    /** A value as {"<class tag>": value}; strings and booleans as they are. */
    private static Object write(Object v) {
        JSONObject tagged = new JSONObject();
        if (v instanceof String || v instanceof Boolean) {
            return v;
        } else if (v instanceof DynamicObject ref) {
            tagged.put("ref", ref.getDataEntityType().getName());
            tagged.put("values", properties(ref));
        } else if (v instanceof DynamicObjectCollection rows) {
            JSONArray list = new JSONArray();
            rows.forEach(r -> list.add(properties(r)));
            tagged.put(rows instanceof MulBasedataDynamicObjectCollection ? "mulrows" : "rows", list);
            tagged.put("type", rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName());
        } else if (v instanceof Long || v instanceof Integer || v instanceof BigDecimal) {
            tagged.put(v.getClass().getSimpleName(), v.toString());
        } else if (v instanceof Date d) {
            tagged.put("Date", d.getTime());
        } else if (v instanceof LocaleString s) {
            tagged.put(v instanceof OrmLocaleValue ? "OrmLocaleValue" : "LocaleString", new JSONObject(new HashMap<>(s)));
        } else if (v instanceof List<?> list) {
            JSONArray items = new JSONArray();
            list.forEach(item -> items.add(write(item)));
            tagged.put("List", items);
        } else {
            throw new IllegalArgumentException("value not serializable by the stand-in: " + v.getClass().getName());
        }
        return tagged;
    }

    private static DynamicObject fill(DynamicObject row, JSONObject values) {
        values.forEach((key, v) -> row.set(key, read(v, row)));
        return row;
    }

    private static Object read(Object v, DynamicObject parent) {
        if (!(v instanceof JSONObject tagged)) {
            return v;
        }
        String tag = tagged.containsKey("ref") ? "ref" : tagged.containsKey("rows") ? "rows"
                : tagged.containsKey("mulrows") ? "mulrows" : tagged.keySet().iterator().next();
        switch (tag) {
            case "ref":
                return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(tagged.getString("ref"))),
                        tagged.getJSONObject("values"));
            case "rows":
            case "mulrows":
                DynamicObjectType type = new DynamicObjectType(tagged.getString("type"));
                DynamicObjectCollection rows = tagged.containsKey("mulrows")
                        ? new MulBasedataDynamicObjectCollection(type, parent) : new DynamicObjectCollection(type, parent);
                JSONArray list = tagged.getJSONArray(tagged.containsKey("mulrows") ? "mulrows" : "rows");
                for (int i = 0; i < list.size(); i++) {
                    fill(rows.addNew(), list.getJSONObject(i));
                }
                return rows;
            case "Long":
                return Long.valueOf(tagged.getString("Long"));
            case "Integer":
                return Integer.valueOf(tagged.getString("Integer"));
            case "BigDecimal":
                return new BigDecimal(tagged.getString("BigDecimal"));
            case "Date":
                return new Date(tagged.getLongValue("Date"));
            case "LocaleString":
            case "OrmLocaleValue":
                LocaleString s = "OrmLocaleValue".equals(tag) ? new OrmLocaleValue() : new LocaleString();
                tagged.getJSONObject(tag).forEach((lang, text) -> s.put(lang, (String) text));
                return s;
            case "List":
                List<Object> items = new ArrayList<>();
                tagged.getJSONArray("List").forEach(item -> items.add(read(item, parent)));
                return items;
            default:
                throw new IllegalArgumentException("not written by serialize: " + tagged);
        }
    }
}
