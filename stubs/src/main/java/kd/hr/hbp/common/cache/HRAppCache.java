// Stand-in for the HR base app's application cache factory: one cache per app, kept for the run.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> CACHES = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, a -> new HRAppCache());
    }

    /** Stand-in member: every app's cache starts empty (a new run). */
    public static synchronized void reset() {
        CACHES.values().forEach(c -> c.values.clear());
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }
}
