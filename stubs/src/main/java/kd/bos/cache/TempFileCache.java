/* Stand-in for the host platform's temporary file store: files kept in memory behind a url. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    /** Keeps the bytes and returns the url they download from; the url ends with the file name. */
    public static String saveByteArray(String fileName, byte[] data) {
        String url = "tempfile/download.do?id=" + (FILES.size() + 1) + "&name=" + fileName;
        FILES.put(url, data);
        return url;
    }

    public static byte[] get(String url) {
        return FILES.get(url);
    }

    public static void clear() {
        FILES.clear();
    }
}
