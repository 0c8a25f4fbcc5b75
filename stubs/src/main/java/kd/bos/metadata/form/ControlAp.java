// Stand-in for the host platform's control metadata: a key, built into the control map sent to the client.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ControlAp<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", getClass().getSimpleName());
        return control;
    }
}
