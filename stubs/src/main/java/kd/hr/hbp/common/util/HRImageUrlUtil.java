// Stand-in for the HR base app's image url utility: turns a stored image path into a full url.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {
    private static final String IMAGE_SERVER = "http://localhost/image/";

    public static String getImageFullUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return IMAGE_SERVER + (url.startsWith("/") ? url.substring(1) : url);
    }
}
