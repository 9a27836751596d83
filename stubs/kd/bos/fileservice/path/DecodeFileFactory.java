/*
 * Stand-in of the host platform: the file-path decode service, which URL-decodes a stored path.
 */
package kd.bos.fileservice.path;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DecodeFileFactory {

    public static DecodeService getDecodeService() {
        return new DecodeService();
    }

    public static class DecodeService {

        public String getDecodeFilePath(String path) {
            try {
                return URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
