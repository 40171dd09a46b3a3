/* Stand-in for the host platform's request context: the signed-in user (bos_user) of this request. */
package kd.bos.context;

import kd.bos.host.Store;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L);
    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return Store.load("bos_user", userId).getString("name");
    }
}
