/* Stand-in for the maker's shared library's application numbers. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    FCS("fcs"), BEI("bei");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
