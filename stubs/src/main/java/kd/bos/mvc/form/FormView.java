// Stand-in for the host platform's form view: opens a form with its plugins, replays user steps, records what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ActionLog;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.ViewStack;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class FormView implements IBillView {
    protected final FormShowParameter parameter;
    protected final FormRegistry.FormDef def;
    protected final IFormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final FormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final List<CloseCallBack> closeCallBacks = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private Object returnData;

    protected FormView(FormShowParameter parameter, FormRegistry.FormDef def, IFormView parent) {
        this.parameter = parameter;
        this.def = def;
        this.parent = parent;
        this.model = new FormDataModel(def.table, def.list ? null : def.fields, def.list ? null : def.entries);
        model.createNewData();
        model.onRowsMoved((entryKey, rows) -> {
            if (rows.length > 0) {
                control(entryKey, EntryGrid.class).selectRows(rows, rows[0]);
            }
        });
    }

    /**
     * Stand-in member: opens a form of the forms file in the host's order (plugins created, setView,
     * initialize, registerListener, preOpenForm, loadCustomControlMetas, new or loaded data with
     * afterCreateNewData (in init mode) / afterLoadData (a pk with bill status ADDNEW: a copy of that row, afterCopyData), beforeBindData (the model in init mode: values set fire no change
     * events), afterBindData; a list then loads its rows; an
     * import page's import plugins ("importPlugins") then get the page and what they set is recorded)
     * and puts it on top of the open forms (an embedded form, ShowType.InContainer, is not put on top).
     */
    public static IFormView open(FormShowParameter p, IFormView parent) {
        return open(p, parent, null);
    }

    /** Stand-in member: opens the form with these plugin classes instead of the forms file's (null: the file's). */
    public static IFormView open(FormShowParameter p, IFormView parent, List<String> pluginClasses) {
        FormView view = create(p, parent, pluginClasses);
        view.load();
        return view;
    }

    /** Stand-in member: the page of a shown form: the view with its plugins (setView), among the open pages; it loads later. */
    public static FormView create(FormShowParameter p, IFormView parent, List<String> pluginClasses) {
        FormRegistry.FormDef def = definition(p);
        if (def == null) {
            throw new IllegalArgumentException("form not in forms.json: " + p.getFormId());
        }
        FormView view = def.list ? new ListView(p, def, parent) : new FormView(p, def, parent);
        ViewStack.push(view, p.getOpenStyle().getShowType() == ShowType.InContainer);
        for (String className : pluginClasses != null ? pluginClasses : def.plugins) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
                if (plugin instanceof IDataModelListener l) {
                    view.model.addDataModelChangeListener(l);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        for (String name : def.cacheParams) {
            if (p.getCustomParam(name) != null) {
                view.pageCache.put(name, JSON.toJSONString(p.getCustomParam(name)));
            }
        }
        return view;
    }

    /** Stand-in member: the page loads: the plugins' events from initialize to afterBindData, then the list's rows and the import plugins. */
    public void load() {
        FormView view = this;
        FormShowParameter p = parameter;
        view.plugins.forEach(IFormPlugin::initialize);
        view.plugins.forEach(pl -> pl.registerListener(new EventObject(view)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        view.plugins.forEach(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            view.log("openCancelled " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            ViewStack.remove(view);
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
        for (IFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractFormPlugin a) {
                a.loadCustomControlMetas(metas);
            }
        }
        if (!metas.getItems().isEmpty()) {
            view.log("customControlMetas " + text(metas.getItems()));
        }
        Object pk = p instanceof BillShowParameter b ? b.getPkId() : null;
        if (pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk))
                && ((BillShowParameter) p).hasBillStatus() && ((BillShowParameter) p).getBillStatus() == BillOperationStatus.ADDNEW) {
            view.model.copy(pk);
            view.plugins.stream().filter(pl -> pl instanceof AbstractFormPlugin)
                    .forEach(pl -> ((AbstractFormPlugin) pl).afterCopyData(new EventObject(view)));
        } else if (pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk))) {
            view.model.load(pk);
            view.plugins.forEach(pl -> pl.afterLoadData(new EventObject(view)));
        } else {
            view.model.createNewData();
            view.model.beginInit();
            view.def.newRows.forEach((entry, count) -> view.model.batchCreateNewEntryRow(entry, count));
            view.plugins.forEach(pl -> pl.afterCreateNewData(new EventObject(view)));
            view.model.endInit();
        }
        view.model.setDataChanged(false);
        view.model.beginInit();
        view.plugins.forEach(pl -> pl.beforeBindData(new EventObject(view)));
        view.model.endInit();
        view.plugins.forEach(pl -> pl.afterBindData(new EventObject(view)));
        view.model.setDataLoaded();
        if (!def.dataPlugins.isEmpty()) {
            view.report();
        }
        view.afterOpen();
        for (String className : def.importPlugins) {
            try {
                BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setContext(RequestContext.get(), new ImportContext(view), new ArrayList<>());
                view.log("import type " + plugin.getDefaultImportType() + ", key fields " + plugin.getDefaultKeyFields()
                        + ", override fields " + plugin.getOverrideFieldsConfig().stream().map(ComboItem::getValue).toList());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create import plugin " + className, e);
            }
        }
    }

    /**
     * The forms file's entry of a shown form; a list shown by its bill form id (bos_list) is the list of
     * that form (FormRegistry.list: a bill's list carries its "listPlugins").
     */
    private static FormRegistry.FormDef definition(FormShowParameter p) {
        FormRegistry.FormDef def = FormRegistry.get(p.getFormId());
        if ((def == null || !def.list) && p instanceof ListShowParameter lp && FormRegistry.get(lp.getBillFormId()) != null) {
            def = FormRegistry.list(lp.getBillFormId());
        }
        return def;
    }

    /**
     * A report (a form with "dataPlugins") queries its rows as the report host does: beforeQuery, the columns of the
     * forms file's "columns" (data plugin getColumns, afterCreateColumn), the data plugin's query, one row per data set
     * row with the form's fields and columns (a basedata field holds the stored row), processRowData, setMergeColums;
     * the report list "reportlistap" then shows the rows, each recorded with its shown columns.
     */
    private void report() {
        ReportQueryParam param = new ReportQueryParam();
        List<AbstractReportFormPlugin> reportPlugins = plugins.stream().filter(p -> p instanceof AbstractReportFormPlugin)
                .map(p -> (AbstractReportFormPlugin) p).toList();
        reportPlugins.forEach(p -> p.beforeQuery(param));
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : def.columns.keySet()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            columns.add(column);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(def.dataPlugins.get(0)).getDeclaredConstructor().newInstance();
            List<AbstractReportColumn> shown = data.getColumns(columns);
            reportPlugins.forEach(p -> p.afterCreateColumn(new CreateColumnEvent(this, shown)));
            columns = shown;
            for (Row r : data.query(param, null)) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(def.entity));
                List<String> keys = new ArrayList<>(def.fields.keySet());
                keys.addAll(def.columns.keySet());
                for (String key : keys) {
                    Object v = r.get(key);
                    FormRegistry.FieldDef field = def.fields.get(key);
                    if (v != null && field != null && "basedata".equals(field.type)) {
                        v = MemoryStore.get().find(field.entity, Long.valueOf(v.toString()));
                    }
                    if (v != null) {
                        row.set(key, v);
                    }
                }
                rows.add(row);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query failed: " + def.dataPlugins.get(0), e);
        }
        reportPlugins.forEach(p -> p.processRowData("reportlistap", rows, param));
        List<String> merged = new ArrayList<>();
        reportPlugins.forEach(p -> p.setMergeColums(merged));
        control("reportlistap", ReportList.class).setRows(rows);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> values = new LinkedHashMap<>();
            for (AbstractReportColumn c : columns) {
                if (c instanceof ReportColumn rc && !rc.isHide()) {
                    Object v = rows.get(i).get(rc.getFieldKey());
                    String text = v instanceof DynamicObject o ? firstText(o.get("name"), o.get("number"), o.getPkValue()) : firstText(v);
                    if (text != null) {
                        values.put(rc.getFieldKey(), text);
                    }
                }
            }
            log("report reportlistap row " + i + " " + values);
        }
    }

    /** Whether every plugin class of the form is in the build. */
    private static boolean inBuild(FormRegistry.FormDef def) {
        for (String className : def.plugins) {
            try {
                Class.forName(className, false, FormView.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    /** Called when the form is open and bound; a list loads its rows here. */
    protected void afterOpen() {
    }

    /** Files uploaded to the form's attachment panels and not saved yet are stored as bos_attachment rows of the bill. */
    private void saveAttachments(Object pk) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof AttachmentPanel panel) {
                for (Map<String, Object> file : panel.takeUnsaved()) {
                    DynamicObject row = new DynamicObject("bos_attachment");
                    row.set("finterid", pk);
                    row.set("fbilltype", def.entity);
                    row.set("fattachmentpanel", panel.getKey());
                    row.set("name", file.get("name"));
                    row.set("url", file.get("url"));
                    MemoryStore.get().save(row);
                }
            }
        }
    }

    /** Stand-in member: the forms file id of the form (its lines start with it). */
    public String formsId() {
        return def.id;
    }

    /** Stand-in member: records one line of what the user sees on this form. */
    public void log(String text) {
        ActionLog.add(def.id, text);
    }

    /** Stand-in member: readable text of returned data, params and results. */
    public static String text(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> sorted = new TreeMap<>();
            m.forEach((k, v) -> sorted.put(String.valueOf(k), v));
            StringBuilder sb = new StringBuilder("{");
            sorted.forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(text(v)));
            return sb.append('}').toString();
        }
        if (value instanceof Object[] a) {
            return text(java.util.Arrays.asList(a));
        }
        if (value instanceof Collection<?> c) {
            return c.stream().map(FormView::text).toList().toString();
        }
        if (value != null && !(value instanceof Enum<?>) && hasNoText(value)) {
            return JSON.toJSONString(value);
        }
        return String.valueOf(value);
    }

    /** Whole numbers inside converted JSON are Longs, as the host's ids are. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object json) {
        if (json instanceof Integer i) {
            return i.longValue();
        }
        if (json instanceof List<?> list) {
            ((List<Object>) list).replaceAll(FormView::longs);
        } else if (json instanceof Map<?, ?> map) {
            ((Map<Object, Object>) map).replaceAll((k, v) -> longs(v));
        }
        return json;
    }

    /** Whether the value's class gives no text of its own (a bean): the host then sends it as JSON. */
    private static boolean hasNoText(Object value) {
        try {
            return value.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return def.entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent != null ? parent : ViewStack.page(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return ViewStack.page(pageId);
    }

    /** The control with this key; null for one the forms file says the page does not have ("absent"). */
    @Override
    public <T extends Control> T getControl(String key) {
        return def.absent.contains(key) ? null : control(key, null);
    }

    /**
     * Stand-in member: the control with this key: on first use the one a plugin supplies in onGetControl, else
     * one created as the kind asked for, else as the
     * forms file's "controls" names it, else by its field type, else a card entry for an entry of the data,
     * else by the usual key names (entry, tab, panel, btn, ...), else a label; a container holds the controls
     * that the forms file's "items" names for it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T control(String key, Class<T> kind) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                if (plugin instanceof AbstractFormPlugin a) {
                    a.onGetControl(e);
                }
            }
            c = e.getControl();
        }
        if (c == null || kind != null && !kind.isInstance(c)) {
            c = newControl(key, kind);
        }
        if (controls.get(key) != c) {
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (c instanceof BillList list && def.listEntities.get(key) != null) {
                list.setEntityName(def.listEntities.get(key));
            }
            if (c instanceof Container container && def.items.get(key) != null) {
                def.items.get(key).forEach(child -> container.getItems().add(getControl(child)));
            }
        }
        return kind == null ? (T) c : kind.cast(c);
    }

    /** A new control: made the usual way, unless that is not of the kind asked for (then one of that kind). */
    private Control newControl(String key, Class<? extends Control> kind) {
        Control usual = usualControl(key);
        if (kind == null || kind.isInstance(usual)) {
            return usual;
        }
        try {
            return kind.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Control usualControl(String key) {
        try {
            String name = def.controls.get(key);
            if (name != null) {
                for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
                        "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report.", "kd.bos.ext.form.control.",
                        "kd.bos.ext.hr.metadata.form.control."}) {
                    try {
                        return (Control) Class.forName(pkg + name).getDeclaredConstructor().newInstance();
                    } catch (ClassNotFoundException e) {
                        // try the next package
                    }
                }
                throw new IllegalArgumentException("unknown control class " + name + " for " + key);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FormRegistry.FieldDef field = def.fields.get(key);
        if (field != null && field.type != null) {
            switch (field.type) {
                case "basedata":
                    return new BasedataEdit();
                case "mulbasedata":
                    return new MulBasedataEdit();
                case "combo":
                case "radio":
                    return new ComboEdit();
                case "date":
                    return new DateEdit();
                case "decimal":
                    return new DecimalEdit();
                default:
                    return new FieldEdit();
            }
        }
        if (model.getDataEntity().get(key) instanceof DynamicObjectCollection) {
            return new CardEntry();
        }
        return byName(key);
    }

    /** The control a key names by the usual key names of the forms (a card entry is also an entry grid). */
    private static Control byName(String key) {
        if (key.equals("billlistap")) {
            return new BillList();
        }
        if (key.contains("entry")) {
            return key.contains("tree") ? new TreeEntryGrid() : new CardEntry();
        }
        if (key.startsWith("tabpage")) {
            return new TabPage();
        }
        if (key.startsWith("tab") || key.endsWith("tabap")) {
            return new Tab();
        }
        if (key.startsWith("advcon")) {
            return new AdvContainer();
        }
        if (key.startsWith("toolbar") || key.equals("tbmain")) {
            return new Toolbar();
        }
        if (key.contains("panel")) {
            return new Container();
        }
        if (key.startsWith("btn")) {
            return new Button();
        }
        if (key.contains("progressbar")) {
            return new ProgressBar();
        }
        if (key.startsWith("image") || key.startsWith("head")) {
            return new Image();
        }
        return new Label();
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return type.cast(new FormViewPluginProxy(plugins));
        }
        return type == IClientViewProxy.class ? type.cast(new ClientViewProxy(this)) : null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        log("setVisible " + visible + " " + String.join(",", keys));
    }

    /** Stand-in member: whether setVisible last showed the control (shown unless hidden). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("setEnable " + enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("setEnable " + enable + " row " + row + " " + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        log("setStatus " + status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        log("setBillStatus " + status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        log("setFormTitle " + title);
    }

    @Override
    public void updateView() {
        log("updateView");
    }

    @Override
    /**
     * Records the update; for an entry that the forms file gives fields, with each row's shown values (a
     * sub-entry: the rows under its parent's current row; sub-entry rows inside a row are left out).
     */
    public void updateView(String key) {
        List<String> keys = def.fields.entrySet().stream().filter(e -> key.equals(e.getValue().entry)).map(Map.Entry::getKey).toList();
        if (keys.isEmpty()) {
            log("updateView " + key);
            return;
        }
        List<Map<String, String>> shown = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(key)) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String field : keys) {
                Object v = row.get(field);
                if (v instanceof DynamicObjectCollection) {
                    continue;
                }
                String text = v instanceof DynamicObject o ? firstText(o.get("name"), o.get("number"), o.getPkValue()) : firstText(v);
                if (text != null) {
                    values.put(field, text);
                }
            }
            shown.add(values);
        }
        log("updateView " + key + " " + shown);
    }

    /** The first of the values that has text. */
    private static String firstText(Object... values) {
        for (Object v : values) {
            if (v != null && !v.toString().isEmpty()) {
                return v.toString();
            }
        }
        return null;
    }

    @Override
    public void updateView(String key, int row) {
        log("updateView " + key + " row " + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("updateControlMetadata " + key + " " + text(metadata));
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Records the shown form; its custom params reach it as the host passes them (a value other than text, a
     * number, a boolean, a date, an enum or data entities as JSON, whole numbers as Longs). One the forms file knows is a page at once
     * (getView(pageId) finds it) and loads as a child once the user's step is handled
     * (unless its plugin classes are left out of the build: then, like a form not in the file, it only
     * keeps its close callback for a "closed" step).
     */
    @Override
    public void showForm(FormShowParameter p) {
        p.getCustomParams().replaceAll((k, v) -> v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Date || v instanceof Enum<?> || v instanceof DynamicObject || v instanceof DynamicObjectCollection ? v : longs(JSON.toJSON(v)));
        p.setParentPageId(getPageId());
        p.setParentFormId(parameter.getFormId());
        Object pk = p instanceof BillShowParameter b ? b.getPkId() : null;
        log("showForm " + p.getFormId() + (p instanceof ListShowParameter lp && lp.getBillFormId() != null ? " " + lp.getBillFormId() : "")
                + (pk != null && !"0".equals(String.valueOf(pk)) && !"".equals(pk) ? " pk=" + pk + " " + p.getStatus() : "")
                + " " + text(p.getCustomParams()));
        if (definition(p) != null && inBuild(definition(p))) {
            FormView child = create(p, this, p.getCustPlugins().isEmpty() ? null : p.getCustPlugins());
            child.model.setPendingLoad(child::load);
            ViewStack.later(child.model::runPendingLoad);
        } else if (p.getCloseCallBack() != null) {
            closeCallBacks.add(p.getCloseCallBack());
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnDataToParent " + text(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        log("setReturnData " + text(data));
    }

    /**
     * Closes the form unless a plugin cancels beforeClosed, and releases the page (pageRelease); the parent hears of it
     * once the user's step is handled.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(pl -> pl.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        log("close");
        ViewStack.remove(this);
        plugins.forEach(pl -> {
            if (pl instanceof AbstractFormPlugin a) {
                a.pageRelease(new EventObject(this));
            }
        });
        if (parent instanceof FormView p) {
            Object data = returnData;
            ViewStack.later(() -> p.childClosed(parameter, data));
        }
    }

    /** A form this one showed closed: the plugin of its close callback (if any) hears of it. */
    protected void childClosed(FormShowParameter child, Object data) {
        if (child.getCloseCallBack() != null) {
            closedCallBack(child.getCloseCallBack(), data);
        }
    }

    /** Tells the plugin named in the close callback that a form it showed closed. */
    private void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin == callBack.getPlugin() || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new DefaultEntityOperate(this, operateKey, option);
        OperateOption initial = op.getOption();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedForOperation());
        plugins.forEach(pl -> pl.beforeDoOperation(before));
        if (op.getOption() != initial) {
            option = op.getOption();
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            log("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return result;
        }
        runOperation(operateKey, option, result);
        log("operation " + operateKey + (result.isSuccess() ? " success" : " failed")
                + (option != null && !option.getVariables().isEmpty() ? " " + text(option.getVariables()) : ""));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        plugins.forEach(pl -> pl.afterDoOperation(after));
        if (result.getAllErrorInfo() != null && !result.getAllErrorInfo().isEmpty()) {
            log("operation " + operateKey + " result " + result.getMessage() + ": "
                    + result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList());
        }
        return result;
    }

    /** The rows an operation works on: none for a form (a list gives its selection). */
    protected ListSelectedRowCollection selectedForOperation() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !Long.valueOf(0L).equals(pk)) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /**
     * Runs the operation: save writes the data entity to the store (a new bill is then an existing one: its pk
     * set, status and bill status EDIT), delete removes it, refresh loads it again
     * (afterLoadData, beforeBindData, afterBindData); deleteentry removes, and moveentryup / moveentrydown move one
     * place (still selected), the selected rows of the entry grids; an operation of the forms file's
     * "entryOperations" of type deleteentry removes the selected (else the current) rows of its one entry, of type
     * newentry adds a row to it (the new current row); an operation of the forms file's "operations" writes its fields on
     * the data entity and saves it.
     */
    protected void runOperation(String operateKey, OperateOption option, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        FormRegistry.EntryOperationDef entryOperation = def.entryOperations.get(operateKey);
        if ("save".equals(operateKey)) {
            model.save();
            saveAttachments(data.getPkValue());
            result.getSuccessPkIds().add(data.getPkValue());
            model.setDataChanged(false);
            if (parameter instanceof BillShowParameter b && parameter.getStatus() == OperationStatus.ADDNEW) {
                b.setPkId(data.getPkValue());
                b.setStatus(OperationStatus.EDIT);
                b.setBillStatus(BillOperationStatus.EDIT);
            }
        } else if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            if (!Long.valueOf(0L).equals(data.getPkValue())) {
                model.load(data.getPkValue());
                plugins.forEach(pl -> pl.afterLoadData(new EventObject(this)));
            }
            model.beginInit();
            plugins.forEach(pl -> pl.beforeBindData(new EventObject(this)));
            model.endInit();
            plugins.forEach(pl -> pl.afterBindData(new EventObject(this)));
        } else if (entryOperation != null && "newentry".equals(entryOperation.type)) {
            int row = model.createNewEntryRow(entryOperation.entry);
            log("newEntryRow " + entryOperation.entry + " " + row);
        } else if (entryOperation != null && "deleteentry".equals(entryOperation.type)) {
            EntryGrid grid = control(entryOperation.entry, EntryGrid.class);
            int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[]{model.getEntryCurrentRowIndex(entryOperation.entry)};
            log("deleteEntryRows " + entryOperation.entry + " " + java.util.Arrays.toString(rows));
            model.deleteEntryRows(entryOperation.entry, rows);
            grid.clearEntryState();
        } else if (def.operations.get(operateKey) != null) {
            def.operations.get(operateKey).forEach((field, value) -> {
                if (!"when".equals(field)) {
                    data.set(field, value);
                }
            });
            model.save();
            result.getSuccessPkIds().add(data.getPkValue());
        } else if ("delete".equals(operateKey)) {
            MemoryStore.get().delete(def.table, data.getPkValue());
            result.getSuccessPkIds().add(data.getPkValue());
        } else if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            boolean up = "moveentryup".equals(operateKey);
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof EntryGrid g && g.getSelectRows().length > 0) {
                    if (up) {
                        model.moveEntryRowsUp(g.getKey(), g.getSelectRows());
                    } else {
                        model.moveEntryRowsDown(g.getKey(), g.getSelectRows());
                    }
                }
            }
        } else if ("deleteentry".equals(operateKey)) {
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof EntryGrid g && g.getSelectRows().length > 0) {
                    log("deleteEntryRows " + g.getKey() + " " + java.util.Arrays.toString(g.getSelectRows()));
                    model.deleteEntryRows(g.getKey(), g.getSelectRows());
                    g.clearEntryState();
                }
            }
        }
    }

    @Override
    public void showMessage(String message) {
        log("showMessage " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        log("showMessage " + message + " " + detail);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, ConfirmCallBackListener listener) {
        if (listener != null && listener.getCallBackId() != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
        log("showMessage " + message + " " + detail + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        log("showErrMessage " + message + " " + detail);
    }

    @Override
    public void showErrorNotification(String message) {
        log("showErrorNotification " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("showTipNotification " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("showSuccessNotification " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        log("showOperationResult " + result);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        log("showFieldTip " + tip);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        String id = listener == null ? null : listener.getCallBackId();
        if (id != null) {
            confirms.put(id, listener);
        }
        log("showConfirm " + message + (detail == null ? "" : " " + detail) + (id == null ? "" : " [" + id + "]"));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
    }

    @Override
    public void download(String url) {
        log("download " + url);
    }

    // ---- user steps (stand-in members called by host.FormHost) ----

    /** A user clicks the control: its click listeners get beforeClick, then click. */
    public void click(String key) {
        click(key, null);
    }

    /** A user clicks a button bound to an operation: the click events, then the operation unless a beforeClick cancelled. */
    public void click(String key, String operateKey) {
        Control control = getControl(key);
        boolean cancelled = false;
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            BeforeClickEvent before = new BeforeClickEvent(control);
            l.beforeClick(before);
            if (before.isCancel()) {
                cancelled = true;
            } else {
                l.click(new EventObject(control));
            }
        }
        if (operateKey != null && !cancelled) {
            invokeOperation(operateKey);
        }
    }

    /** A user clicks a toolbar item: beforeItemClick, then itemClick, to the toolbars' listeners. */
    public void itemClick(String itemKey) {
        itemClick(itemKey, null);
    }

    /** A user clicks a toolbar item bound to an operation: the item events, then the operation. */
    public void itemClick(String itemKey, String operateKey) {
        Map<ItemClickListener, Toolbar> listeners = new LinkedHashMap<>();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Toolbar t) {
                t.getItemClickListeners().forEach(l -> listeners.putIfAbsent(l, t));
            }
        }
        for (Map.Entry<ItemClickListener, Toolbar> e : listeners.entrySet()) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(e.getValue(), itemKey, operateKey);
            e.getKey().beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (Map.Entry<ItemClickListener, Toolbar> e : listeners.entrySet()) {
            e.getKey().itemClick(new ItemClickEvent(e.getValue(), itemKey, operateKey));
        }
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
    }

    /** A user clicks a row of an entry grid: it becomes the selected and current row; row click listeners are told. */
    public void rowClick(String entryKey, int row) {
        EntryGrid grid = control(entryKey, EntryGrid.class);
        grid.selectRows(row);
        grid.raiseRowClick(row);
    }

    /** A user uploads files (maps of url, name, size) with a control: an attachment panel lists them; its upload listeners are told. */
    @SuppressWarnings("unchecked")
    public void upload(String key, List<Object> urls) {
        Control control = getControl(key);
        List<UploadListener> listeners = new ArrayList<>();
        if (control instanceof AttachmentPanel panel) {
            urls.forEach(u -> panel.getAttachmentData().add((Map<String, Object>) u));
            listeners.addAll(panel.getUploadListeners());
        } else if (control instanceof Button button) {
            listeners.addAll(button.getUploadListeners());
        }
        for (UploadListener l : listeners) {
            l.upload(new UploadEvent(control, urls.toArray()));
        }
    }

    /** A control of the page sends a custom event with its arguments (JSON text): the plugins' customEvent. */
    public void customEvent(String key, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventArgs);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractFormPlugin a) {
                a.customEvent(e);
            }
        }
    }

    /** A user enters text in a search box and presses enter: its enter listeners are told. */
    public void search(String key, String text) {
        Search search = control(key, Search.class);
        for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
            l.search(new SearchEnterEvent(search, text));
        }
    }

    /** A user selects a page of a tab control: it becomes the current page; tab select listeners are told. */
    public void tabSelect(String tabKey, String pageKey) {
        Tab tab = control(tabKey, Tab.class);
        tab.select(pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(new TabSelectEvent(tab, pageKey));
        }
    }

    /** A user opens the picker (F7) of a base data field: the listeners may filter or cancel; the rows offered are recorded. */
    public void f7(String fieldKey) {
        f7(fieldKey, null);
    }

    /** Opens the picker of a field and, when pks are given, picks those rows: the field gets them (a multi-select field all, else the first) and afterF7Select is fired. */
    public void f7(String fieldKey, List<Object> pks) {
        BasedataEdit edit = control(fieldKey, BasedataEdit.class);
        FormRegistry.FieldDef field = def.fields.get(fieldKey);
        String entity = field == null ? null : field.entity;
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(entity);
        int row = -1;
        if (field != null && field.entry != null) {
            row = model.getEntryCurrentRowIndex(field.entry);
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, model.getProperty(fieldKey), row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(edit.getQFilters());
        filters.addAll(before.getCustomQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        filters.addAll(lp.getListFilterParameter().getQFilters());
        List<Object> offered = new ArrayList<>();
        if (entity != null) {
            for (DynamicObject r : MemoryStore.get().all(entity)) {
                if (filters.stream().allMatch(f -> f == null || f.test(r))) {
                    offered.add(r.getPkValue());
                }
            }
        }
        log("f7 " + fieldKey + " " + entity + " rows " + offered);
        if (pks == null || pks.isEmpty()) {
            return;
        }
        model.setValue(fieldKey, field != null && "mulbasedata".equals(field.type) ? pks : pks.get(0));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        pks.forEach(pk -> picked.add(new ListSelectedRow(pk)));
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(new AfterF7SelectEvent(edit, picked));
        }
    }

    /** A user clicks a hyperlink in a field or entry cell: the hyperlink listeners of the grids are told. */
    public void hyperLink(String fieldKey, int row) {
        List<HyperLinkClickListener> listeners = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid g) {
                g.getHyperLinkListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        }
        for (HyperLinkClickListener l : listeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row));
        }
    }

    /** A form this one showed (one not in the forms file) closed with data: the plugin of its close callback is told. */
    public void closed(String actionId, Object data) {
        for (int i = closeCallBacks.size() - 1; i >= 0; i--) {
            if (actionId.equals(closeCallBacks.get(i).getActionId())) {
                closedCallBack(closeCallBacks.remove(i), data);
                return;
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        new ArrayList<>(plugins).forEach(pl -> pl.closedCallBack(e));
    }

    /**
     * A user answers the open confirm box of the callback id ("Yes", "No", "Cancel", "OK"): the plugin of its callback
     * is told; with no such box open nothing is answered.
     */
    public void confirm(String callbackId, String result) {
        if (!confirms.containsKey(callbackId)) {
            log("no confirm box " + callbackId + " is open");
            return;
        }
        ConfirmCallBackListener listener = confirms.remove(callbackId);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callbackId, MessageBoxResult.valueOf(result));
        if (listener != null && listener.getCallBack() != null) {
            listener.getCallBack().confirmCallBack(e);
        } else {
            new ArrayList<>(plugins).forEach(pl -> pl.confirmCallBack(e));
        }
    }
}
