/*
 * Stand-in for the host platform's data model: the record a view edits. setValue converts the value
 * to the field's kind and raises propertyChanged on the view's plug-ins when the value changes; an
 * entry field without a row index means the entry's current row.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Each key resolves through owner(): a header field lives on the record, and an entry field lives
 * on the given row or else on the entry's tracked current row. batchCreateNewEntryRow moves that
 * row to its last new row, deleteEntryData sets it to -1, and an untracked entry uses row 0 when
 * rows exist. A row out of range makes reads null and writes do nothing. setValue compares data
 * objects by primary key before firing plug-ins.
 */
public class HostModel implements IBillModel {
    private final HostView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;

    public HostModel(HostView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        if (type.getFields().containsKey(key) || type.getEntries().containsKey(key) || !isEntryField(key)) {
            return data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(type.findEntryOf(key).getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        dataChanged = true;
        view.show(key, now);
        if (!same(old, now)) {
            view.plugins().forEach(p -> p.propertyChanged(new PropertyChangedArgs(prop(key), new ChangeData(now))));
        }
    }

    /** Sets a value with no change event and without marking the record changed. */
    public void setValueQuietly(String key, Object value) {
        DynamicObject owner = owner(key, -1);
        if (owner != null) {
            owner.set(key, value);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        if (count > 0) {
            currentRows.put(entryKey, created[count - 1]);
        }
        return created;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, data.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    private boolean isEntryField(String key) {
        return type.findEntryOf(key) != null;
    }

    private kd.bos.dataentity.metadata.IDataEntityProperty prop(String key) {
        EntryProp entry = type.findEntryOf(key);
        return entry == null ? type.getFields().get(key) : entry.getItemType().getAllFields().get(key);
    }

    private int rowOf(String key, int row) {
        return row >= 0 ? row : getEntryCurrentRowIndex(type.findEntryOf(key).getName());
    }

    /** The object holding the field: the record, or the given (else current) row of its entry. */
    private DynamicObject owner(String key, int row) {
        EntryProp entry = type.findEntryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
        int index = rowOf(key, row);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
