// Stand-in for the host platform's serializer: JSON text through fastjson.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    /**
     * JSON text; a data entity is written as the map of its properties (entry rows as a list of such maps), and
     * every map key as a JSON string.
     */
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o), SerializerFeature.WriteNonStringKeyAsString);
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObject row) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                values.put(p.getName(), plain(row.get(p.getName())));
            }
            return values;
        }
        if (o instanceof DynamicObjectCollection rows) {
            List<Object> list = new ArrayList<>();
            rows.forEach(r -> list.add(plain(r)));
            return list;
        }
        return o;
    }

    /** The object of the type; in a parsed map or list whole numbers come back as Long, as the host's ids are longs. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        longs(value);
        return value;
    }

    /** The JSON array as a list of objects of the type. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** The (serializable) object as Base64 text; deSerializeFromBase64 gives it back with the same classes. */
    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalArgumentException("not serializable: " + o, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not written by serializeToBase64: " + text, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer i) {
            return i.longValue();
        }
        if (value instanceof Map<?, ?> map) {
            ((Map<Object, Object>) map).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List<?> list) {
            ((List<Object>) list).replaceAll(SerializationUtils::longs);
        }
        return value;
    }
}
