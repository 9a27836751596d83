/*
 * Stand-in of the host platform: queries on the in-memory store.
 */
package kd.bos.servicehelper;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }
}
