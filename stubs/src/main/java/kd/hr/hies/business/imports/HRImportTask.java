// Stand-in for the HR import/export app's import task: turns the file's rows into data entities, runs the import plugins, saves them.
package kd.hr.hies.business.imports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.ActionLog;
import kd.bos.servicehelper.MemoryStore;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class HRImportTask {
    /** Each row's values (numbers as Long) on a new data entity of the entity; plugins, then every row saved. */
    public static void run(String formId, String entity, List<String> pluginClasses, List<Map<String, Object>> rows) {
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new DynamicObject(entity);
            for (Map.Entry<String, Object> value : rows.get(i).entrySet()) {
                objects[i].set(value.getKey(), value.getValue() instanceof Integer n ? Long.valueOf(n) : value.getValue());
            }
        }
        Map<String, DynamicObject[]> converted = new HashMap<>();
        converted.put("default", objects);
        AfterConvertDynamicObjectsEventArgs args = new AfterConvertDynamicObjectsEventArgs(converted);
        for (String name : pluginClasses) {
            try {
                ((HRImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance()).afterConvertDynamicObjects(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create import plugin " + name, e);
            }
        }
        for (DynamicObject object : objects) {
            MemoryStore.get().save(object);
        }
        ActionLog.add(formId, "import " + entity + " " + objects.length + " rows");
    }
}
