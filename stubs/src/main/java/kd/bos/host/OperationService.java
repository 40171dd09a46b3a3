/*
 * Stand-in for the host platform's operation service: runs an operation by key on objects. A save or
 * delete operation stores or removes them; any other operation has no server logic here and succeeds.
 * Every run is recorded with its option variables, so a caller can see what ran.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationService {
    private static final List<Executed> EXECUTED = new ArrayList<>();

    /** One run of an operation: its key, entity, the objects' keys and the option variables. */
    public record Executed(String opKey, String entity, List<Object> pks, Map<String, String> variables) {
    }

    private OperationService() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        String type = opKey;
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entity)) {
            if (opKey.equals(op.get("key"))) {
                type = String.valueOf(op.get("type"));
            }
        }
        if ("save".equals(type)) {
            Store.save(objs);
        } else if ("delete".equals(type)) {
            Store.delete(entity, Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
        }
        EXECUTED.add(new Executed(opKey, entity, Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toList()),
                new HashMap<>(option == null ? Map.of() : option.getVariables())));
        return new OperationResult(true, null);
    }

    public static List<Executed> executed() {
        return EXECUTED;
    }
}
