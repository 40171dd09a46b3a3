/* Stand-in for the maker's shared library's operation helper: runs an operation, raising its failure. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationService;
import kd.bos.host.Store;

public class TmcOperateServiceHelper {
    /** Runs the operation on the given objects, or on the records with the given keys. */
    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrObjs, OperateOption option) {
        DynamicObject[] objs = Arrays.stream(pksOrObjs)
                .map(o -> o instanceof DynamicObject ? (DynamicObject) o : Store.load(entity, o)).toArray(DynamicObject[]::new);
        OperationResult result = OperationService.execute(opKey, entity, objs, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
