/*
 * Drives SoundboardService through its start intents under Robolectric, with shadow media players
 * and a shadow audio manager in place of the device. Each test sends an action built from a shared
 * prefix, optionally with a track index, then idles the main looper and checks the service state,
 * the first player's source and state, the foreground notification or focus calls. setUp must run
 * first: it registers the player listener and media info, loads a three-track playlist into
 * AudioService, and only then creates the service.
 */
package com.calvaro.dance.monkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Every action is this prefix plus a name, so send("PLAY", 1) sends the action ending in PLAY.
     */
    private static final String A = "com.calvaro.dance.monkey.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order; index 0 is the first player the service
     * made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowAudioManager audio;
    private SoundboardService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            // ASSERT makes any call in a wrong player state fail the test at that call.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(mp);
        });
        Playlist playlist = new Playlist();
        // Each file gets 1000 ms of media and no prepare delay; u is then removed, leaving A, B, C
        // at indexes 0 to 2, so u is reachable only through the URL action.
        for (String f : new String[] {"a", "b", "c", "u"}) {
            ShadowMediaPlayer.addMediaInfo(source(f), new ShadowMediaPlayer.MediaInfo(1000, 0));
            playlist.tracks.add(new Playlist.Track("/sounds/" + f + ".mp3", f.toUpperCase(), null, null));
        }
        playlist.tracks.remove(3);
        // The playlist is handed over through a static call, so it is shared state a test can
        // replace, as the out-of-range test does with null.
        AudioService.onPlaylistLoaded(playlist);
        audio = shadowOf(app.getSystemService(AudioManager.class));
        // create() runs only onCreate; no start command arrives until send calls onStartCommand.
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private DataSource source(String f) {
        return DataSource.toDataSource(app, Uri.parse("/sounds/" + f + ".mp3"));
    }

    private Intent send(String action, Integer index) {
        Intent intent = new Intent(A + action);
        if (index != null) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        // Idling the main looper afterwards runs posted work such as player callbacks, so the
        // state is settled before any assertion.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private void assertPlaying(String f) {
        // Only the first player is checked, so SKIP and REWIND must reuse that player for these
        // checks to pass.
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(source(f), player.getDataSource());
        assertEquals(STARTED, player.getState());
    }

    private void assertStopped() {
        assertEquals(AudioService.State.Stopped, service.state);
        // Stopped alone is not enough; the service must also have stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playPicksTheTrackAndPostsItsTitle() {
        send("PLAY", 1);
        assertPlaying("b");
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The title is track 1's title, B, followed by the state in parentheses.
        assertEquals("B (Playing)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void playAgainRestartsFromZero() {
        send("PLAY", 1);
        // Advancing the clock 400 ms moves the shadow player to position 400, a nonzero point to
        // restart from.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(400, players.get(0).getCurrentPosition());
        send("PLAY", 1);
        assertEquals(0, players.get(0).getCurrentPosition());
        assertPlaying("b");
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() {
        send("PLAY", 1);
        send("SKIP", null);
        assertPlaying("c");
        send("REWIND", null);
        assertPlaying("b");
    }

    @Test
    public void pauseAndResume() {
        // With nothing playing, neither pause action moves the service out of Stopped.
        send("PAUSE_IF_PLAYING", null);
        send("PAUSE", null);
        assertEquals(AudioService.State.Stopped, service.state);
        send("PLAY", 0);
        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(PAUSED, shadowOf(players.get(0)).getState());
        // No index is needed; the paused player resumes on a.
        send("PLAY_IF_PAUSED", null);
        assertPlaying("a");
    }

    @Test
    public void stopReleasesAndStopsTheService() {
        send("PLAY", 0);
        send("STOP", null);
        assertStopped();
        assertEquals(END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void urlPlaysTheUriUnderItsTitle() {
        Intent intent = new Intent(A + "URL", Uri.parse("/sounds/u.mp3"));
        intent.putExtra(AudioService.EXTRA_TITLE, "Url");
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        assertPlaying("u");
        assertEquals("Url", service.getTitle());
    }

    @Test
    public void noiseAndFocusLossPause() {
        send("PLAY", 0);
        // The service must pause on this system broadcast sent through the application.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.State.Paused, service.state);
        send("PLAY", null);
        // The focus listener from the last request is called directly with a transient loss.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(PAUSED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void anIndexOutsideThePlaylistPlaysNothing() {
        // The playlist holds three tracks, so index 3 is past its end; after the null playlist
        // index 0 fails too, and neither creates a player.
        send("PLAY", 3);
        AudioService.onPlaylistLoaded(null);
        send("PLAY", 0);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(players.isEmpty());
    }

    @Test
    public void delayedFocusWaitsForTheGain() {
        // A delayed focus answer leaves the player prepared, not started, until the listener hears
        // AUDIOFOCUS_GAIN.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send("PLAY", 0);
        assertEquals(PREPARED, shadowOf(players.get(0)).getState());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying("a");
    }

    @Test
    public void theEndOfTheSoundOrAnErrorStops() throws Exception {
        send("PLAY", 0);
        // 1000 ms equals the media length set in setUp, so the sound completes and the service
        // stops itself.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertStopped();
        // setDataSource throws for c, so the second player made for it must end released while the
        // service stays Stopped.
        ShadowMediaPlayer.addException(source("c"), new IOException());
        send("PLAY", 2);
        assertEquals(AudioService.State.Stopped, service.state);
        assertEquals(END, shadowOf(players.get(1)).getState());
    }
}
