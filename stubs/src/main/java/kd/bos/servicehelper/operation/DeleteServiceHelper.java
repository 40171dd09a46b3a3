/* Stand-in for the host platform's delete service. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
