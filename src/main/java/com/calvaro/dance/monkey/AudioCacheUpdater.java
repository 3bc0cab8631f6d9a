package com.calvaro.dance.monkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, the one in
 * memory or else the one in its file, and saves that cache. It answers SAVED or ERROR with the
 * extras that it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same foreground rule as the saver: each start must call startForeground.
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer broadcast.
        if (!"com.calvaro.dance.monkey.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvaro.dance.monkey.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // The map read from the file is saved but never stored in AudioCacheService, so
                // memory stays without it.
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.calvaro.dance.monkey.extra.PATH"));
            // downloaded is set before the CacheStatus, so a listener on the in-memory map sees
            // both already updated.
            cache.setItemStatus(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, cache);
        } catch (Exception e) {
            // Answered as ERROR
        }
        Intent answer = new Intent("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are returned, KEY and PATH included, so a receiver can match the
        // answer to its request.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
