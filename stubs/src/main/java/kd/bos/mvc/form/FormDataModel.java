// Stand-in for the host platform's form data model: holds the data entity, converts typed fields, fires change events.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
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
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private DynamicObject dataEntity;
    private boolean loaded;
    private boolean changed;
    private int initDepth;

    public FormDataModel(String entityNumber, Map<String, FormRegistry.FieldDef> fields) {
        this.entityNumber = entityNumber;
        this.fields = fields == null ? Collections.emptyMap() : fields;
    }

    /** Stand-in member: a new data entity, as the host creates for a new bill. */
    public void createNewData() {
        dataEntity = new DynamicObject(entityNumber);
        loaded = false;
        changed = false;
    }

    /** Stand-in member: loads the data entity with this primary key from the store (empty one if absent). */
    public void load(Object pk) {
        dataEntity = MemoryStore.get().find(entityNumber, pk);
        if (dataEntity == null) {
            dataEntity = new DynamicObject(entityNumber);
            dataEntity.set("id", pk);
        }
        loaded = true;
        changed = false;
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

    /** Stand-in member: sets a field of a row of the named entry (a run's "set" step with "entry"). */
    public void setEntryValue(String entryKey, String key, Object value, int row) {
        set(getEntryRowEntity(entryKey, row), row, key, value, true);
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
            PropertyChangedArgs e = new PropertyChangedArgs(getProperty(key),
                    new ChangeData[]{new ChangeData(row < 0 ? 0 : row, target, oldValue, newValue)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(e));
        }
    }

    /** Converts a value set on a field typed in the forms file (basedata ids become the stored object). */
    private Object convert(String key, Object value) {
        FormRegistry.FieldDef def = fields.get(key);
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
            case "long":
                return value instanceof Number n ? n.longValue() : Long.valueOf(value.toString().trim());
            case "int":
                return value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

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
            throw new IllegalArgumentException("not a date: " + s, e);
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
                if (dataEntity.get(p.getName()) instanceof DynamicObjectCollection rows && row < rows.size()
                        && rows.get(row).getDataEntityType().getProperties().get(key) != null) {
                    entry = p.getName();
                    break;
                }
            }
        }
        if (entry == null) {
            for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
                if (dataEntity.get(p.getName()) instanceof DynamicObjectCollection rows && row < rows.size()) {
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

    /** The rows of an entry; a sub-entry's rows are those under the given (or current) row of its parent entry. */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int row = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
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

    private void fireAddRows(String entryKey, int[] created) {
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
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size() - 1) {
            Collections.swap(rows, row, row + 1);
        }
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int row : sorted) {
            moveEntryRowUp(entryKey, row);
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

    @Override
    public boolean isDataLoaded() {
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
