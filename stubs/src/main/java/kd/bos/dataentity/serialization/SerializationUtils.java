// Stand-in for the host platform's serializer: JSON text through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    /** The object of the type; in a parsed map or list whole numbers come back as Long, as the host's ids are longs. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        longs(value);
        return value;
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
