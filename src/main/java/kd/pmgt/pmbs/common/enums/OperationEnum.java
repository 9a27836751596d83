/*
 * Operation keys passed to the contract invoice totals update (the other side is "audit").
 */
package kd.pmgt.pmbs.common.enums;

public enum OperationEnum {
    UNAUDIT("unaudit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
