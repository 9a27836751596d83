/*
 * Stand-in of the host platform: the attributes of one session, kept in memory.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {

    private final Map<String, String> attributes = new HashMap<>();

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> found = new HashMap<>();
        for (String key : keys) {
            if (attributes.containsKey(key)) {
                found.put(key, attributes.get(key));
            }
        }
        return found;
    }
}
