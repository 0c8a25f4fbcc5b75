// Stand-in for the host platform's field metadata: id, key, name and the properties set on it.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field<T> {
    /** The properties set, in the order they were set. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    /** Stand-in member: the field's properties, for the control map of the field control. */
    public Map<String, Object> createProps() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.putAll(props);
        return map;
    }
}
