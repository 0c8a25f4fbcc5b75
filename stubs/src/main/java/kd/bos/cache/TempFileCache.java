// Stand-in for the host platform's temporary file cache: files kept in memory under a download URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps the file's bytes (the timeout is not applied) and returns its URL "tempfile/download.do?name=<fileName>". */
    public synchronized String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?name=" + fileName;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** Stand-in member: the bytes kept under the URL, or null. */
    public synchronized byte[] get(String url) {
        return files.get(url);
    }
}
