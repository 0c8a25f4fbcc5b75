// Stand-in for the HR base app's application cache: values kept as given, by key.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
