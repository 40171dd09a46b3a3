/*
 * Operation types (the "type" of an entity operation) that the fcs settings may offer in their
 * operation combos: the general white list for check, repeat and amount-control operations, and
 * the suspect white list for the landing operations of a suspect-trade setting.
 */
package kd.tmc.fcs.common.property;

import java.util.Set;

public final class OpreatTypeProp {

    /** 校验、重复校验与控额可选的操作类型：保存、提交、审核。 */
    public static final Set<String> whiteList = Set.of("save", "submit", "audit");

    /** 可疑交易落地（拦截）可选的操作类型：提交、审核、付款。 */
    public static final Set<String> suspectWhiteList = Set.of("submit", "audit", "pay");

    private OpreatTypeProp() {
    }
}
