/* Stand-in for the host platform's id service: new ids from the store's sequence. */
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableAlias, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
