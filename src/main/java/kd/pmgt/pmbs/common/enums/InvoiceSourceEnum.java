/*
 * Where an invoice record came from: 01 is the invoice cloud download.
 */
package kd.pmgt.pmbs.common.enums;

public enum InvoiceSourceEnum {
    SOURCE_01("01");

    private final String value;

    InvoiceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
