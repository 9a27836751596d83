/*
 * Number helpers shared by the project-management modules.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

public class NumberHelper {

    /**
     * Compares two amounts, a null one counting as zero.
     */
    public static int compareValue(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b);
    }
}
