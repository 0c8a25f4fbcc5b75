// Stand-in for the host platform's list view: shows the store rows of its entity that pass the plugins' filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final Map<String, ListOperationColumn> operationColumns = new LinkedHashMap<>();
    private final Map<String, QFilter> userFilters = new LinkedHashMap<>();
    private ListDataProvider provider = new ListDataProvider();

    public ListView(FormShowParameter parameter, FormRegistry.FormDef def, IFormView parent) {
        super(parameter, def, parent);
    }

    /** The list gets its data provider (a plugin may supply one), builds its columns (when the forms file names them), then loads its rows. */
    @Override
    protected void afterOpen() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.beforeCreateListDataProvider(providerArgs);
            }
        }
        if (providerArgs.getListDataProvider() != null) {
            provider = providerArgs.getListDataProvider();
        }
        if (!def.columns.isEmpty()) {
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this);
            def.columns.forEach((key, kind) -> {
                if (kind instanceof List<?> ops) {
                    ListOperationColumn column = new ListOperationColumn(key, operationItems(ops));
                    operationColumns.put(key, column);
                    args.getListColumns().add(column);
                } else if ("DecimalListColumn".equals(kind)) {
                    DecimalListColumn column = new DecimalListColumn();
                    column.setListFieldKey(key);
                    args.getListColumns().add(column);
                } else {
                    args.getListColumn(key);
                }
            });
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                if (plugin instanceof AbstractListPlugin lp) {
                    lp.beforeCreateListColumns(args);
                }
            }
            List<String> fixed = args.getListColumns().stream().filter(IListColumn::isFixed).map(IListColumn::getListFieldKey).toList();
            if (!fixed.isEmpty()) {
                log("columns fixed " + String.join(",", fixed));
            }
            for (IListColumn column : args.getListColumns()) {
                if (column instanceof DecimalListColumn d && d.getDisplayFormatString() != null) {
                    log("column " + d.getListFieldKey() + " format " + d.getDisplayFormatString());
                }
            }
        }
        if (!def.filters.isEmpty()) {
            filterContainerInit();
        }
        refresh();
    }

    /** The filter panel: a column per field the forms file's "filters" names, filterContainerInit, then each column is recorded. */
    private void filterContainerInit() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this);
        def.filters.forEach((kind, fieldNames) -> fieldNames.forEach(name -> {
            FilterColumn column = "scheme".equals(kind) ? new SchemeFilterColumn() : new CommonFilterColumn();
            column.setFieldName(name);
            args.addFilterColumn(column);
        }));
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.filterContainerInit(args);
            }
        }
        args.getCommonFilterColumns().forEach(c -> log("filter common " + filterText(c)));
        args.getSchemeFilterColumns().forEach(c -> log("filter scheme " + filterText(c)));
    }

    private static String filterText(FilterColumn column) {
        List<String> items = new ArrayList<>();
        if (column.getComboItems() != null) {
            column.getComboItems().forEach(i -> items.add(i.getValue() + "=" + i.getCaption()));
        }
        return column.getFieldName() + " " + items;
    }

    /**
     * A user filters the list on a field by values (replacing an earlier filter on that field): "=" one value, "in"
     * several, as the filter panel sets them; the list reloads.
     */
    public void filter(String fieldName, List<Object> values) {
        userFilters.put(fieldName, values.size() == 1 ? new QFilter(fieldName, "=", values.get(0))
                : new QFilter(fieldName, "in", values));
        refresh();
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter lp ? lp.getBillFormId() : null;
        return billFormId != null ? billFormId : def.entity;
    }

    /** Stand-in member: the rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /**
     * Loads, through the list's data provider, the rows of the entity that pass the show parameter's filters and the
     * filters of the setFilter event (and main org filter), in the order set there; the event starts with the user's
     * filters, which the plugins may read and rewrite.
     */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(userFilters.values());
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.add(e.getMainOrgQFilter());
        if (parameter instanceof ListShowParameter lp) {
            filters.add(lp.getListFilterParameter().getFilter());
            filters.addAll(lp.getListFilterParameter().getQFilters());
        }
        filters.removeIf(Objects::isNull);
        provider.setQuery(def.entity, def.aliases, filters);
        rows.clear();
        rows.addAll(provider.getData(0, Integer.MAX_VALUE));
        if (e.getOrderBy() != null) {
            rows.sort(order(e.getOrderBy()));
        }
        log("list " + def.entity + " rows " + rows.stream().map(DynamicObject::getPkValue).toList());
        packageData();
    }

    /** The value a row is ordered by: a base data value by its pk, a date as its "yyyy-MM-dd HH:mm:ss" text (as dates are seeded). */
    @SuppressWarnings("rawtypes")
    private static Comparable sortValue(Object value) {
        if (value instanceof java.util.Date date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        }
        return (Comparable) (value instanceof DynamicObject d ? d.getPkValue() : value);
    }

    /** The order of "field [asc|desc], ..." (empty values first; a base data value by its pk). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(r -> sortValue(r.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return order;
    }

    /**
     * Packs the rows' cells of the columns that the forms file names ("columns": key -> column kind, or
     * -> the operation keys of an operation column, whose links are those left in it after beforeCreateListColumns):
     * beforePackageData with the rows, then packageData per cell; each row's shown values are recorded.
     */
    private void packageData() {
        if (def.columns.isEmpty()) {
            return;
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(new ListModel(), page);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.beforePackageData(before);
            }
        }
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Map.Entry<String, Object> column : def.columns.entrySet()) {
                PackageDataEvent e = operationColumns.containsKey(column.getKey())
                        ? new PackageDataEvent(new ListOperationColumnDesc(column.getKey()), row, operationItems(
                                operationColumns.get(column.getKey()).getOperationColItems().stream().map(OperationColItem::getOperationKey).toList()))
                        : new PackageDataEvent(columnDesc(column.getKey(), (String) column.getValue()), row, shown(row, column.getKey()));
                for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                    if (plugin instanceof AbstractListPlugin lp) {
                        lp.packageData(e);
                    }
                }
                shown.put(column.getKey(), e.getFormatValue() instanceof List<?> items
                        ? items.stream().map(i -> (OperationColItem) i).filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).toList()
                        : e.getFormatValue());
            }
            log("row " + row.getPkValue() + " " + shown);
        }
    }

    private static List<OperationColItem> operationItems(List<?> operationKeys) {
        List<OperationColItem> items = new ArrayList<>();
        for (Object key : operationKeys) {
            OperationColItem item = new OperationColItem();
            item.setOperationKey((String) key);
            items.add(item);
        }
        return items;
    }

    private static AbstractColumnDesc columnDesc(String key, String kind) {
        if ("DecimalListColumn".equals(kind)) {
            return new ColumnDesc(key);
        }
        try {
            return (AbstractColumnDesc) Class.forName("kd.bos.entity.list.column." + kind).getConstructor(String.class).newInstance(key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown column kind " + kind + " for " + key, e);
        }
    }

    /**
     * The text a cell shows: the value at the path, "" when empty (a base data field that the list's forms file
     * declares is read from its stored row); a multi-select value shows its names joined by ",".
     */
    private String shown(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection items) {
            List<String> names = new ArrayList<>();
            for (DynamicObject item : items) {
                names.add(shown(item.get("fbasedataid") instanceof DynamicObject b ? b : item, path.substring(dot + 1)));
            }
            return String.join(",", names);
        }
        Object value = row.get(path);
        FormRegistry.FieldDef base = dot > 0 ? def.fields.get(path.substring(0, dot)) : null;
        if (value == null && base != null && "basedata".equals(base.type)) {
            value = MemoryStore.get().value(base.entity, row.get(path.substring(0, dot) + ".id"), path.substring(dot + 1));
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** A form the list showed closed; when it was the list's bill form the list reloads its rows, as the host's list does. */
    @Override
    protected void childClosed(FormShowParameter child, Object data) {
        super.childClosed(child, data);
        if (getBillFormId().equals(child.getFormId())) {
            refresh();
        }
    }

    /** A user clicks a control; the OK button of a lookup list returns the selected rows to the parent and closes it. */
    @Override
    public void click(String key, String operateKey) {
        if ("btnok".equals(key) && parameter instanceof ListShowParameter lp && lp.isLookUp()) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(selected);
            returnDataToParent(rows);
            close();
        } else {
            super.click(key, operateKey);
        }
    }

    /** A user selects rows of the list by primary key (clicking them): the list plugins get listRowClick. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject data = MemoryStore.get().find(def.entity, pk);
            if (data != null) {
                row.setName(data.getString("name"));
                row.setNumber(data.getString("number"));
            }
            selected.add(row);
        }
        ListRowClickEvent e = new ListRowClickEvent(control("billlistap", BillList.class), selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.listRowClick(e);
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return selected;
    }

    /** Runs a list operation: delete removes the selected rows from the store, then the list reloads. */
    @Override
    protected void runOperation(String operateKey, OperateOption option, OperationResult result) {
        if ("delete".equals(operateKey)) {
            for (ListSelectedRow row : selected) {
                MemoryStore.get().delete(def.entity, row.getPrimaryKeyValue());
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
            selected.clear();
            refresh();
        } else if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("close".equals(operateKey)) {
            close();
        } else if (def.operations.get(operateKey) != null) {
            for (ListSelectedRow row : selected) {
                DynamicObject data = MemoryStore.get().find(def.entity, row.getPrimaryKeyValue());
                def.operations.get(operateKey).forEach((field, value) -> {
                    if (!"when".equals(field)) {
                        data.set(field, operationValue(field, value, option));
                    }
                });
                MemoryStore.get().save(data);
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
        } else if (def.opPlugins.get(operateKey) != null) {
            runOpPlugin(def.opPlugins.get(operateKey), operateKey, option, result);
        } else if ("new".equals(operateKey)) {
            showBill(null);
        } else if ("modify".equals(operateKey) && getFocusRowPkId() != null) {
            showBill(getFocusRowPkId());
        }
    }

    /**
     * Runs the operation service plugin that the forms file's "opPlugins" binds to the operation on the stored selected
     * rows, with the operation's option and result.
     */
    private void runOpPlugin(String className, String operateKey, OperateOption option, OperationResult result) {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            data.add(MemoryStore.get().find(def.entity, row.getPrimaryKeyValue()));
            result.getSuccessPkIds().add(row.getPrimaryKeyValue());
        }
        try {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setOption(option == null ? OperateOption.create() : option);
            plugin.setOperationResult(result);
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, data.toArray(new DynamicObject[0])));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plugin " + className, e);
        }
    }

    /**
     * The value an operation of the forms file's "operations" writes: as given, or for "${name}" the operation
     * option's variable of that name (a base data field of the entity gets the stored row with that id).
     */
    private Object operationValue(String field, Object value, OperateOption option) {
        if (!(value instanceof String s && s.startsWith("${") && s.endsWith("}"))) {
            return value;
        }
        String text = option == null ? null : option.getVariableValue(s.substring(2, s.length() - 1), null);
        FormRegistry.FormDef entity = FormRegistry.get(def.entity);
        FormRegistry.FieldDef fieldDef = entity == null ? null : entity.fields.get(field);
        if (text != null && fieldDef != null && "basedata".equals(fieldDef.type)) {
            return MemoryStore.get().find(fieldDef.entity, Long.valueOf(text));
        }
        return text;
    }

    /** Shows the list's bill form: a new one, or the row with this pk (status EDIT, page id the list's and the pk), as the host's list does. */
    private void showBill(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        if (pk != null) {
            p.setPageId(getPageId() + "-" + pk);
        }
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        showForm(p);
    }

    /** A user clicks a hyperlink in a list row: the list plugins get billListHyperLinkClick; unless cancelled the row's bill opens. */
    @Override
    public void hyperLink(String fieldKey, int row) {
        if (row >= 0 && row < rows.size()) {
            select(List.of(rows.get(row).getPkValue()));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this,
                new BillListHyperLinkClickEvent(this, fieldKey, row, getCurrentSelectedRowInfo()));
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel() && getFocusRowPkId() != null) {
            showBill(getFocusRowPkId());
        }
    }
}
