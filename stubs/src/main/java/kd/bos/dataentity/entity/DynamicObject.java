/*
 * Stand-in for the host platform's data object: the values of one record or entry row of an
 * entity type. Dotted paths read through references; entries are live collections; a value set
 * into a field is converted to the field's kind (a reference given by primary key is loaded).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values;

    public DynamicObject(MainEntityType type) {
        this.type = type;
        this.values = new HashMap<>();
        values.put("id", type.isStringPk() ? null : 0L);
        type.getFields().values().forEach(p -> values.put(p.getName(), ((FieldProp) p).defaultValue()));
        type.getEntries().values().forEach(e -> values.put(e.getName(), new DynamicObjectCollection(e.getItemType())));
    }

    /** A flat row, such as a query result, keyed by the selected names. */
    public DynamicObject(MainEntityType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        Object head = dot > 0 ? values.get(path.substring(0, dot)) : null;
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        FieldProp prop = type.getFields().get(key) instanceof FieldProp ? (FieldProp) type.getFields().get(key) : null;
        values.put(key, prop == null ? value : prop.convert(value));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String path) {
        Object v = get(path);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    /** A copy whose entries are copied too; references are shared. */
    public DynamicObject copy() {
        Map<String, Object> copied = new HashMap<>(values);
        for (EntryProp e : type.getEntries().values()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(e.getItemType());
            getDynamicObjectCollection(e.getName()).forEach(r -> rows.add(r.copy()));
            copied.put(e.getName(), rows);
        }
        return new DynamicObject(type, copied);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
