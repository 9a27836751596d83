/*
 * Stand-in of the host platform: coding rules for bill numbers, per entity, as the host's part
 * registers them (none by default). A rule here is a number prefix; each generated number adds
 * the entity's next serial to it, padded to six digits. Registering null removes the rule.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, String> RULES = new HashMap<>();
    private static final Map<String, Integer> SERIALS = new HashMap<>();

    public static synchronized void register(String entityName, String rule) {
        if (rule == null) {
            RULES.remove(entityName);
        } else {
            RULES.put(entityName, rule);
        }
        SERIALS.remove(entityName);
    }

    public static synchronized boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return RULES.containsKey(entityName);
    }

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String rule = RULES.get(entityName);
        if (rule == null) {
            return null;
        }
        int serial = SERIALS.merge(entityName, 1, Integer::sum);
        return rule + String.format("%06d", serial);
    }
}
