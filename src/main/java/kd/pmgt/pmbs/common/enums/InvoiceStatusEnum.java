/*
 * Status of an invoice: 2 is cancelled.
 */
package kd.pmgt.pmbs.common.enums;

public enum InvoiceStatusEnum {
    CANCEL_2("2");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
