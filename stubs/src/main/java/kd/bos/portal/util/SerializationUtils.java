// Stand-in for the host platform's portal serializer: JSON text through fastjson.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
