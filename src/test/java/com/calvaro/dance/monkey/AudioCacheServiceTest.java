/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. The server answers every
 * path with the body "sound of <path>", uses an HTML content type for ".html" paths and returns
 * 404 for paths containing "missing". Test intents go straight to onStartCommand. The recorder
 * receiver turns each AudioCache broadcast into a short string in heard. Services that the app
 * starts are only recorded by Robolectric, so await builds and runs them, idles the main looper
 * and polls until the wanted broadcast shows up. Each test gets a new server, service and
 * controller, and tearDown destroys them.
 */
package com.calvaro.dance.monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix joined with "AudioCache.action.", "AudioCache.broadcast." and "extra." to build every
     * action, broadcast and extra name used here.
     */
    private static final String P = "com.calvaro.dance.monkey.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Written by the server's handler thread and read by the test thread, so it is volatile to
     * make the last request's header visible to the assertion.
     */
    private volatile String accept;
    private HttpServer server;
    /**
     * Replaced by each call to start(), so tearDown destroys whichever service was created last.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /** Notes the AudioCache broadcasts, and the notification's progress bar size at each PROGRESS. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A PROGRESS broadcast adds nothing to heard, only the progress-bar maximum that the
            // download notification shows at that moment, so the order assertions cover AudioCache
            // broadcasts alone.
            if (action.endsWith("PROGRESS")) {
                Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                return;
            }
            String status = intent.getStringExtra(P + "extra.STATUS");
            // For example, "…AudioCache.broadcast.STATUS_CHANGE" with status QUEUED is stored as
            // "STATUS_CHANGE QUEUED", and "…DOWNLOADED" with no status as just "DOWNLOADED".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set to mounted for every test; noDownloadWithoutMountedStorage shows that download
        // refuses to start when the state is anything else.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + path).getBytes();
            // Keeps the Accept header of the most recent request so downloadsAUrlIntoTheCache can
            // check what the service asked for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length sent is the body length, for example 15 bytes for "/a.mp3" ("sound of "
            // is 9 and "/a.mp3" is 6).
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The service is only created, not started or bound; each test drives it through
        // onStartCommand or direct method calls.
        service = start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so this lets
        // broadcasts that carry CATEGORY_DEFAULT reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    private AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Calls onStartCommand directly with start id 1 rather than going through startService.
     */
    private void send(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Plays the host: starts each service that was started, until the broadcast is heard. */
    @SuppressWarnings("unchecked")
    private void await(String broadcast) throws Exception {
        // Runs at most 1000 rounds with a 10 ms sleep each, so a missing broadcast fails after at
        // least ten seconds. The failure message lists everything that was heard.
        for (int i = 0; i < 1000 && !heard.contains(broadcast); i++) {
            // Drains every started-service intent and runs each one on a freshly built instance.
            // The class is taken from the intent's component, so only explicit intents can be
            // handled here.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
            Thread.sleep(10);
            // Local broadcasts are handed out on the main looper, so idling it is what delivers
            // them to the recorder.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(heard.toString(), heard.contains(broadcast));
    }

    private void download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADED");
    }

    @Test
    public void downloadsAUrlIntoTheCache() throws Exception {
        String url = url("a.mp3");
        download(url);

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard);
        assertTrue(service.isDownloaded(url));
        assertArrayEquals("sound of /a.mp3".getBytes(), Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals("audio/*", accept);
        // The test expects exactly one PROGRESS broadcast, and at that point the bar's maximum
        // matches the 15-byte body.
        assertEquals(Arrays.asList(15), progress);
        // The service must have used the download notification for its foreground state and then
        // stopped being a foreground service.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedUrlIsNotDownloadedAgain() throws Exception {
        String url = url("b.mp3");
        download(url);
        heard.clear();

        send("DOWNLOAD", "FROM_URI", url);
        ShadowLooper.idleMainLooper();
        // A URL that is already cached starts no service, and its broadcasts arrive after a single
        // looper idle.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsAnError() throws Exception {
        // One URL gets an HTML content type and the other gets a 404. Both must leave the item in
        // ERROR with no file. heard is cleared after each so the next await waits for a new ERROR.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String url = url(name);
            send("DOWNLOAD", "FROM_URI", url);
            await("ERROR");
            heard.clear();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).cacheStatus);
            assertFalse(service.isDownloaded(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("c.mp3");
        download(url);
        File file = new File(service.getPath(url));

        send("DELETE", "FROM_URI", url);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));

        heard.clear();
        url = url("c2.mp3");
        download(url);
        heard.clear();
        file = new File(service.getPath(url));
        send("DELETE", "FROM_URI", url);
        // The broadcast and the file removal are still expected after the service instance is
        // destroyed.
        controller.destroy(); // the delete ends after the service is gone
        await("DELETED");
        assertFalse(file.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNamedCacheIsSavedAndLoadedBack() throws Exception {
        // A client bound in the same process gets the very service instance through ServiceBinder.
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        client.switchCache("five", false);
        String url = url("d.mp3");
        // Status 7 is set before the download and is checked again after the cache has been
        // reloaded from its file.
        client.setItemStatus(url, 7);
        download(url);
        await("SAVED"); // the save that follows the last download
        heard.clear();
        send("SAVE_CACHE", "FILENAME", "five");
        // The short sleep lets the save begin before the change to d2.mp3 is made.
        Thread.sleep(2);
        client.setItemStatus(url("d2.mp3"), CacheItem.CacheStatus.QUEUED); // made while the save runs
        await("SAVED");
        heard.clear();
        // Checks that a save with ONLY_IF_CHANGED still writes, because the change made during the
        // earlier save counts as unsaved.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        await("SAVED"); // that change is still to be saved
        String path = client.getPath(url);

        controller.destroy();
        // Dropping the in-memory cache named "five" makes the new service read it back from the
        // file of that name.
        AudioCacheService.putCache("five", null);
        service = start();
        service.switchCache("five", false);
        // Made while the load is running; afterwards both the loaded item (status 7) and this one
        // (status 3) must be present.
        service.setItemStatus(url("e.mp3"), 3); // made while loading, and kept
        await("LOADED");
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getPath(url));
        assertEquals(7, service.getItem(url).status);
        assertEquals(3, service.getItem(url("e.mp3")).status);
    }

    @Test
    public void aFullCachePushesOutItsLeastRecentlyUsedFile() throws Exception {
        // The test treats this cache as full once it holds two downloaded files.
        AudioCacheService.putCache("six", new AudioCacheMap(2, null));
        service.switchCache("six", false);
        String first = url("f.mp3"), second = url("g.mp3");
        download(first);
        heard.clear();
        download(second);
        File file = new File(service.getPath(second));
        // Touching the first URL makes the second one the least recently used, so the second is
        // the one pushed out by the third download.
        service.getItem(first);

        send("DOWNLOAD", "FROM_URI", url("h.mp3"));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.hasItem(second));
        assertTrue(new File(service.getPath(first)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThere() throws Exception {
        AudioCacheService.putCache("seven", new AudioCacheMap(8, null));
        service.switchCache("seven", false);
        String url = url("i.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The cache is switched while the download for "seven" is still running. The result must
        // land in "seven", both in memory and in its file, and not in the current cache.
        AudioCacheService.putCache("other", new AudioCacheMap(8, null));
        service.switchCache("other", false);

        await("DOWNLOADED");
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheService.getCache("seven").isDownloaded(url));
        assertTrue(AudioCacheMap.read(app.openFileInput("seven")).isDownloaded(url));
    }

    @Test
    public void noDownloadWithoutMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String url = url("j.mp3");
        // With unmounted storage, download returns false, records no item and starts no service.
        assertFalse(service.download(url));
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUpdaterUsesTheCacheFileWhenTheCacheIsNotInMemory() throws Exception {
        // The cache is written only to the file "eight" and never put in memory, so the updater
        // has to read and rewrite that file. await runs the updater that startService recorded.
        AudioCacheSaver.save(app, "eight", new AudioCacheMap(8, null));
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "eight").putExtra(P + "extra.KEY", "k").putExtra(P + "extra.PATH", "/p"));
        await("DOWNLOADED");
        AudioCacheMap saved = AudioCacheMap.read(app.openFileInput("eight"));
        assertTrue(saved.isDownloaded("k"));
        assertEquals("/p", saved.getPath("k"));
    }

    @Test
    public void aCorruptCacheFileIsALoadError() throws Exception {
        // A file named "nine" whose content is not a cache index. Switching to it must end in an
        // ERROR broadcast.
        Files.write(app.getFileStreamPath("nine").toPath(), "no index".getBytes());
        service.switchCache("nine", false);
        await("ERROR");
    }
}
