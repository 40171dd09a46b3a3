/*
 * 风险筛查结果：fcs_errordata 的 result 下拉项。未命中任何规则的单据为正常交易，
 * 命中任一启用规则的单据为风险交易。
 */
package kd.tmc.fcs.common.enums;

/**
 * 风险筛查结果
 */
public enum RiskResultEnum {
    NORMAL_TRADE("0"),
    RISK_TRADE("1");

    private final String value;

    RiskResultEnum(String value) {
        this.value = value;
    }

    /** fcs_errordata.result 的下拉值 */
    public String getValue() {
        return value;
    }
}
