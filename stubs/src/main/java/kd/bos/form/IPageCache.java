// Stand-in for the host platform's page cache: string values kept per open page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void saveChanges();

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void batchRemove(java.util.List<String> keys);
}
