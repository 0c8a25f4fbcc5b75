// Stand-in for the HR import/export app's import task: start page, validators, then the file's rows become data
// entities (a row that matches a stored row on the key fields updates it), are saved, and the plugins are told.
package kd.hr.hies.business.imports;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.ActionLog;
import kd.bos.mvc.ViewStack;
import kd.bos.servicehelper.MemoryStore;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class HRImportTask {
    public static void run(String formId, String entity, List<String> pluginClasses, List<Map<String, Object>> rows) {
        run(formId, null, entity, pluginClasses, rows, List.of());
    }

    /**
     * Imports the rows into the entity from the page with that id: afterLoadStartPage, beforeInitValidator, the
     * validators over all rows (sheet = the entity, rows numbered from 1); any logged row -> each message as
     * "<formId>: import <entity> row <n>: <msg>", then "import <entity> failed", nothing saved. Else each row
     * (as the validators left it) becomes a data entity - a stored row whose key fields (dotted paths) equal the
     * row's gets the row's plain values - afterConvertDynamicObjects, save, afterCallOperation, "import <entity> <n> rows".
     * A host batch import plugin among the classes gets the page (setContext); the key fields it sets (none for the
     * import type "new") are those the rows are matched on.
     */
    public static void run(String formId, String pageId, String entity, List<String> pluginClasses,
            List<Map<String, Object>> rows, List<String> keys) {
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String name : pluginClasses) {
            Object plugin;
            try {
                plugin = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create import plugin " + name, e);
            }
            if (plugin instanceof BatchImportPlugin batch) {
                batch.setContext(RequestContext.get(), new ImportContext(ViewStack.page(pageId)), new ArrayList<>());
                if (batch.getDefaultKeyFields() != null) {
                    keys = "new".equals(batch.getDefaultImportType()) ? List.of()
                            : List.of(batch.getDefaultKeyFields().split(","));
                }
            } else {
                plugins.add((HRImportPlugin) plugin);
            }
        }
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(pageId);
        plugins.forEach(p -> p.afterLoadStartPage(start));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(start.getExtParams());
        plugins.forEach(p -> p.beforeInitValidator(init));

        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject bill = new JSONObject();
            bill.put(entity, new JSONObject(rows.get(i)));
            data.add(new ImportBillData(bill, entity, i + 1, i + 1));
        }
        ImportLog log = new ImportLog();
        List<AbstractValidateHandler> validators = new ArrayList<>(init.getValidators().values());
        validators.sort(Comparator.comparing(v -> v.setValidatorRole() == ValidatorOrderEnum.BEFORE ? 0 : 1));
        validators.forEach(v -> v.validate(data, log));
        if (!log.getRowErrors().isEmpty()) {
            log.getRowErrors().values().forEach(sheet -> sheet.forEach((row, rowLog) -> rowLog.getMessages()
                    .forEach(msg -> ActionLog.add(formId, "import " + entity + " row " + row + ": " + msg))));
            ActionLog.add(formId, "import " + entity + " failed");
            return;
        }

        DynamicObject[] objects = new DynamicObject[data.size()];
        for (int i = 0; i < objects.length; i++) {
            JSONObject values = data.get(i).getData().getJSONObject(entity);
            DynamicObject stored = keys.isEmpty() ? null : match(entity, values, keys);
            objects[i] = stored != null ? stored : new DynamicObject(entity);
            for (Map.Entry<String, Object> value : values.entrySet()) {
                Object v = value.getValue() instanceof Integer n ? Long.valueOf(n) : value.getValue();
                if (stored == null || !(v instanceof Map || v instanceof List)) {
                    objects[i].set(value.getKey(), v);
                }
            }
        }
        Map<String, DynamicObject[]> converted = new HashMap<>();
        converted.put("default", objects);
        AfterConvertDynamicObjectsEventArgs convert = new AfterConvertDynamicObjectsEventArgs(converted);
        plugins.forEach(p -> p.afterConvertDynamicObjects(convert));
        for (DynamicObject object : objects) {
            MemoryStore.get().save(object);
        }
        AfterCallOperationEventArgs saved = new AfterCallOperationEventArgs(objects);
        plugins.forEach(p -> p.afterCallOperation(saved));
        ActionLog.add(formId, "import " + entity + " " + objects.length + " rows");
    }

    /** The first stored row of the entity whose value at every key path equals the row's (as text). */
    private static DynamicObject match(String entity, JSONObject values, List<String> keys) {
        for (DynamicObject stored : MemoryStore.get().all(entity)) {
            if (keys.stream().allMatch(key -> {
                Object v = valueAt(values, key);
                return v != null && v.toString().equals(stored.getString(key));
            })) {
                return stored;
            }
        }
        return null;
    }

    private static Object valueAt(Map<?, ?> values, String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof Map<?, ?> nested ? valueAt(nested, path.substring(dot + 1)) : null;
    }
}
