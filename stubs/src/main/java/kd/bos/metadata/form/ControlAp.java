// Stand-in for the host platform's control metadata: id, key and display properties, built into the control map sent to the client.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {
    private String id;
    private String key;
    /** The display properties set, in the order they were set. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setParentId(String parentId) {
        props.put("parentId", parentId);
    }

    public void setLock(String lock) {
        props.put("lock", lock);
    }

    public void setWidth(LocaleString width) {
        props.put("width", width);
    }

    public void setHeight(LocaleString height) {
        props.put("height", height);
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    /** The style set, or null. */
    public Style getStyle() {
        return (Style) props.get("style");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", getClass().getSimpleName());
        control.putAll(props);
        return control;
    }
}
