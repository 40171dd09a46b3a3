/*
 * Stand-in for the host platform's database: records per entity kept in memory as copies, with ids
 * from one sequence, seed rows from data/seed.json and entity objects (bos_entityobject) derived from
 * the metadata that ships. Filters are QFilters evaluated for real.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    static {
        reset();
    }

    private Store() {
    }

    /** Empties the store and loads the seed rows again. */
    public static void reset() {
        TABLES.clear();
        SEQ.set(100000);
        try (InputStream in = Store.class.getResourceAsStream("/data/seed.json")) {
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            seed.forEach((entity, rows) -> ((List<?>) rows).forEach(r -> {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                ((JSONObject) r).forEach((k, v) -> obj.set(k, "id".equals(k) ? Long.valueOf(v.toString()) : v));
                save(obj);
            }));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    /** Stores copies of the objects; a new object (and each new entry row) gets an id first. */
    public static DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(key(obj.getDataEntityType(), obj.getPkValue()), obj.copy());
        }
        return objs;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            obj.set("id", nextId());
        }
        for (EntryProp e : obj.getDataEntityType().getEntries().values()) {
            obj.getDynamicObjectCollection(e.getName()).forEach(Store::assignIds);
        }
    }

    /** A copy of the stored record, or null; an entity object is derived from the entity's metadata. */
    public static DynamicObject load(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject row = table(type.getName()).get(key(type, pk));
        if (row == null && "bos_entityobject".equals(type.getName()) && pk != null && EntityMetadataCache.exists(pk.toString())) {
            row = new DynamicObject(type);
            row.set("id", pk.toString());
            row.set("number", pk.toString());
            row.set("name", EntityMetadataCache.getDataEntityType(pk.toString()).getDisplayName().getLocaleValue());
        }
        return row == null ? null : row.copy();
    }

    /** The referenced record; a key with no record gives an object holding only that key. */
    public static DynamicObject loadRef(String entity, Object pk) {
        DynamicObject ref = load(entity, pk);
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", pk);
        }
        return ref;
    }

    /** Copies of the records that pass every filter, in the order they were first saved. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : table(EntityMetadataCache.getDataEntityType(entity).getName()).values()) {
            if (passes(row, filters)) {
                found.add(row.copy());
            }
        }
        return found;
    }

    /**
     * Flat rows of the selected paths ("a.b" or "a.b alias"), keyed by alias or path, references
     * given by key. When a selected or filtered path starts with an entry, each entry row makes one row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            paths.add(item.trim().split("\\s+")[0]);
        }
        for (int i = 0; filters != null && i < filters.length; i++) {
            paths.addAll(filters[i] == null ? List.of() : filters[i].properties());
        }
        String entry = null;
        for (String path : paths) {
            if (type.getEntries().containsKey(path.split("\\.")[0])) {
                entry = path.split("\\.")[0];
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (DynamicObject stored : table(type.getName()).values()) {
            List<DynamicObject> contexts = new ArrayList<>();
            if (entry == null) {
                contexts.add(stored);
            } else {
                for (DynamicObject entryRow : stored.getDynamicObjectCollection(entry)) {
                    DynamicObject context = stored.copy();
                    context.getDynamicObjectCollection(entry).clear();
                    context.getDynamicObjectCollection(entry).add(entryRow);
                    contexts.add(context);
                }
            }
            for (DynamicObject context : contexts) {
                if (passes(context, filters)) {
                    Map<String, Object> flat = new LinkedHashMap<>();
                    for (String item : selectFields.split(",")) {
                        String[] parts = item.trim().split("\\s+");
                        Object v = context.get(parts[0]);
                        if (v == null && parts[0].startsWith(entry + ".")) {
                            v = context.getDynamicObjectCollection(entry).get(0).get(parts[0].substring(entry.length() + 1));
                        }
                        flat.put(parts[parts.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    rows.add(new DynamicObject(type, flat));
                }
            }
        }
        return rows;
    }

    public static int delete(String entity, Object... pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Object pk : pks) {
            count += table(type.getName()).remove(key(type, pk)) == null ? 0 : 1;
        }
        return count;
    }

    /** Copies of all records of an entity. */
    public static List<DynamicObject> all(String entity) {
        return find(entity);
    }

    /** The entities that hold records. */
    public static Set<String> entities() {
        return TABLES.keySet();
    }

    private static boolean passes(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static Object key(MainEntityType type, Object pk) {
        if (pk == null || type.isStringPk()) {
            return pk == null ? null : pk.toString();
        }
        try {
            return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
        } catch (NumberFormatException e) {
            return pk.toString();
        }
    }
}
