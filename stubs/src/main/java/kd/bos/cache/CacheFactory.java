// Stand-in for the host platform's cache factory: one shared cache per region for the run.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILES = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> caches = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Stand-in member: empties every region (a new run); callers keep their cache objects. */
    public static synchronized void reset() {
        COMMON.caches.values().forEach(DistributeSessionlessCache::clear);
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
