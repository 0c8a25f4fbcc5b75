// Stand-in for the host platform's page cache: a plain map kept per open page.
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps page values in one in-memory map; big objects share it, and saveChanges does nothing.
 */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }

    public void saveChanges() {
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    public String getBigObject(String key) {
        return values.get(key);
    }

    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }
}
