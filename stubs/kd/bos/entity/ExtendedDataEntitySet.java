/*
 * Stand-in of the host platform: the bills a push-down produced, each under its entity name and
 * each entry row, at any depth, under its entry's name.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    public ExtendedDataEntitySet(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            add(bill);
        }
    }

    private void add(DynamicObject dataEntity) {
        entities.computeIfAbsent(dataEntity.getDynamicObjectType().getName(), key -> new ArrayList<>())
                .add(new ExtendedDataEntity(dataEntity));
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::add);
            }
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
