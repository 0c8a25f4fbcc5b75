// Stand-in for the host platform's distributed cache not bound to a session: a map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value is kept for the run; the timeout is not applied. */
    public void put(String key, Object value, int timeout, TimeUnit unit) {
        put(key, value);
    }

    /** The value is kept for the run; the timeout is not applied. */
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    synchronized void clear() {
        values.clear();
    }
}
