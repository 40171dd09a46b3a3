/* Stand-in for the host platform's business data service, on the in-memory store. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /** The matching records, whole (every field is loaded, whatever is selected). */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The matching records, sorted by the fields given ("a, b desc"), if any. */
    @SuppressWarnings("unchecked")
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> by = Comparator.comparing(r -> (Comparable<Object>) r.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        Arrays.sort(rows, order);
        return rows;
    }
}
