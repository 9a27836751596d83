/*
 * Reads app parameters from the host's parameter service.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.AppParameterService;

public class SystemParamHelper {

    /**
     * The value of the app's parameter, or null when it is not set.
     */
    public static Object getAppParameter(String key, String appId) {
        return AppParameterService.getAppParameter(appId, key);
    }
}
