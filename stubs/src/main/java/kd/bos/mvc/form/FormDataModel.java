// Stand-in for the host platform's form data model: holds the data entity, converts typed fields, fires change events.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.FormRegistry;
import kd.bos.servicehelper.MemoryStore;

public class FormDataModel extends AbstractFormDataModel {
    private final String entityNumber;
    private final Map<String, FormRegistry.FieldDef> fields;
    private final Map<String, FormRegistry.EntryDef> entries;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private DynamicObject dataEntity;
    private boolean loaded;
    private Runnable pendingLoad;
    private boolean changed;
    private int initDepth;
    private BiConsumer<String, int[]> rowsMoved = (entryKey, rows) -> { };

    public FormDataModel(String entityNumber, Map<String, FormRegistry.FieldDef> fields) {
        this(entityNumber, fields, null);
    }

    /** Stand-in constructor: also the entries stored as rows of another entity (the forms file's "entries"). */
    public FormDataModel(String entityNumber, Map<String, FormRegistry.FieldDef> fields, Map<String, FormRegistry.EntryDef> entries) {
        this.entityNumber = entityNumber;
        this.fields = fields == null ? Collections.emptyMap() : fields;
        this.entries = entries == null ? Collections.emptyMap() : entries;
        registerFields();
    }

    /**
     * The forms file's header fields are properties of the entity type, set or not, named by their "caption"; a
     * base data field also has its "<key>_id" property.
     */
    private void registerFields() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        fields.forEach((key, def) -> {
            if (def.entry != null) {
                return;
            }
            IDataEntityProperty p = type.getProperties().get(key);
            if (p == null) {
                p = "basedata".equals(def.type) ? new BasedataProp(key) : "mulbasedata".equals(def.type) ? new DynamicProperty(key) : new FieldProp(key);
                type.getProperties().add(p);
            }
            if (def.caption != null && p instanceof DynamicProperty d) {
                d.setDisplayName(new LocaleString(def.caption));
            }
            if ("basedata".equals(def.type) && type.getProperties().get(key + "_id") == null) {
                type.getProperties().add(new DynamicProperty(key + "_id"));
            }
        });
    }

    /** Stand-in member: a new data entity, as the host creates for a new bill (id 0, fields at their initial values). */
    public void createNewData() {
        dataEntity = new DynamicObject(entityNumber);
        dataEntity.set("id", 0L);
        initFields(dataEntity, null);
        entries.forEach((key, def) -> dataEntity.set(key, new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(def.entity), dataEntity)));
        loaded = false;
        changed = false;
    }

    /**
     * The typed fields of the header (entry null) or of a row of that entry that hold nothing get their
     * initial value, as the host's data entities do: the forms file's "default", else 0 / false by type (a
     * "nullable" field stays empty);
     * a multi-select field always holds rows (none when empty), a multi-language field an OrmLocaleValue.
     */
    private void initFields(DynamicObject row, String entry) {
        fields.forEach((key, def) -> {
            if (!Objects.equals(entry, def.entry)) {
                return;
            }
            Object value = row.get(key);
            if ("mulbasedata".equals(def.type) || "multilang".equals(def.type) && value != null) {
                row.set(key, convert(key, value));
            } else if (value == null && (def.defaultValue != null || zero(def.type) != null && !def.nullable)) {
                row.set(key, convert(key, def.defaultValue != null ? def.defaultValue : zero(def.type)));
            }
        });
    }

    private static Object zero(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "long":
            case "int":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Stand-in member: loads the data entity with this primary key from the store (empty one if absent); empty fields get initial values. */
    public void load(Object pk) {
        dataEntity = MemoryStore.get().find(entityNumber, pk);
        if (dataEntity == null) {
            dataEntity = new DynamicObject(entityNumber);
            dataEntity.set("id", pk);
        }
        initFields(dataEntity, null);
        entries.forEach((key, def) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(def.entity), dataEntity);
            MemoryStore.get().all(def.entity).stream().filter(r -> sameId(r.get(def.parent), pk))
                    .sorted(Comparator.comparingLong(r -> r.getLong(def.seq))).forEach(rows::add);
            dataEntity.set(key, rows);
        });
        loaded = true;
        changed = false;
    }

    /** Stand-in member: the row with this pk as new data (a copy: ids of the header and entry rows 0). */
    public void copy(Object pk) {
        load(pk);
        dataEntity.set("id", 0L);
        for (IDataEntityProperty p : new ArrayList<>(dataEntity.getDataEntityType().getProperties())) {
            if (dataEntity.get(p.getName()) instanceof DynamicObjectCollection rows && !(rows instanceof MulBasedataDynamicObjectCollection)) {
                rows.forEach(r -> r.set("id", 0L));
            }
        }
        loaded = false;
    }

    /**
     * Stand-in member behind the save operation: stores the data entity; the rows of an entry of "entries" are
     * stored as rows of their entity (parent = the pk, seq = position from 1), that entity's rows of this pk no
     * longer in the entry are deleted, and the header is stored with that entry empty.
     */
    public void save() {
        if (entries.isEmpty()) {
            MemoryStore.get().save(dataEntity);
            return;
        }
        if (sameId(dataEntity.getPkValue(), 0L)) {
            dataEntity.set("id", MemoryStore.get().newId());
        }
        Object pk = dataEntity.getPkValue();
        DynamicObject header = dataEntity.copy();
        entries.forEach((key, def) -> {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set(def.parent, pk);
                rows.get(i).set(def.seq, i + 1);
                MemoryStore.get().save(rows.get(i));
            }
            List<Object> kept = rows.stream().map(r -> (Object) r.getLong("id")).toList();
            for (DynamicObject stored : MemoryStore.get().all(def.entity)) {
                if (sameId(stored.get(def.parent), pk) && !kept.contains(stored.getLong("id"))) {
                    MemoryStore.get().delete(def.entity, stored.getPkValue());
                }
            }
            header.set(key, new DynamicObjectCollection());
        });
        MemoryStore.get().save(header);
    }

    /** Whether two ids are the same number (a reference counts as its pk). */
    private static boolean sameId(Object a, Object b) {
        Object x = a instanceof DynamicObject o ? o.getPkValue() : a;
        Object y = b instanceof DynamicObject o ? o.getPkValue() : b;
        return x != null && y != null && new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
    }

    @Override
    public void addDataModelChangeListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperties().get(key);
        return p != null ? p : new DynamicProperty(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject rowEntity = rowOf(key, row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        set(dataEntity, -1, key, value, true);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(rowOf(key, row), row, key, value, true);
    }

    /** Sets a field of a sub-entry row: row of the sub-entry under row parentRow of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryOf(key);
        DynamicObjectCollection rows = rows(entry, parentRow);
        set(row >= 0 && row < rows.size() ? rows.get(row) : null, row, key, value, true);
    }

    /**
     * Stand-in member: a user enters a value into a cell of the row of the named entry (null: the field's entry), a
     * run's "set" step with a "row": the row becomes the entry's current row, as the click into the cell makes it.
     */
    public void setEntryValue(String entryKey, String key, Object value, int row) {
        DynamicObject target = entryKey == null ? rowOf(key, row) : getEntryRowEntity(entryKey, row);
        if (target != null) {
            currentRows.put(entryKey == null ? target.getDataEntityType().getName() : entryKey, row);
        }
        set(target, row, key, value, true);
    }

    @Override
    public void initValue(String key, Object value) {
        set(dataEntity, -1, key, value, false);
    }

    @Override
    public void initValue(String key, Object value, int row) {
        set(rowOf(key, row), row, key, value, false);
    }

    private void set(DynamicObject target, int row, String key, Object value, boolean fire) {
        if (target == null) {
            throw new IndexOutOfBoundsException("no entry row " + row + " for field " + key);
        }
        Object oldValue = target.get(key);
        Object newValue = convert(key, value);
        target.set(key, newValue);
        if (!fire) {
            return;
        }
        changed = true;
        changedKeys.add(key);
        if (initDepth == 0 && !Objects.equals(oldValue, newValue)) {
            FormRegistry.FieldDef def = fields.get(key);
            PropertyChangedArgs e = def != null && "multilang".equals(def.type)
                    ? new PropertyChangedArgs(new MuliLangTextProp(key), new ChangeData[]{new ChangeData(row < 0 ? 0 : row, target,
                            localeRows(key, oldValue), localeRows(key, newValue))})
                    : new PropertyChangedArgs(getProperty(key), new ChangeData[]{new ChangeData(row < 0 ? 0 : row, target, oldValue, newValue)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(e));
        }
    }

    /** A multi-language value as the host hands it in a change event: one row per language ("localeid" and the text). */
    private static LocaleDynamicObjectCollection localeRows(String key, Object value) {
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(new DynamicObjectType(key), null);
        DynamicObject row = rows.addNew();
        row.set("localeid", LocaleString.LANG);
        row.set(key, value instanceof ILocaleString l && l.getLocaleValue() != null ? l.getLocaleValue() : value == null ? "" : value.toString());
        return rows;
    }

    /**
     * Converts a value set on a field typed in the forms file (basedata ids become the stored object; a
     * multi-select field's ids or objects become rows pkid, fbasedataid, fbasedataid_id).
     */
    private Object convert(String key, Object value) {
        FormRegistry.FieldDef def = fields.get(key);
        if (def != null && "mulbasedata".equals(def.type)) {
            return mulBasedata(key, def.entity, value);
        }
        if (def == null || def.type == null || value == null) {
            return value;
        }
        switch (def.type) {
            case "text":
            case "radio":
            case "combo":
                return value instanceof DynamicObject o ? String.valueOf(o.getPkValue()) : String.valueOf(value);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (String.valueOf(value).isEmpty() || "0".equals(String.valueOf(value))) {
                    return null;
                }
                return MemoryStore.get().find(def.entity, value instanceof String s ? Long.valueOf(s) : ((Number) value).longValue());
            case "multilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                text.setLocaleValue(value instanceof ILocaleString l ? l.getLocaleValue() : value.toString());
                return text;
            case "long":
                return value instanceof Number n ? n.longValue() : value.toString().isBlank() ? null : Long.valueOf(value.toString().trim());
            case "int":
                return value instanceof Number n ? n.intValue() : value.toString().isBlank() ? null : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : value.toString().isBlank() ? null : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    private static MulBasedataDynamicObjectCollection mulBasedata(String key, String entity, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key), null);
        Collection<?> items = value == null || "".equals(value) ? List.of() : value instanceof Object[] a ? Arrays.asList(a)
                : value instanceof Collection<?> c ? c : List.of(value);
        for (Object item : items) {
            DynamicObject base = item instanceof DynamicObject o
                    ? o.get("fbasedataid") instanceof DynamicObject b ? b : o
                    : MemoryStore.get().find(entity, item instanceof String s ? Long.valueOf(s) : ((Number) item).longValue());
            if (base != null) {
                DynamicObject row = rows.addNew();
                row.set("pkid", 0L);
                row.set("fbasedataid", base);
                row.set("fbasedataid_id", base.getPkValue());
            }
        }
        return rows;
    }

    /** A date from a date, a time in ms, or text: "yyyy-MM-dd[ HH:mm:ss]" or a date's own text ("Thu May 09 14:00:00 UTC 2024"). */
    private static Date toDate(Object value) {
        if (value instanceof Date d) {
            return d;
        }
        if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = value.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(s);
            } catch (ParseException e2) {
                throw new IllegalArgumentException("not a date: " + s, e2);
            }
        }
    }

    /**
     * The entry that holds a field (or the parent entry of a sub-entry) as the forms file names it in
     * "entry"; null for a field of the header, or when the forms file does not say.
     */
    private String entryOf(String key) {
        FormRegistry.FieldDef def = fields.get(key);
        if (def != null && def.entry != null) {
            return def.entry;
        }
        return null;
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
                if (dataEntity.get(p.getName()) instanceof DynamicObjectCollection rows && !(rows instanceof MulBasedataDynamicObjectCollection)
                        && row < rows.size() && rows.get(row).getDataEntityType().getProperties().get(key) != null) {
                    entry = p.getName();
                    break;
                }
            }
        }
        if (entry == null) {
            for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
                if (dataEntity.get(p.getName()) instanceof DynamicObjectCollection rows && !(rows instanceof MulBasedataDynamicObjectCollection)
                        && row < rows.size()) {
                    entry = p.getName();
                    break;
                }
            }
        }
        return entry == null ? null : getEntryRowEntity(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    /** The rows of an entry; a sub-entry's rows are those under the given (or current) row of its parent entry (none when the parent has no rows). */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int row = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        if (parentRow < 0 && row < 0) {
            return new DynamicObjectCollection();
        }
        if (row < 0 || row >= parents.size()) {
            throw new IndexOutOfBoundsException("no row " + row + " of entry " + parent + " for sub-entry " + entryKey);
        }
        return parents.get(row).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryEntity(entryKey).size());
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        currentRows.put(entryKey, row);
        fireAddRows(entryKey, new int[]{row});
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        fireAddRows(entryKey, created);
        return created;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (int c = 0; c < setter.getFields().size(); c++) {
                String key = setter.getFields().get(c);
                row.set(key, convert(key, setter.getValue(i, c)));
            }
            created[i] = rows.size() - 1;
        }
        fireAddRows(entryKey, created);
        return created;
    }

    /** New rows get their fields' initial values; the entry's rows are numbered ("seq", from 1); then afterAddRow. */
    private void fireAddRows(String entryKey, int[] created) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int row : created) {
            initFields(rows.get(row), entryKey);
        }
        renumber(entryKey);
        changed = true;
        if (initDepth == 0 && created.length > 0) {
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(new DynamicProperty(entryKey), created);
            new ArrayList<>(listeners).forEach(l -> l.afterAddRow(e));
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicProperty entryProp = new DynamicProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexs);
        new ArrayList<>(listeners).forEach(l -> l.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(entryKey);
        currentRows.remove(entryKey);
        changed = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rowIndexs);
        new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        if (row > 0) {
            Collections.swap(getEntryEntity(entryKey), row, row - 1);
            renumber(entryKey);
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size() - 1) {
            Collections.swap(rows, row, row + 1);
            renumber(entryKey);
        }
    }

    /** Stand-in member: moves the rows one place down, lowest last; the grid keeps them selected. */
    public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            moveEntryRowDown(entryKey, sorted[i]);
        }
        int size = getEntryEntity(entryKey).size();
        rowsMoved.accept(entryKey, Arrays.stream(rowIndexs).map(r -> Math.min(r + 1, size - 1)).toArray());
    }

    /** Moves the rows one place up, highest first; the grid keeps them selected. */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int row : sorted) {
            moveEntryRowUp(entryKey, row);
        }
        rowsMoved.accept(entryKey, Arrays.stream(rowIndexs).map(r -> Math.max(r - 1, 0)).toArray());
    }

    /** Stand-in member: the view's grid of an entry hears where moved rows now are, as it keeps them selected. */
    public void onRowsMoved(BiConsumer<String, int[]> listener) {
        rowsMoved = listener;
    }

    /** The rows of an entry carry their position, from 1, in "seq". */
    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** Stand-in member: the page's load, queued until the current user step is done. */
    public void setPendingLoad(Runnable load) {
        pendingLoad = load;
    }

    /** Stand-in member: runs the page's queued load now, once. */
    public void runPendingLoad() {
        Runnable load = pendingLoad;
        pendingLoad = null;
        if (load != null) {
            load.run();
        }
    }

    /** Stand-in member: the page has bound its data. */
    public void setDataLoaded() {
        loaded = true;
    }

    /** Whether the data is loaded; a shown page whose load is still queued loads first, as the host's has by then. */
    @Override
    public boolean isDataLoaded() {
        runPendingLoad();
        return loaded;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    /** The fields set since the data was loaded or last marked unchanged. */
    @Override
    public String getChangeDesc() {
        return String.join(",", changedKeys);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }
}
