/*
 * Stand-in of the host platform: full attachment URLs, on the base address in the system property
 * attachment.url (this machine by default).
 */
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        String base = System.getProperty("attachment.url", "http://localhost:8080/attachment");
        return base + (path.startsWith("/") ? "" : "/") + path;
    }
}
