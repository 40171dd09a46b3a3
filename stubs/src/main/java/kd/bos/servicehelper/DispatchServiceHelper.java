/* Stand-in for the host platform's remote service call: runs a service registered on the host, else fails. */
package kd.bos.servicehelper;

import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> handler = Host.service(cloud, app, service, method);
        if (handler == null) {
            throw new KDBizException("服务不可用：" + cloud + "." + app + "." + service + "." + method);
        }
        return handler.apply(args);
    }
}
