// Replacement for gcache's GCache: a key/value cache whose entries expire.
package io.ganguo.app.gcache.interfaces;

public interface GCache {
    void put(String key, Object value, long cacheTimeMs);

    Object get(String key);
}
