/* Stand-in for the host platform's log store: log entities are kept in the in-memory store. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** The matching log records, whole, from row start, at most limit of them. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        List<DynamicObject> found = Store.find(entity, filters);
        rows.addAll(found.subList(Math.min(start, found.size()), Math.min(start + limit, found.size())));
        return rows;
    }
}
