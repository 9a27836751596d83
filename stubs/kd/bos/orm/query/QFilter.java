/*
 * Stand-in of the host platform: a query condition, evaluated in memory on a data object. A dotted
 * name such as entryentity.id matches when any row of that entry (or the referenced object)
 * matches the rest. References compare by id, numbers by value (numeric text too), dates by time
 * (a LocalDate as its start of day), booleans as 1 and 0. An unset field equals nothing and
 * differs from everything; an empty "in" set matches nothing.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Whether the object meets this condition and every condition joined to it by and. */
    public boolean test(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property.split("\\."), 0, found);
        boolean matched = found.stream().anyMatch(this::matches);
        return matched && ands.stream().allMatch(filter -> filter.test(object));
    }

    private static void collect(DynamicObject object, String[] path, int index, List<Object> found) {
        Object fieldValue = object.get(path[index]);
        if (index == path.length - 1) {
            found.add(fieldValue);
        } else if (fieldValue instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) fieldValue) {
                collect(row, path, index + 1, found);
            }
        } else if (fieldValue != null) {
            collect(object.getDynamicObject(path[index]), path, index + 1, found);
        }
    }

    private boolean matches(Object fieldValue) {
        if (fieldValue == null) {
            return "!=".equals(cp);
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(one -> compare(fieldValue, one) == 0);
        }
        int result = compare(fieldValue, value);
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
                return result != 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    private static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return BigDecimal.valueOf(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        try {
            return value == null ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
