/*
 * Stand-in for the host platform's entity metadata: an entity (or one of its entries) read from
 * metadata/<number>.json, with its fields, entries, operations and raw form settings.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {
    private final String name;
    private final JSONObject meta;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, EntryProp> entries = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        JSONObject f = meta.getJSONObject("fields");
        if (f != null) {
            f.forEach((k, v) -> fields.put(k, FieldProp.create(k, v)));
        }
        JSONObject e = meta.getJSONObject("entries");
        if (e != null) {
            e.forEach((k, v) -> entries.put(k, new EntryProp(k, new MainEntityType(k, (JSONObject) v))));
        }
    }

    /** A copy with the same properties, to which a plug-in may add more. */
    @Override
    public MainEntityType clone() {
        MainEntityType copy = new MainEntityType(name, meta);
        copy.fields.putAll(fields);
        return copy;
    }

    public void addProperty(FieldProp prop) {
        fields.put(prop.getName(), prop);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("name") == null ? name : meta.getString("name"));
    }

    public String getAlias() {
        return meta.getString("alias") == null ? "t_" + name : meta.getString("alias");
    }

    public boolean isStringPk() {
        return "string".equals(meta.getString("pkType"));
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** Header and entry fields (at any depth), keyed by field key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(fields);
        entries.values().forEach(e -> all.putAll(e.getItemType().getAllFields()));
        return all;
    }

    public Map<String, EntryProp> getEntries() {
        return entries;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        props.addAll(fields.values());
        props.addAll(entries.values());
        return props;
    }

    /** The entry (at any depth) that holds the field, or null for a header field or none. */
    public EntryProp findEntryOf(String fieldKey) {
        for (EntryProp e : entries.values()) {
            if (e.getItemType().getAllFields().containsKey(fieldKey)) {
                return e;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getOperations() {
        List<Map<String, Object>> ops = new ArrayList<>();
        if (meta.getJSONArray("operations") != null) {
            meta.getJSONArray("operations").forEach(o -> ops.add((Map<String, Object>) o));
        }
        return ops;
    }

    public JSONObject getMeta() {
        return meta;
    }
}
