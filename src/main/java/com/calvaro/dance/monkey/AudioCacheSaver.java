package com.calvaro.dance.monkey;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache stored under FILENAME to that file and answers SAVED or ERROR with FILENAME.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon. This runs
        // on every start, before the intent is queued for the worker thread.
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
        // Null when no cache is stored under that name. That is answered ERROR, and the file is
        // left untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = cache != null && save(this, filename, cache);
        Intent answer = new Intent("com.calvaro.dance.monkey.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    static boolean save(Context context, String filename, AudioCacheMap cache) {
        // MODE_PRIVATE replaces any existing file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls startForeground with a notification on the "audio_cache" channel, as a service started
     * with startForegroundService must. AudioCacheService, which starts the saver and the updater,
     * creates that channel in its onCreate.
     */
    static void goForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }
}
