/*
 * Flag values stored as text: NO is "0".
 */
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
