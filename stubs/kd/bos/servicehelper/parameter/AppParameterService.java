/*
 * Stand-in of the host platform: the apps' parameters, as the host's part sets them.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class AppParameterService {

    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    public static void setAppParameter(String appId, String key, Object value) {
        PARAMETERS.put(appId + "/" + key, value);
    }

    public static Object getAppParameter(String appId, String key) {
        return PARAMETERS.get(appId + "/" + key);
    }
}
