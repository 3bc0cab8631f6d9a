package com.calvaro.dance.monkey;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: download and delete by URI, and look up the
 * cached items.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of an item's CacheStatus.
     */
    interface AudioCacheStatusListener {
        /**
         * AudioCacheMap calls this only when the CacheStatus actually changes, so setting the same
         * status again is not reported.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);

    String getFilename(String fromUri);
}
