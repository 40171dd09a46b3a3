/*
 * Stand-in for the host's licence service: no licence is ever granted here, so every check refuses
 * with a message naming the user and the licence group; no key, setting or date passes it.
 */
package kd.bos.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * 许可服务（替身：始终拒绝）
 */
public class LicenseServiceHelper {

    /**
     * 用户是否分配了该许可分组；替身始终返回无许可及提示信息。
     */
    public static LicenseCheckResult checkUserInGroup(long userId, String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE,
                String.format("当前用户（%s）未分配许可分组“%s”，请联系管理员分配许可后再使用。", userId, groupNumber));
    }
}
