package com.calvaro.dance.monkey;

/**
 * One entry of an AudioCacheMap: where the download of a URI is stored, whether it is there, its
 * CacheStatus and an int status that callers may set.
 */
public class CacheItem {

    /**
     * New items start READY. read maps downloaded items to DOWNLOADED and all others to READY.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty rather than null until set. Eviction skips items whose path is empty.
     */
    public String path = "";
    public boolean downloaded;
    public int status;
    public CacheStatus cacheStatus = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
