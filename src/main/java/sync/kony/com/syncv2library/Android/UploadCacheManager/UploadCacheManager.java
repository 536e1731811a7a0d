package sync.kony.com.syncv2library.Android.UploadCacheManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per object service, the history rows of the upload in flight, so that they are removed once the server
 * has taken them. Rollback and clearData drop the cache.
 */
public final class UploadCacheManager {
    private static final UploadCacheManager INSTANCE = new UploadCacheManager();
    private final Map<String, List<HashMap<String, Object>>> cache = new ConcurrentHashMap<>();

    public static UploadCacheManager getSharedInstance() {
        return INSTANCE;
    }

    public final void put(String serviceName, List<HashMap<String, Object>> rows) {
        cache.put(serviceName, rows);
    }

    public final List<HashMap<String, Object>> remove(String serviceName) {
        return cache.remove(serviceName);
    }

    public final void clear(String serviceName) {
        cache.remove(serviceName);
    }

    public final void clearAll() {
        cache.clear();
    }
}
