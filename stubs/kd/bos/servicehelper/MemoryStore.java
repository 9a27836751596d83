/*
 * Stand-in of the host platform: the in-memory store behind the service helpers. It keeps deep
 * copies of records per entity name. An entity that extends a template (declared in the module's
 * entity-templates.properties) is also found by the template's name, and its records keep their
 * own entity, so saving one puts it back where it was.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<String, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Properties TEMPLATES = new Properties();

    static {
        try (InputStream in = MemoryStore.class.getResourceAsStream("/entity-templates.properties")) {
            if (in != null) {
                TEMPLATES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private MemoryStore() {
    }

    /** Empties the store, for tests. */
    public static void clear() {
        RECORDS.clear();
    }

    /** Copies of the records of the entity (or of the entities extending it) that meet all filters. */
    public static List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        RECORDS.forEach((name, records) -> {
            if (name.equals(entityName) || entityName.equals(TEMPLATES.getProperty(name))) {
                records.values().stream()
                        .filter(record -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                        .forEach(record -> found.add(copy(record)));
            }
        });
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(
                    record -> (Comparable) record.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found;
    }

    /** Gives ids to the objects and their entry rows that have none, and stores copies of them. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            RECORDS.computeIfAbsent(object.getDynamicObjectType().getName(), name -> new LinkedHashMap<>())
                    .put(String.valueOf(object.getPkValue()), copy(object));
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> doomed = query(entityName, filters, null);
        doomed.forEach(record -> RECORDS.get(record.getDynamicObjectType().getName())
                .remove(String.valueOf(record.getPkValue())));
        return doomed.size();
    }

    private static void giveIds(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", DB.genLongId(object.getDynamicObjectType().getName()));
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::giveIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        object.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> rowsCopy.add(copy(row)));
                value = rowsCopy;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            }
            copy.set(name, value);
        });
        return copy;
    }
}
