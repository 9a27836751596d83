/*
 * Stand-in of the host platform: calls a service of another cloud that the host's part registered
 * under its cloud, app and service names.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

    /** A service of another cloud: answers a call of one of its methods. */
    public interface BizService {
        Object invoke(String methodName, Object[] args);
    }

    private static final Map<String, BizService> SERVICES = new HashMap<>();

    public static void register(String cloudId, String appId, String serviceName, BizService service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        BizService service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        return service.invoke(methodName, args);
    }
}
