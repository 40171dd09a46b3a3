/* Stand-in for the host's reference check: scans every record in the stand-in store (header fields,
 * entry rows at any depth) for a reference field that points at the given record. */
package kd.bos.servicehelper.basedata;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {

    /** True when a stored record of any entity refers to record pk of entityNumber. */
    public static boolean isRefrenced(String entityNumber, Object pk) {
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            return false;
        }
        for (String entity : Store.entities().toArray(new String[0])) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (DynamicObject row : Store.all(entity)) {
                if (refers(row, type, entityNumber, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject row, MainEntityType type, String entityNumber, Object pk) {
        for (IDataEntityProperty prop : type.getFields().values()) {
            DynamicObject ref = entityNumber.equals(((FieldProp) prop).getRefEntity()) ? row.getDynamicObject(prop.getName()) : null;
            if (ref != null && Objects.equals(String.valueOf(ref.getPkValue()), String.valueOf(pk))) {
                return true;
            }
        }
        for (EntryProp entry : type.getEntries().values()) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry.getName())) {
                if (refers(entryRow, entry.getItemType(), entityNumber, pk)) {
                    return true;
                }
            }
        }
        return false;
    }
}
