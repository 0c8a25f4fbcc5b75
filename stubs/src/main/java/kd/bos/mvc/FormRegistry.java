// Stand-in for the host platform's form metadata: reads the forms file (forms.json) from the classpath.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;

public class FormRegistry {
    private static Map<String, FormDef> forms;

    public static class FieldDef {
        public String type;
        public String entity;
        public String entry;
        /** The field's name shown to users. */
        public String caption;
        /** A number field that starts empty instead of 0. */
        public boolean nullable;
        /** The value a new data entity holds ("default" in the file). */
        @JSONField(name = "default")
        public Object defaultValue;
        /** A combo's items, value -> caption, in file order. */
        public LinkedHashMap<String, String> items;
    }

    /** An entry whose rows are stored as rows of another entity: "parent" holds the bill's pk, "seq" the position. */
    public static class EntryDef {
        public String entity;
        public String parent;
        public String seq;
    }

    /** An operation of the form that the host runs as an entry operation ("type", e.g. deleteentry) on one entry. */
    public static class EntryOperationDef {
        public String type;
        public String entry;
    }

    public static class FormDef {
        public String id;
        public String caption;
        public boolean list;
        public String entity;
        /** The store entity whose rows a form's data is (default: entity). */
        public String table;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, FieldDef> fields = new LinkedHashMap<>();
        public Map<String, String> controls = new HashMap<>();
        public Map<String, Object> columns = new LinkedHashMap<>();
        /** List operations that write fields of the selected rows: operation key -> field -> value. */
        public Map<String, Map<String, Object>> operations = new HashMap<>();
        /** List operations carried out by the application's operation service plugin: operation key -> plugin class. */
        public Map<String, String> opPlugins = new HashMap<>();
        public List<String> importPlugins = new ArrayList<>();
        /** A report's data plugins (its rows come from the first). */
        public List<String> dataPlugins = new ArrayList<>();
        public Map<String, EntryDef> entries = new LinkedHashMap<>();
        public Map<String, EntryOperationDef> entryOperations = new HashMap<>();
        /** A container's child controls, in order: container key -> child keys. */
        public Map<String, List<String>> items = new HashMap<>();
        /** A list's filter panel: "common" / "scheme" -> field names of its filter columns. */
        public Map<String, List<String>> filters = new LinkedHashMap<>();
        /** A list control inside a form: control key -> the entity it lists. */
        public Map<String, String> listEntities = new HashMap<>();
        /** Custom params that go into the page cache (as JSON text) when the form opens. */
        public List<String> cacheParams = new ArrayList<>();
        /** A query list's aliases: alias -> the field of its rows it stands for. */
        public Map<String, String> aliases = new HashMap<>();
        /** The rows a new data entity's entries start with, as the form's design sets: entry -> count. */
        public Map<String, Integer> newRows = new HashMap<>();
        /** Control keys the page does not have (getControl gives null). */
        public List<String> absent = new ArrayList<>();
    }

    public static FormDef get(String formId) {
        if (forms == null) {
            forms = load();
        }
        return formId == null ? null : forms.get(formId);
    }

    /**
     * The list form of an id: the form itself when it is a list; for a bill or base data form, a list of
     * its entity with the forms file's "listPlugins" (the host's bos_list opened with that bill form id).
     */
    public static FormDef list(String formId) {
        FormDef def = get(formId);
        if (def == null || def.list) {
            return def;
        }
        FormDef list = new FormDef();
        list.id = def.id;
        list.caption = def.caption;
        list.list = true;
        list.entity = def.entity;
        list.table = def.table;
        list.plugins = def.listPlugins;
        list.fields = def.fields;
        list.columns = def.columns;
        list.operations = def.operations;
        list.filters = def.filters;
        list.aliases = def.aliases;
        return list;
    }

    private static Map<String, FormDef> load() {
        Map<String, FormDef> result = new HashMap<>();
        try (InputStream in = FormRegistry.class.getClassLoader().getResourceAsStream("forms.json")) {
            if (in == null) {
                return result;
            }
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String id : root.keySet()) {
                JSONObject f = root.getJSONObject(id);
                FormDef def = new FormDef();
                def.id = id;
                def.caption = f.getString("caption");
                def.list = Boolean.TRUE.equals(f.getBoolean("list"));
                def.entity = f.getString("entity") != null ? f.getString("entity") : id;
                def.table = f.getString("table") != null ? f.getString("table") : def.entity;
                if (f.getJSONArray("plugins") != null) {
                    def.plugins = f.getJSONArray("plugins").toJavaList(String.class);
                }
                if (f.getJSONArray("listPlugins") != null) {
                    def.listPlugins = f.getJSONArray("listPlugins").toJavaList(String.class);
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
                JSONObject columns = f.getJSONObject("columns");
                if (columns != null) {
                    for (String key : columns.keySet()) {
                        def.columns.put(key, columns.get(key));
                    }
                }
                JSONObject operations = f.getJSONObject("operations");
                if (operations != null) {
                    for (String key : operations.keySet()) {
                        def.operations.put(key, operations.getJSONObject(key));
                    }
                }
                JSONObject opPlugins = f.getJSONObject("opPlugins");
                if (opPlugins != null) {
                    for (String key : opPlugins.keySet()) {
                        def.opPlugins.put(key, opPlugins.getString(key));
                    }
                }
                JSONObject entries = f.getJSONObject("entries");
                if (entries != null) {
                    for (String key : entries.keySet()) {
                        def.entries.put(key, entries.getJSONObject(key).toJavaObject(EntryDef.class));
                    }
                }
                JSONObject entryOperations = f.getJSONObject("entryOperations");
                if (entryOperations != null) {
                    for (String key : entryOperations.keySet()) {
                        def.entryOperations.put(key, entryOperations.getJSONObject(key).toJavaObject(EntryOperationDef.class));
                    }
                }
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    for (String key : items.keySet()) {
                        def.items.put(key, items.getJSONArray(key).toJavaList(String.class));
                    }
                }
                JSONObject filters = f.getJSONObject("filters");
                if (filters != null) {
                    for (String key : filters.keySet()) {
                        def.filters.put(key, filters.getJSONArray(key).toJavaList(String.class));
                    }
                }
                JSONObject listEntities = f.getJSONObject("listEntity");
                if (listEntities != null) {
                    for (String key : listEntities.keySet()) {
                        def.listEntities.put(key, listEntities.getString(key));
                    }
                }
                if (f.getJSONArray("cacheParams") != null) {
                    def.cacheParams = f.getJSONArray("cacheParams").toJavaList(String.class);
                }
                JSONObject aliases = f.getJSONObject("aliases");
                if (aliases != null) {
                    for (String key : aliases.keySet()) {
                        def.aliases.put(key, aliases.getString(key));
                    }
                }
                JSONObject newRows = f.getJSONObject("newRows");
                if (newRows != null) {
                    for (String key : newRows.keySet()) {
                        def.newRows.put(key, newRows.getInteger(key));
                    }
                }
                if (f.getJSONArray("absent") != null) {
                    def.absent = f.getJSONArray("absent").toJavaList(String.class);
                }
                if (f.getJSONArray("dataPlugins") != null) {
                    def.dataPlugins = f.getJSONArray("dataPlugins").toJavaList(String.class);
                }
                if (f.getJSONArray("importPlugins") != null) {
                    def.importPlugins = f.getJSONArray("importPlugins").toJavaList(String.class);
                }
                result.put(id, def);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read forms.json", e);
        }
        return result;
    }
}
