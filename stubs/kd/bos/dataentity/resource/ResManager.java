/*
 * Stand-in of the host platform: resource texts. There is one language here, so a text is
 * returned as it is given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
