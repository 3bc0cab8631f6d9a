/*
 * Runs an Android service that owns the active audio cache map, answers lookups from it, and
 * drives downloading, loading, saving and updating of cache files. It does this work by starting
 * helper services with intents and reacting to their local broadcasts. Four inner
 * BroadcastReceivers take the helpers' results, update item statuses and the guard fields
 * (loadingFilename, savingFilename, pendingDownloads), then resend each outcome as an AudioCache
 * broadcast. Maps live in a static filename-keyed registry that switchCache, mergeCache and
 * startSaving read and write. Status changes stamp lastActivityTime, and the change-driven save
 * paths start a save only when that time is newer than the start of the last successful save; each
 * counted download keeps a foreground notification up until the count returns to zero.
 */
package com.calvaro.dance.monkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Each setItemStatus overload forwards to the current map only while it exists; after
     * onDestroy sets audioCache to null these calls do nothing, which lets late callbacks such as
     * the delete callback run without a null check.
     */
    public final void setItemStatus(String file, int status) {
        if (audioCache != null) audioCache.setItemStatus(file, status);
    }

    public final void setItemStatus(String file, int status, CacheItem.CacheStatus cacheStatus) {
        if (audioCache != null) audioCache.setItemStatus(file, status, cacheStatus);
    }

    public final void setItemStatus(String file, CacheItem.CacheStatus cacheStatus) {
        if (audioCache != null) audioCache.setItemStatus(file, cacheStatus);
    }

    public final void setItemStatus(String file, boolean downloaded) {
        if (audioCache != null) audioCache.setItemStatus(file, downloaded);
    }

    /**
     * Holds URIs with a download in flight; it is created on the first add and set back to null
     * once the last entry is removed, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Registry name of the map held in audioCache; switchCache sets it, and SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent carries no filename.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * hasChanged compares these two times. lastSaveTime takes the start time of a save, not its
     * end, so activity during a save still counts: a save starting at 1000 with a status change at
     * 1500 leaves 1500 > 1000, and the map stays marked changed after SAVED.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    private String savingFilename;
    private long savingTime;
    /**
     * Read by the saver receiver, which starts a load for it after any save outcome; loadFile and
     * the loader receiver clear it once that file is being or has been loaded.
     */
    private String queuedFilename = "";
    /**
     * Name of the file the loader is working on; loadFile refuses to start a second load for the
     * same name, and the loader receiver clears it on each outcome for that name.
     */
    private String loadingFilename;
    /**
     * Count of downloads holding the foreground notification; startForegroundNotification raises
     * it and finishDownload lowers it, clamping at zero.
     */
    private int activeDownloads;

    /**
     * Returns the map's folder, or an empty string while no map is held.
     */
    public final String getCacheFolder() {
        if (audioCache != null) return audioCache.getFolder();
        return "";
    }

    /**
     * Saving is skipped inside startSaving when a save for the same filename is already running.
     */
    final void saveCache(String filename) {
        startSaving(filename, audioCache);
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty or that file is already
     * loading; the outcome comes back through AudioCacheLoaderReceiver, which clears
     * loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * With no map registered under filename, it registers a fresh empty map, makes it current and
     * asks the loader to fill it. Otherwise it adopts the registered map, rewires this service's
     * callbacks onto it and, when merge is true, copies the current map's entries into it. In both
     * cases the filename becomes current.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache;
        newCache = getCache(filename);
        if (newCache == null) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), evictionCallback);
            audioCache.statusListener = statusListener;
            putCache(filename, audioCache);

            loadFile(filename);
        } else {
            newCache.evictionCallback = evictionCallback;
            newCache.statusListener = statusListener;

            //Merge the current cache into the new one
            if (merge && audioCache != null && newCache != audioCache) newCache.merge(audioCache);
            audioCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Turns the map's eviction result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.EvictionCallback evictionCallback = new AudioCacheMap.EvictionCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCacheApi.AudioCacheStatusListener listener;

    /**
     * Every status change counts as activity, which makes hasChanged true, so the next
     * saveIfChanged persists the map. Each change is also broadcast as STATUS_CHANGE with the
     * status enum name and the item key.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            markActivity();

            Intent intent = new Intent();
            intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.calvaro.dance.monkey.extra.STATUS", status.name());
            intent.putExtra("com.calvaro.dance.monkey.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            //Call the local listener if set
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Initial map before any file is loaded; switchCache and mergeCache replace it, and onDestroy
     * clears it.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), evictionCallback);

    /**
     * Static, so the registry outlives a single service instance for as long as the process lives;
     * it is created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers cache under filename, or removes the entry when cache is null; an empty or null
     * filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) caches.put(filename, cache);
                else caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty filename or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) return caches.get(filename);
        return null;
    }

    /**
     * Folds a separately loaded cache file into the current one. The loaded map receives the
     * current map's entries, becomes audioCache and is registered under currentFilename. The
     * source file is then deleted, flagged as not found in preferences and dropped from the
     * registry. It returns false when filename is empty, equals currentFilename, or has no
     * registered map, and in those cases nothing changes.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) return false;
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null) {

            //Merge the current cache into the new one and make it the current cache
            if (newCache != null) {
                newCache.evictionCallback = evictionCallback;
                newCache.statusListener = statusListener;
                if (newCache != audioCache && audioCache != null) {
                    newCache.merge(audioCache);
                }
                audioCache = newCache;
                putCache(currentFilename, audioCache);
            }

            //Delete the file
            File file = getFileStreamPath(filename);
            // The path is taken from getFileStreamPath, so it points into the app's private file
            // storage.
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                //Delete the file in the background, the result is ignored
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                    }
                };
                // Deletion runs on FileDeleteTask, and the empty callback ignores its outcome.
                new FileDeleteTask(callback).execute(path);
            }

            //Mark as not found in the preferences
            markNotFound(this, filename);

            //Remove it from the saved caches
            putCache(filename, null);
            return true;
        }
        return false;
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
     * example "a/b/c.mp3" gives "c.mp3" and "x\y.ogg" gives "y.ogg"; a path with no separator is
     * returned whole, and null gives "".
     */
    static String getFileName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');

        if (i >= 0) return path.substring(i+1);
        else return path;
    }

    /**
     * Each call raises the counter, and every call uses the same notification id, so several
     * downloads share one foreground notification that startForeground replaces.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater. The original broadcast's extras are copied first, so values such as
     * AUTOPLAY and AUTOPLAY_INTENT travel along, and then the filename, key and path are set over
     * them. Its result returns through AudioCacheUpdaterReceiver, and it does nothing if any
     * argument is empty.
     */
    private void startSetDownloaded(String filename, String fromUri, String toPath, Intent extras) {
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.calvaro.dance.monkey.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) intent.putExtras(extras.getExtras());
            intent.putExtra("com.calvaro.dance.monkey.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.calvaro.dance.monkey.extra.KEY", fromUri);
            intent.putExtra("com.calvaro.dance.monkey.extra.PATH", toPath);

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Uses the time the save started, as described at lastSaveTime.
     */
    private void markSaved() {
        lastSaveTime = savingTime;
    }

    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    private boolean hasChanged() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Registers cache under filename before starting AudioCacheSaver, whose intent carries only
     * the filename. A second request for the name already being saved is dropped, and savingTime
     * records the start for markSaved.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, the same channel id
     * that getNotificationBuilder uses. It then makes sure a usable map has this service's status
     * listener and registers each receiver once. Registering a receiver resets its guard field, so
     * a name left from an earlier instance does not block new loads or saves.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is treated like null here and replaced with a fresh map.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), evictionCallback);
        }
        audioCache.statusListener = statusListener;

        // Download progress and results arrive from FileDownloader through this receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.dance.monkey.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvaro.dance.monkey.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvaro.dance.monkey.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvaro.dance.monkey.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.dance.monkey.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Save results arrive from AudioCacheSaver through this receiver.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        // Load results arrive from AudioCacheLoader through this receiver.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Results of startSetDownloaded arrive from AudioCacheUpdater through this receiver.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first so no broadcast reaches the map while it is being detached.
     * saveIfChanged must run before audioCache is cleared, since startSaving needs the map. The
     * listener and callback are then removed because the map may stay in the static registry after
     * this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.evictionCallback = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /**
     * Saves the current map under currentFilename only if activity happened after the last save
     * began.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, audioCache);
        }
    }

    /**
     * Drops the URI and releases the set once it is empty.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Builds the download notification once and reuses it, so progress updates only change its
     * text and progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * A null receiver field means it is not registered; onCreate and onDestroy rely on this to
     * register and unregister each receiver exactly once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This and the broadcast methods below send through LocalBroadcastManager, so only receivers
     * in this app process get them.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.dance.monkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.dance.monkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.dance.monkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends ERROR without an error message or item key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvaro.dance.monkey.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calvaro.dance.monkey.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Writes the boolean "notfound_" + filename into the service's private preferences; apply
     * saves it asynchronously, and an empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE use
     * currentFilename when no FILENAME extra is given. DOWNLOAD and DELETE forward to the public
     * methods. START_NOT_STICKY keeps Android from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case "com.calvaro.dance.monkey.AudioCache.action.START":
                break;

            case "com.calvaro.dance.monkey.AudioCache.action.SAVE_CACHE":
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

                // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; without
                // it the save is unconditional.
                boolean onlyIfChanged = intent.getBooleanExtra("com.calvaro.dance.monkey.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) saveCache(filename);
                break;

            case "com.calvaro.dance.monkey.AudioCache.action.LOAD_CACHE":
                filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

                loadFile(filename);
                break;

            case "com.calvaro.dance.monkey.AudioCache.action.DOWNLOAD":
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.calvaro.dance.monkey.extra.OVERWRITE", false);

                boolean autoPlay = intent.getBooleanExtra("com.calvaro.dance.monkey.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calvaro.dance.monkey.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoPlay, autoPlayIntent);
                break;

            case "com.calvaro.dance.monkey.AudioCache.action.SET_ITEM":
                break;

            case "com.calvaro.dance.monkey.AudioCache.action.DELETE":
                fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                delete(fromUri);
                break;
        }

        return START_NOT_STICKY;

    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sent to FileDownloader as the accept value for every download.
     */
    private static final String ACCEPT_HEADER = "audio/*";

    /**
     * @param fromUri     The address of the file to download
     * @param overwrite   Whether to overwrite an existing file
     * @return  Whether the download was submitted successfully
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A URI that is already downloading returns at once and is not counted a second time.
        if (isPending(fromUri)) return true;
        // This runs for every non-pending call and adds one to activeDownloads. A call that starts
        // no download below ends its own count with finishDownload before it returns.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        String toPath = "";
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // An item recorded as downloaded whose file still exists is reported as
            // ALREADY_IN_CACHE and releases its count. If the file is gone, the code falls through
            // and downloads it again.
            if (!overwrite && audioCache.isDownloaded(fromUri)) {
                toPath = audioCache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    finishDownload();
                    return true;
                }
            }

            // When storage is unavailable or the URI or map is missing, control drops to the final
            // finishDownload and the call returns false.
            if (StorageAvailability.isAvailable()) {
                audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                //Set our updated cache file
                File dir = new File(audioCache.getFolder());
                // The result of mkdirs is not checked; an existing folder is left as it is.
                dir.mkdirs();
                // The target path is stored on the item before the downloader starts, so getPath
                // returns it while the download runs.
                toPath = audioCache.createPath(fromUri);
                audioCache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calvaro.dance.monkey.extra.FROM_URI", fromUri);
                intent.putExtra("com.calvaro.dance.monkey.extra.TO_PATH", audioCache.getPath(fromUri));
                intent.putExtra("com.calvaro.dance.monkey.extra.ACCEPT_HEADER", ACCEPT_HEADER);
                intent.putExtra("com.calvaro.dance.monkey.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.calvaro.dance.monkey.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.calvaro.dance.monkey.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) intent.putExtra("com.calvaro.dance.monkey.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.calvaro.dance.monkey.extra.OVERWRITE", false);
                // text/html is passed as an unacceptable type for this download.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calvaro.dance.monkey.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The count raised at the top stays up until one of the receivers calls
                // finishDownload for this URI.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Returns true whenever the item is recorded as downloaded, even if no file is deleted. An
     * existing file is deleted in the background and reported by broadcast. If the file is already
     * missing, the item is reset at once without a broadcast. It returns false when storage is
     * unavailable, when the URI is empty or when nothing is recorded as downloaded.
     */
    @Override
    public final boolean delete(String fromUri) {
        if (audioCache != null && fromUri != null && fromUri.length() > 0 && StorageAvailability.isAvailable()) {
            if (audioCache.isDownloaded(fromUri)) {
                final String filename = fromUri;
                final String toPath = audioCache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        //Delete the file in the background and return the result via a callback
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // The callback uses the service-level setters, which check for
                                    // a null map, because it may run after audioCache has changed
                                    // or been cleared.
                                    setItemStatus(filename, false);
                                    setItemStatus(filename, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(filename, toPath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        };
                        new FileDeleteTask(callback).execute(toPath);
                    } else {
                        audioCache.setItemStatus(filename, false);
                        audioCache.setItemStatus(filename, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These lookups forward to the current map and return an empty item, false or an empty string
     * while no map is held.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (audioCache != null) return audioCache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (audioCache != null) return audioCache.hasItem(fromUri);
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (audioCache != null) return audioCache.isDownloaded(fromUri);
        return false;
    }

    @Override
    public final String getPath(String fromUri) {
        if (audioCache != null) return audioCache.getPath(fromUri);
        return "";
    }

    @Override
    public final String getFilename(String fromUri) {
        if (audioCache != null) return audioCache.getFilename(fromUri);
        return "";
    }

    /**
     * ArraySet ignores a second add of the same URI, so re-adding is harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The notification stays while any counted download remains. For example, two downloads raise
     * the count to 2; the first to finish brings it to 1 and nothing else happens; the second
     * brings it to 0, starts a save if the map changed and removes the foreground notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Acts only on results for the filename being saved, so results for other names are ignored.
     * On SAVED, CANCELLED or ERROR it clears savingFilename, which lets the next save for that
     * name start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    //Mark the start time of the last successful save, so we can compare activity since that point in time
                    markSaved();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Must be cleared before loadFile runs below so the next startSaving for this
                    // name is accepted.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE merges the loaded file into the current cache through
     * mergeCache. A plain LOADED for the current file makes the loaded map current. A plain LOADED
     * for another file only clears the guard if that file was the one loading. FILE_NOT_FOUND and
     * ERROR during a merge are not broadcast as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.calvaro.dance.monkey.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            //changing caches is equivalent to activity
                            markActivity();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {

                        // Merging keeps entries the current map gained while the file was loading;
                        // if the registered map already is the current one, switchCache skips the
                        // merge.
                        switchCache(filename, true);

                        //Don't submit a separate load that may have been queued
                        if (filename.equals(queuedFilename)) queuedFilename = "";

                        //changing caches is equivalent to activity
                        markActivity();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                // A merge source that is missing is only flagged in preferences, and
                // loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.calvaro.dance.monkey.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
                // Errors while loading a merge source are ignored; other errors clear the guard
                // only for the file being loaded.
                if (!intent.getBooleanExtra("com.calvaro.dance.monkey.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * On SAVED it fires any autoplay intent and broadcasts DOWNLOADED; if the URI was still
     * pending, it also releases that download's count. CANCELLED and ERROR only release a pending
     * URI, with no broadcast. A cancelled autoplay PendingIntent is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.calvaro.dance.monkey.extra.PATH");

                    //Autoplay
                    if (intent.getBooleanExtra("com.calvaro.dance.monkey.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calvaro.dance.monkey.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }

            } else if ("com.calvaro.dance.monkey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }

            }
        }
    }

    /**
     * current is true when the broadcast names the current cache file. Broadcasts for other cache
     * files are still applied when the current map holds the same URI, so one download can update
     * both.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.calvaro.dance.monkey.extra.AUDIO_CACHE_FILENAME");
            boolean current = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.calvaro.dance.monkey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvaro.dance.monkey.extra.TO_PATH");
                        audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Marks the URI as pending even when this service did not start the
                        // download, so the later DOWNLOADED, CANCELLED or ERROR branches treat it
                        // as pending.
                        addPendingDownload(fromUri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.calvaro.dance.monkey.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.calvaro.dance.monkey.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.calvaro.dance.monkey.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }

            }
            if ("com.calvaro.dance.monkey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvaro.dance.monkey.extra.TO_PATH");

                        // The downloaded flag is set before the DOWNLOADED status, so listeners
                        // notified of the status see the item as downloaded.
                        audioCache.setItemStatus(fromUri, true);
                        audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        //Autoplay
                        if (intent.getBooleanExtra("com.calvaro.dance.monkey.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calvaro.dance.monkey.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // pending is read before removePendingDownload clears the entry. Downloads
                        // for the current file always release a count, and downloads for other
                        // files release one only if they were pending.
                        boolean pending = current || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) finishDownload();
                    }

                    // Downloads owned by another cache file are also recorded in that file through
                    // AudioCacheUpdater, whether or not the current map holds the item.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.calvaro.dance.monkey.extra.TO_PATH");
                        startSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }

            } else if ("com.calvaro.dance.monkey.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                // Byte counts are cast to int for setProgress. For example, 1,250,000 of 5,000,000
                // bytes shows a quarter-full bar, with the file name from getFileName as the text.
                if (fromUri != null && fromUri.length() > 0 && (current || audioCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.calvaro.dance.monkey.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.calvaro.dance.monkey.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.calvaro.dance.monkey.extra.TO_PATH");
                    String filename = toPath != null ? getFileName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting with the startForeground id replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.calvaro.dance.monkey.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || audioCache.hasItem(fromUri))) {
                    // The item is marked CANCELLED even when it was not pending; only pending or
                    // current downloads release a count.
                    audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (current || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }

            } else if ("com.calvaro.dance.monkey.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.dance.monkey.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || audioCache.hasItem(fromUri))) {
                    audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // An error message from the downloader is passed on with the URI; otherwise a
                    // generic ERROR without a message is sent.
                    String toastMessage = intent.getStringExtra("com.calvaro.dance.monkey.extra.ERROR_MESSAGE");
                    if (toastMessage != null && toastMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, toastMessage);
                    } else {
                        broadcastError();
                    }
                    if (current || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }

    }

}
