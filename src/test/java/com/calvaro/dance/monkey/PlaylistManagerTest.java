/*
 * Tests how PlaylistManager handles SAVE, LOAD, EXPAND and CANCEL intents. Each intent goes
 * through onHandleIntent on the test thread, and run() then checks the status that getStatus reads
 * from preferences and the action of the last local broadcast. setUp makes a two-track playlist
 * "p1" the current playlist. assertPlays checks that SoundboardService plays the track at a given
 * index of that playlist. cancelStopsTracks tests PlaylistLoader and PlaylistExpander cancelling
 * on their own.
 */
package com.calvaro.dance.monkey;

import static com.calvaro.dance.monkey.PlaylistManager.*;
import static com.calvaro.dance.monkey.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.R;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import com.calvaro.dance.monkey.Playlist.PlaylistExpander;
import com.calvaro.dance.monkey.Playlist.PlaylistLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String A = getPrefix() + "action.";
    /**
     * R here is android.R, so these are platform string arrays, used in turn as files, titles,
     * descriptions and track types. Titles may be shorter than files, but descriptions and types
     * are indexed directly and must be at least as long.
     */
    private static final int[] ARRAYS = {R.array.emailAddressTypes, R.array.organizationTypes,
            R.array.postalAddressTypes, R.array.imProtocols};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private PlaylistManager manager;
    private final Playlist playlist = new Playlist();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) filter.addAction(b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { sent.add(i); }
        }, filter);
        // Created but not started; intents are handed straight to onHandleIntent.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        playlist.id = "p1";
        playlist.title = "Hits";
        playlist.genre = "Pop";
        playlist.tracks.add(new Playlist.Track("/s/a.mp3", "A", "first", "sound"));
        // Null description and type check that missing fields survive a round trip. JSONObject.put
        // with a null value removes the key, and optString(name, null) then gives null back.
        playlist.tracks.add(new Playlist.Track("/s/b.mp3", "B", null, null));
        setCurrentPlaylist(playlist);
    }

    private void run(Intent intent, PlaylistStatus status, String broadcast) {
        manager.onHandleIntent(intent);
        // Delivers the broadcasts posted during handling, so the last one in sent is the result of
        // this intent.
        ShadowLooper.idleMainLooper();
        assertEquals(status, getStatus(app));
        assertEquals(broadcast, sent.get(sent.size() - 1).getAction());
    }

    private Intent save(String file) {
        return new Intent(A + "SAVE").putExtra(EXTRA_FILENAME, file);
    }

    private void assertPlays(int index, String file, String title) {
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared. Here the duration is 1000 ms and there is no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // Asks for the track at index through the play action; the service must end up Playing
        // with that track's title.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(title, service.getTitle());
    }

    @Test
    public void saveWritesTheFile() {
        run(save("list"), SAVED, BROADCAST_PLAYLIST_SAVED);
        assertTrue(app.getFileStreamPath("list").length() > 0);
    }

    @Test
    public void loadReadsTheSavedPlaylist() {
        run(save("list"), SAVED, BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(null);
        // The file was saved just now, so its age is within the 60000 ms limit and the result is
        // FRESH. sent.get(1) is the LOADED broadcast that follows the SAVED one at index 0.
        run(createLoadIntent(app, "list").putExtra(EXTRA_MAX_AGE, 60000L), FRESH, BROADCAST_PLAYLIST_LOADED);
        assertEquals("p1", sent.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist p = getCurrentPlaylist();
        Playlist.Track a = p.tracks.get(0), b = p.tracks.get(1);
        // Title, genre and track A's fields come back as saved. artist was never set, and track
        // B's null description and type stay null, giving the "null" words in the expected string.
        assertEquals("Hits Pop null first sound /s/b.mp3 B null null", p.title + " " + p.genre + " " + p.artist + " "
                + a.description + " " + a.trackType + " " + b.file + " " + b.title + " " + b.description + " " + b.trackType);
        assertPlays(1, "/s/b.mp3", "B");
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamed() throws Exception {
        run(save("list"), SAVED, BROADCAST_PLAYLIST_SAVED);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE.
        Thread.sleep(5);
        run(createLoadIntent(app, "list").putExtra(EXTRA_MAX_AGE, 1L), STALE, BROADCAST_PLAYLIST_NOT_LOADED);
        run(createLoadIntent(app, "none"), NOT_FOUND, BROADCAST_PLAYLIST_NOT_LOADED);
        // A null filename ends with BROADCAST_ERROR. A file that is not JSON also ends in
        // ERROR_LOADING, but with a NOT_LOADED broadcast that carries the status as an extra.
        run(createLoadIntent(app, null), ERROR_LOADING, BROADCAST_ERROR);
        Files.write(app.getFileStreamPath("junk").toPath(), "this is not a playlist".getBytes());
        run(createLoadIntent(app, "junk"), ERROR_LOADING, BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(ERROR_LOADING.name(), sent.get(sent.size() - 1).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        Intent expand = new Intent(A + "EXPAND").putExtra(EXTRA_FILES_RES_ID, ARRAYS[0])
                .putExtra(EXTRA_TITLES_RES_ID, ARRAYS[1]).putExtra(EXTRA_DESCRIPTIONS_RES_ID, ARRAYS[2])
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, ARRAYS[3]);
        run(expand, EXPANDED, BROADCAST_PLAYLIST_EXPANDED);
        Playlist p = getCurrentPlaylist();
        // Expanding keeps the current playlist's id, title and genre and replaces only the tracks.
        assertEquals("p1 Hits Pop", p.id + " " + p.title + " " + p.genre);
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++) arrays[i] = app.getResources().getStringArray(ARRAYS[i]);
        assertEquals(arrays[0].length, p.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            Playlist.Track t = p.tracks.get(i);
            // Expected per track: file, "/", then the title, or "" where the titles array is
            // shorter, then description and type.
            assertEquals(arrays[0][i] + "/" + (i < arrays[1].length ? arrays[1][i] : "") + arrays[2][i] + arrays[3][i],
                    t.file + "/" + t.title + t.description + t.trackType);
        }
        assertPlays(2, arrays[0][2], arrays[1][2]);
        // The same intent is reused with the save flag and filename "x" added, so the final status
        // is SAVED, and loading "x" must then give back the same track count.
        run(expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "x"), SAVED, BROADCAST_PLAYLIST_SAVED);
        run(createLoadIntent(app, "x"), FRESH, BROADCAST_PLAYLIST_LOADED);
        assertEquals(arrays[0].length, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        setCurrentPlaylist(null);
        // With no current playlist, EXPAND must fail with ERROR_EXPANDING.
        run(new Intent(A + "EXPAND"), ERROR_EXPANDING, BROADCAST_ERROR);
    }

    @Test
    public void cancelDuringALoadDropsIt() {
        run(save("list"), SAVED, BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(null);
        // replaceFirst(".$", "") drops the prefix's last character, its trailing dot, to get the
        // preferences name.
        SharedPreferences prefs = app.getSharedPreferences(getPrefix().replaceFirst(".$", ""), 0);
        // Sends CANCEL as soon as LOADING is written to preferences, so the cancel arrives while
        // that load is running. The load must then end CANCELLED_LOADING and leave no current
        // playlist.
        SharedPreferences.OnSharedPreferenceChangeListener cancel = (p, key) -> {
            if (getStatus(app) == LOADING) manager.onStartCommand(new Intent(A + "CANCEL"), 0, 2);
        };
        prefs.registerOnSharedPreferenceChangeListener(cancel);
        run(createLoadIntent(app, "list"), CANCELLED_LOADING, BROADCAST_ERROR);
        prefs.unregisterOnSharedPreferenceChangeListener(cancel);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTracks() throws Exception {
        new PlaylistLoader(playlist).save(app, "list");
        PlaylistLoader loader = new PlaylistLoader();
        // Cancelled before load: load leaves the state CANCELLED, and the track loop stops before
        // index 0. The copy therefore has no tracks, although the file holds two.
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "list");
        assertTrue(loader.isCancelled());
        assertTrue(new Playlist(loader, app).tracks.isEmpty());
        PlaylistExpander expander = new PlaylistExpander("e", "E");
        expander.cancel();
        // The loop checks the cancel flag before each track, so it never runs and the null arrays
        // are never read.
        assertTrue(expander.isCancelled() && expander.addTracks(new String[] {"f"}, null, null, null).build().tracks.isEmpty());
    }
}
