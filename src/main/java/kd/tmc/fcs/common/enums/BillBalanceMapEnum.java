/*
 * The balance values a bill balance dimension maps onto fields of its balance entity: bill id,
 * organisation, currency, dates, amounts and balances. Values carry a "bal_" prefix so they never
 * equal a bill field key offered beside them as a dimension.
 */
package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

/**
 * 单据余额映射枚举
 */
public enum BillBalanceMapEnum {
    ID("bal_id", new MultiLangEnumBridge("单据ID", "BillBalanceMapEnum_0", "tmc-fcs-common")),
    ORG("bal_org", new MultiLangEnumBridge("组织", "BillBalanceMapEnum_1", "tmc-fcs-common")),
    CURRENCY("bal_currency", new MultiLangEnumBridge("币种", "BillBalanceMapEnum_2", "tmc-fcs-common")),
    BIZDATE("bal_bizdate", new MultiLangEnumBridge("业务日期", "BillBalanceMapEnum_3", "tmc-fcs-common")),
    ENDDATE("bal_enddate", new MultiLangEnumBridge("截止日期", "BillBalanceMapEnum_4", "tmc-fcs-common")),
    AMOUNT("bal_amount", new MultiLangEnumBridge("金额", "BillBalanceMapEnum_5", "tmc-fcs-common")),
    DEBITAMOUNT("bal_debitamount", new MultiLangEnumBridge("借方金额", "BillBalanceMapEnum_6", "tmc-fcs-common")),
    CREDITAMOUNT("bal_creditamount", new MultiLangEnumBridge("贷方金额", "BillBalanceMapEnum_7", "tmc-fcs-common")),
    LSTBALANCE("bal_lstbalance", new MultiLangEnumBridge("上期余额", "BillBalanceMapEnum_8", "tmc-fcs-common")),
    VALIBALANCE("bal_valibalance", new MultiLangEnumBridge("可用余额", "BillBalanceMapEnum_9", "tmc-fcs-common")),
    FREEZEBALANCE("bal_freezebalance", new MultiLangEnumBridge("冻结余额", "BillBalanceMapEnum_10", "tmc-fcs-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    BillBalanceMapEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The constant with that value, or null for null or any other value (such as a dimension field key). */
    public static BillBalanceMapEnum getEnum(String value) {
        for (BillBalanceMapEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
