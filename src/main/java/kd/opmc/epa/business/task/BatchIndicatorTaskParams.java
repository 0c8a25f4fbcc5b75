/*
 * Static helpers that turn deserialized parameters into Long ids, going through String.valueOf so
 * that both numbers and numeric text parse.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 指标任务批量处理的参数：反序列化后的id集合与id映射（键值可为数字或其文本）
 */
final class BatchIndicatorTaskParams {

    private BatchIndicatorTaskParams() {
    }

    static List<Long> ids(Object param) {
        List<Long> ids = new ArrayList<>();
        for (Object value : (Collection<?>) param) {
            // Non-numeric text throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(value)));
        }
        return ids;
    }

    static Map<Long, Long> idMap(Object param) {
        // Keeps the source map's iteration order; keys that parse to the same value keep the last
        // one, for example keys 1 and "1".
        Map<Long, Long> map = new LinkedHashMap<>();
        ((Map<?, ?>) param).forEach((k, v) -> map.put(Long.valueOf(String.valueOf(k)), Long.valueOf(String.valueOf(v))));
        return map;
    }
}
