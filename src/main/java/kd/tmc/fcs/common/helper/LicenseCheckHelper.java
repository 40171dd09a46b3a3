/*
 * 许可检查：交易风险悬浮窗的检查（智能洞察、大数据分析）只对持有 ProGPT 资金安全许可分组的用户开放。
 * 向平台许可服务询问当前用户，结果原样交给调用方（是否有许可、提示信息）。
 */
package kd.tmc.fcs.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.license.api.LicenseCheckResult;

/**
 * 许可检查帮助类
 */
public class LicenseCheckHelper {

    /** ProGPT 资金安全（FAS）许可分组 */
    private static final String PRO_GPT_FAS_GROUP = "ProGPT_FAS";

    /**
     * 当前用户是否持有 ProGPT 资金安全许可；从不返回 null。
     */
    public static LicenseCheckResult checkUserInProGPTFas() {
        // The check asks the platform license service whether the current request's user belongs
        // to the ProGPT_FAS group. The result is passed back as it is.
        return LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), PRO_GPT_FAS_GROUP);
    }
}
