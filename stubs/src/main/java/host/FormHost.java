// Stand-in for the host platform's start of a page: replays a run script on the forms and prints what a user sees.
package host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.db.H2Database;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.RichTextEditor;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.ActionLog;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.ViewStack;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hies.business.export.HRExportTask;
import kd.hr.hies.business.imports.HRImportTask;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FormHost {
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        for (String line : run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8))) {
            out.println(line);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> run(String scriptJson) {
        Map<String, Object> script = (Map<String, Object>) longs(JSON.parseObject(scriptJson, Feature.OrderedField));
        MemoryStore.get().reset();
        H2Database.reset();
        PermissionServiceHelper.reset();
        ActionLog.reset();
        ViewStack.reset();
        DataMutex.reset();
        CacheFactory.reset();
        if (script.get("user") != null) {
            RequestContext.get().setCurrUserId((Long) script.get("user"));
        }
        Object permissions = script.get("permissions");
        if ("all".equals(permissions)) {
            PermissionServiceHelper.grantAll();
        } else if (permissions instanceof List<?> grants) {
            for (Object g : grants) {
                List<Object> grant = (List<Object>) g;
                PermissionServiceHelper.grant((String) grant.get(0), (String) grant.get(1), (String) grant.get(2));
            }
        }
        List<Object> permOrgs = (List<Object>) script.get("permOrgs");
        if (permOrgs != null) {
            for (Object g : permOrgs) {
                List<Object> grant = (List<Object>) g;
                PermissionServiceHelper.grantOrgs((String) grant.get(0), (String) grant.get(1), (String) grant.get(2),
                        ((List<Object>) grant.get(3)).stream().map(o -> (Long) o).toList());
            }
        }
        List<Object> seeds = (List<Object>) script.get("seed");
        if (seeds != null) {
            for (Object file : seeds) {
                try {
                    seed((Map<String, Object>) longs(JSON.parseObject(Files.readString(Path.of((String) file), StandardCharsets.UTF_8), Feature.OrderedField)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        seed(script);
        List<Object> locks = (List<Object>) script.get("locks");
        if (locks != null) {
            for (Object l : locks) {
                Map<String, Object> lock = (Map<String, Object>) l;
                DataMutex.lock((String) lock.get("entity"), String.valueOf(lock.get("id")), String.valueOf(lock.get("user")));
            }
        }
        Map<String, Object> cache = (Map<String, Object>) script.get("cache");
        if (cache != null) {
            cache.forEach((region, entries) -> ((Map<String, Object>) entries).forEach((key, value) -> CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache(region).put(key, value instanceof String s ? s : JSON.toJSONString(value))));
        }
        MemoryStore.get().markClean();

        Map<String, Object> parent = (Map<String, Object>) script.get("parent");
        IFormView parentView = parent == null ? null : openParent(parent);
        String formId = (String) script.get("form");
        IFormView formView = formId == null ? null : open(script, parentView, null);
        List<Object> steps = (List<Object>) script.get("steps");
        if (steps != null) {
            for (Object step : steps) {
                handle(() -> replay((Map<String, Object>) step), formId == null ? "workflow" : formId);
            }
        }

        List<String> lines = new ArrayList<>(ActionLog.lines());
        IFormView form = formView != null || parent != null ? formView : ViewStack.root();
        lines.add("data: " + (form == null ? null : form.getModel().getDataEntity()));
        if (parentView != null) {
            lines.add("parent data: " + parentView.getModel().getDataEntity());
        }
        lines.addAll(MemoryStore.get().changes());
        return lines;
    }

    /** Puts the rows of "data" into the store (a row replaces the stored one with its id) and runs the "sql". */
    @SuppressWarnings("unchecked")
    private static void seed(Map<String, Object> script) {
        Map<String, Object> data = (Map<String, Object>) script.get("data");
        if (data != null) {
            data.forEach((entity, rows) -> ((List<Object>) rows).forEach(r -> MemoryStore.get().seed(entity, (Map<String, Object>) r)));
        }
        List<Object> sql = (List<Object>) script.get("sql");
        if (sql != null) {
            sql.forEach(s -> H2Database.execute((String) s));
        }
    }

    /** Opens a parent page: its own "parent" first (the outermost is the root), then it as that one's child. */
    @SuppressWarnings("unchecked")
    private static IFormView openParent(Map<String, Object> parent) {
        IFormView outer = parent.get("parent") == null ? null : openParent((Map<String, Object>) parent.get("parent"));
        return open(parent, outer, (List<String>) parent.get("plugins"));
    }

    /**
     * Opens a form of the script as the child of the parent (if any), with these plugin classes (null: the file's)
     * and its "pageCache" put into its page cache before it loads; null when it failed.
     */
    @SuppressWarnings("unchecked")
    private static IFormView open(Map<String, Object> form, IFormView parent, List<String> plugins) {
        FormShowParameter p = parameter(form);
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        IFormView[] view = new IFormView[1];
        handle(() -> {
            FormView v = FormView.create(p, parent, plugins);
            view[0] = v;
            if (form.get("pageCache") != null) {
                ((Map<String, Object>) form.get("pageCache")).forEach((k, value) -> v.getPageCache().put(k, String.valueOf(value)));
            }
            v.load();
        }, (String) form.get("form"));
        return view[0];
    }

    /**
     * Runs a user action and then what the host does after it (shown forms open, parents hear of
     * closed ones); a business error is shown to the user as the host does, and the run goes on.
     */
    private static void handle(Runnable action, String formId) {
        try {
            action.run();
            ViewStack.settle();
        } catch (KDBizException e) {
            IFormView top = ViewStack.top();
            if (top instanceof FormView v) {
                v.log("error " + e.getMessage());
            } else {
                ActionLog.add(formId, "error " + e.getMessage());
            }
        }
    }

    /** The show parameter of the run's form or its parent: "form", "pk", "status", "billStatus", "list", "params". */
    @SuppressWarnings("unchecked")
    private static FormShowParameter parameter(Map<String, Object> form) {
        FormShowParameter p = parameter((String) form.get("form"), form.get("pk"), (String) form.get("status"), Boolean.TRUE.equals(form.get("list")));
        if (form.get("billStatus") != null && p instanceof BillShowParameter b) {
            b.setBillStatus(BillOperationStatus.valueOf((String) form.get("billStatus")));
        }
        if (form.get("params") != null) {
            p.setCustomParams((Map<String, Object>) form.get("params"));
        }
        return p;
    }

    /**
     * The show parameter of a form: a list's (a list form, or with "list": true the host's list
     * bos_list of a bill form), or a base data one carrying the pk (status EDIT with a pk, else ADDNEW, unless named).
     */
    private static FormShowParameter parameter(String formId, Object pk, String status, boolean list) {
        FormRegistry.FormDef def = FormRegistry.get(formId);
        if (def == null) {
            throw new IllegalArgumentException("form not in forms.json: " + formId);
        }
        FormShowParameter p;
        if (def.list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(def.entity);
            p = lp;
        } else if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(formId);
            lp.setCaption(def.caption);
            return lp;
        } else {
            BaseShowParameter bp = new BaseShowParameter();
            bp.setPkId(pk);
            bp.setStatus(status != null ? OperationStatus.valueOf(status) : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = bp;
        }
        p.setFormId(formId);
        p.setCaption(def.caption);
        return p;
    }

    /** Replays one user step on the form on top, or on the open form named by the step's "form". */
    @SuppressWarnings("unchecked")
    private static void replay(Map<String, Object> step) {
        if (step.containsKey("workflow")) {
            workflow(step);
            return;
        }
        if (step.containsKey("data") && !step.containsKey("closed")) {
            ((Map<String, Object>) step.get("data")).forEach((entity, rows) ->
                    ((List<Object>) rows).forEach(r -> MemoryStore.get().seed(entity, (Map<String, Object>) r)));
            return;
        }
        FormView view = (FormView) (step.get("form") != null ? ViewStack.find((String) step.get("form")) : ViewStack.top());
        if (view == null) {
            throw new IllegalStateException("no open form for step " + step);
        }
        int row = step.get("row") == null ? -1 : ((Long) step.get("row")).intValue();
        if (step.containsKey("set")) {
            String key = (String) step.get("set");
            FormDataModel model = (FormDataModel) view.getModel();
            if (step.get("entry") != null || row >= 0) {
                model.setEntryValue((String) step.get("entry"), key, step.get("value"), row);
            } else {
                model.setValue(key, step.get("value"));
            }
        } else if (step.containsKey("click")) {
            view.click((String) step.get("click"), (String) step.get("op"));
        } else if (step.containsKey("item")) {
            view.itemClick((String) step.get("item"), (String) step.get("op"));
        } else if (step.containsKey("op")) {
            OperateOption option = null;
            if (step.get("option") != null) {
                option = OperateOption.create();
                OperateOption given = option;
                ((Map<String, Object>) step.get("option")).forEach((k, v) -> given.setVariableValue(k, String.valueOf(v)));
            }
            view.invokeOperation((String) step.get("op"), option);
        } else if (step.containsKey("f7")) {
            view.f7((String) step.get("f7"), (List<Object>) step.get("select"));
        } else if (step.containsKey("listselect")) {
            view.control((String) step.get("listselect"), BillList.class).select((List<Object>) step.get("select"));
        } else if (step.containsKey("select")) {
            ((ListView) view).select((List<Object>) step.get("select"));
        } else if (step.containsKey("tab")) {
            view.tabSelect((String) step.get("tab"), (String) step.get("page"));
        } else if (step.containsKey("selectrows")) {
            int[] rows = ((List<Object>) step.get("rows")).stream().mapToInt(r -> ((Long) r).intValue()).toArray();
            view.control((String) step.get("selectrows"), EntryGrid.class).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        } else if (step.containsKey("search")) {
            view.search((String) step.get("search"), (String) step.get("text"));
        } else if (step.containsKey("text")) {
            view.control((String) step.get("text"), RichTextEditor.class).enter((String) step.get("value"));
        } else if (step.containsKey("upload")) {
            view.upload((String) step.get("upload"), (List<Object>) step.get("urls"));
        } else if (step.containsKey("progress")) {
            view.control((String) step.get("progress"), ProgressBar.class).poll();
        } else if (step.containsKey("filter")) {
            ((ListView) view).filter((String) step.get("filter"), (List<Object>) step.get("values"));
        } else if (step.containsKey("export")) {
            ListView list = (ListView) view;
            List<DynamicObject> rows = list.getSelectedRows().isEmpty() ? list.getRows()
                    : list.getSelectedRows().stream().map(r -> MemoryStore.get().find(list.getEntityId(), r.getPrimaryKeyValue())).toList();
            HRExportTask.run(list.formsId(), list.getPageId(), rows, (List<String>) step.get("export"),
                    (Map<String, List<String>>) step.get("sheets"), (Map<String, List<String>>) step.get("flex"));
        } else if (step.containsKey("import")) {
            HRImportTask.run(view.formsId(), view.getPageId(), view.getEntityId(), (List<String>) step.get("import"),
                    (List<Map<String, Object>>) step.get("rows"), step.get("keys") == null ? List.of() : (List<String>) step.get("keys"));
        } else if (step.containsKey("custom")) {
            Object args = step.get("args");
            view.customEvent((String) step.get("custom"), args instanceof String s ? s : JSON.toJSONString(args));
        } else if (step.containsKey("close")) {
            view.close();
        } else if (step.containsKey("hover")) {
            view.control((String) step.get("hover"), Label.class).hover();
        } else if (step.containsKey("rowclick")) {
            view.rowClick((String) step.get("rowclick"), row);
        } else if (step.containsKey("link")) {
            view.hyperLink((String) step.get("link"), row);
        } else if (step.containsKey("closed")) {
            view.closed((String) step.get("closed"), step.get("data"));
        } else if (step.containsKey("confirm")) {
            view.confirm((String) step.get("confirm"), (String) step.get("result"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * The workflow engine calls a workflow plugin ("workflow": its class) with "calcUserIds" or "notify" ("call") on an
     * execution for the bill "businessKey" of "entity", with the current task's "variables"; no page needs to be open.
     */
    @SuppressWarnings("unchecked")
    private static void workflow(Map<String, Object> step) {
        IWorkflowPlugin plugin;
        try {
            plugin = (IWorkflowPlugin) Class.forName((String) step.get("workflow")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create workflow plugin " + step.get("workflow"), e);
        }
        Map<String, Object> variables = (Map<String, Object>) step.get("variables");
        AgentExecution execution = new AgentExecution((String) step.get("businessKey"), (String) step.get("entity"),
                variables == null ? Map.of() : variables);
        String name = plugin.getClass().getSimpleName();
        if ("calcUserIds".equals(step.get("call"))) {
            ActionLog.add("workflow", "calcUserIds " + name + " " + plugin.calcUserIds(execution));
        } else {
            plugin.notify(execution);
            ActionLog.add("workflow", "notify " + name);
        }
    }

    /**
     * JSON numbers of a script are Longs (whole numbers) as the host hands them to plugins, except a value written
     * {"int": n}, which is the Integer n; key order is kept.
     */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer i) {
            return i.longValue();
        }
        if (value instanceof Map<?, ?> m && m.size() == 1 && m.get("int") instanceof Number n) {
            return n.intValue();
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) m).forEach((k, v) -> copy.put(k, longs(v)));
            return copy;
        }
        if (value instanceof List<?> l) {
            List<Object> copy = new ArrayList<>();
            l.forEach(v -> copy.add(longs(v)));
            return copy;
        }
        return value;
    }
}
