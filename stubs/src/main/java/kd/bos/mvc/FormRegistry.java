// Stand-in for the host platform's form metadata: reads the forms file (forms.json) from the classpath.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormRegistry {
    private static Map<String, FormDef> forms;

    public static class FieldDef {
        public String type;
        public String entity;
        public String entry;
    }

    public static class FormDef {
        public String id;
        public String caption;
        public boolean list;
        public String entity;
        public List<String> plugins = new ArrayList<>();
        public Map<String, FieldDef> fields = new HashMap<>();
        public Map<String, String> controls = new HashMap<>();
    }

    public static FormDef get(String formId) {
        if (forms == null) {
            forms = load();
        }
        return formId == null ? null : forms.get(formId);
    }

    private static Map<String, FormDef> load() {
        Map<String, FormDef> result = new HashMap<>();
        try (InputStream in = FormRegistry.class.getClassLoader().getResourceAsStream("forms.json")) {
            if (in == null) {
                return result;
            }
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String id : root.keySet()) {
                JSONObject f = root.getJSONObject(id);
                FormDef def = new FormDef();
                def.id = id;
                def.caption = f.getString("caption");
                def.list = Boolean.TRUE.equals(f.getBoolean("list"));
                def.entity = f.getString("entity") != null ? f.getString("entity") : id;
                if (f.getJSONArray("plugins") != null) {
                    def.plugins = f.getJSONArray("plugins").toJavaList(String.class);
                }
                JSONObject fields = f.getJSONObject("fields");
                if (fields != null) {
                    for (String key : fields.keySet()) {
                        def.fields.put(key, fields.getJSONObject(key).toJavaObject(FieldDef.class));
                    }
                }
                JSONObject controls = f.getJSONObject("controls");
                if (controls != null) {
                    for (String key : controls.keySet()) {
                        def.controls.put(key, controls.getString(key));
                    }
                }
                result.put(id, def);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read forms.json", e);
        }
        return result;
    }
}
