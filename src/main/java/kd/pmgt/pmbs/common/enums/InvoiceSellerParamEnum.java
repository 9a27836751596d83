/*
 * Values of the invoiceseller app parameter: how strictly an invoice's seller is checked against
 * the supplier.
 */
package kd.pmgt.pmbs.common.enums;

public enum InvoiceSellerParamEnum {
    STRICTCTRL("strictctrl"),
    REMINDCTRL("remindctrl");

    private final String value;

    InvoiceSellerParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
