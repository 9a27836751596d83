/*
 * Pay direction of a contract or bill: income (in) or spend (out).
 */
package kd.pmgt.pmbs.common.enums;

public enum PayDirectionEnum {
    IN("in"),
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
