/*
 * Stand-in of the host platform: queries on the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return !MemoryStore.query(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null).isEmpty();
    }
}
