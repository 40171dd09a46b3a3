/*
 * Reads form design data: the name of an entity's operation, from the entity's metadata.
 */
package kd.tmc.fcs.common.dao;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FormDesignDao {

    /**
     * 业务对象操作的名称；实体或操作为空、或找不到该操作时返回 null。
     */
    public static String getOperationName(String entityNumber, String opKey) {
        if (EmptyUtil.isBlank(entityNumber) || EmptyUtil.isBlank(opKey)) {
            return null;
        }
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityType(entityNumber).getOperations()) {
            if (opKey.equals(op.get("key"))) {
                return String.valueOf(op.get("name"));
            }
        }
        return null;
    }
}
