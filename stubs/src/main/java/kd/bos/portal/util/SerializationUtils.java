// Stand-in for the host platform's portal serializer: JSON text through fastjson, Base64 of objects.
package kd.bos.portal.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private static final String KEPT = "dynamicobject:";
    private static final Map<String, DynamicObject> KEPT_ROWS = new HashMap<>();

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    /** The object as Base64 text; a data entity (not java-serializable here) is kept as a copy under the text. */
    public static synchronized String serializeToBase64(Object o) {
        if (o instanceof DynamicObject row) {
            String key = KEPT + KEPT_ROWS.size();
            KEPT_ROWS.put(key, row.copy());
            return Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
        }
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(o);
    }

    /** The object that serializeToBase64 wrote (a data entity: a copy of the one kept). */
    public static synchronized Object deSerializeFromBase64(String text) {
        String key = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        if (KEPT_ROWS.containsKey(key)) {
            return KEPT_ROWS.get(key).copy();
        }
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    /** The object of the type (whole numbers Long); a java map comes back with plain maps and lists inside, as the host's does. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
        if (value instanceof Map<?, ?> map && !(value instanceof JSON)) {
            plain(map);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map<?, ?> map) {
            ((Map<Object, Object>) map).replaceAll((k, v) -> v instanceof Map<?, ?> m ? plain(new LinkedHashMap<>(m))
                    : v instanceof List<?> l ? plain(new ArrayList<>(l)) : v);
        } else if (value instanceof List<?> list) {
            ((List<Object>) list).replaceAll(v -> v instanceof Map<?, ?> m ? plain(new LinkedHashMap<>(m))
                    : v instanceof List<?> l ? plain(new ArrayList<>(l)) : v);
        }
        return value;
    }

    /** The JSON array as a list of the type (whole numbers in parsed maps and lists as Long). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> fromJsonStringToList(String json, Class type) {
        List<?> values = fromJsonString(json, List.class);
        return (List<T>) values.stream().map(v -> type.isInstance(v) ? v : JSON.parseObject(JSON.toJSONString(v), type))
                .collect(Collectors.toList());
    }
}
