/* Stand-in for the host platform's save service: stores the objects, giving new ones their ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object save(DynamicObject[] objs) {
        return Store.save(objs);
    }
}
