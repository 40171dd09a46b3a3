/*
 * Control types of a suspect-trade setting: the values of the fcs_suspectset "ctrltype" combo.
 * Warning only reports a suspect trade; control also blocks the landing operations.
 */
package kd.tmc.fcs.common.enums;

public enum SuspectCtrlTypeEnum {
    /** 预警 */
    WARNING("warning"),
    /** 控制 */
    CONTROL("control");

    private final String value;

    SuspectCtrlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
