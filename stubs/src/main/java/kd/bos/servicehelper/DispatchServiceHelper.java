/*
 * Stand-in for the host platform's remote service call: no other application's service runs beside
 * the stand-in host, so every call fails with a business exception, as a call to an absent service does.
 */
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        throw new KDBizException("服务不可用：" + String.join(".", cloud, app, service, method));
    }
}
