/*
 * The caches the permission module keeps between requests: the admin group rows read by
 * AdminPermCache and the super-admin ("old admin") strategy flag read by PermCommonUtil.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class CacheMrg {

    /** Name of the admin group cache (group id -> {level, domain id}). */
    public static final String ADMIN_GROUP = "adminGroup";
    /** Name of the cached super-admin strategy flag. */
    public static final String HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";

    private static final Map<String, Object> CACHES = new ConcurrentHashMap<>();

    /** The named cache entry, loaded at its first use. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String name, Supplier<T> loader) {
        return (T) CACHES.computeIfAbsent(name, key -> loader.get());
    }

    /** Drops the admin group cache. */
    public static void clearAllCache() {
        CACHES.remove(ADMIN_GROUP);
    }

    /** Drops the super-admin strategy flag. */
    public static void clearHasEnableOldAdmin() {
        CACHES.remove(HAS_ENABLE_OLD_ADMIN);
    }
}
