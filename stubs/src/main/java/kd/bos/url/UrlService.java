// Stand-in for the host platform's URL service: a run's file server is the local file system, so a path is its own URL.
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return path;
    }
}
