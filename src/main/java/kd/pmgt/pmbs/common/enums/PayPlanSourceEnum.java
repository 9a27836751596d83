/*
 * Where a payment or receipt plan line comes from: the contract's own performance, an addition
 * agreement, a revision or a claim.
 */
package kd.pmgt.pmbs.common.enums;

public enum PayPlanSourceEnum {
    PERFORM("perform"),
    ADDITION("addition"),
    MODIFY("modify"),
    CLAIM("claim");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
