/*
 * Stand-in of the host platform: coding rules for bill numbers, per entity, as the host's part
 * registers them (none by default).
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, String> RULES = new HashMap<>();

    public static void register(String entityName, String rule) {
        RULES.put(entityName, rule);
    }

    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return RULES.containsKey(entityName);
    }

    public static String getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        return RULES.get(entityName);
    }
}
