/*
 * Stand-in of the host platform: saves records into the in-memory store, giving ids to the
 * records and entry rows that have none.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }
}
