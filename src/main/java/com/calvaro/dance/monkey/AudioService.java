package com.calvaro.dance.monkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The base of the app's audio services: plays a track of the current playlist, or a URL, in the
 * foreground while it holds audio focus. Subclasses give the actions, the focus requests and the
 * hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener
{
	/** The index in the playlist of the track that PLAY plays. */
	static final String EXTRA_TRACK_INDEX = "com.calvaro.dance.monkey.extra.TRACK_INDEX";
	/** The title of the URI that URL plays. */
	static final String EXTRA_TITLE = "com.calvaro.dance.monkey.extra.TITLE";

	enum State { Stopped, Preparing, Playing, Paused }

	enum FocusState { FOCUSED, NO_FOCUS }

	/** Handed over by the playlist manager from its worker thread. */
	private static volatile Playlist playlist;

	State state = State.Stopped;
	FocusState focusState = FocusState.NO_FOCUS;
	Player player;
	AudioFocusHelper focusHelper;

	/** The current track, and its index in the playlist (-1 for a URL). */
	private Playlist.Track track;
	private int trackIndex = -1;

	abstract int getStreamType();

	/** The id of the notification, and the name of its channel. */
	abstract int getChannelId();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract AudioFocusRequest getFocusRequest();

	abstract void abandonFocus();

	abstract void requestFocus();

	protected abstract void onTrackChanged(String path, long duration);

	protected abstract void onStatusChanged(String status);

	protected abstract void onSeekComplete();

	protected abstract void onBufferingUpdate();

	protected abstract void onErrorOccurred();

	protected abstract void onReset();

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);

		// Notification channels exist only from API 26; before that, the class is not available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id is getChannelId as a string. updateNotification must build with that
			// same string.
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					String.valueOf(getChannelId()), getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
	}

	/**
	 * Plays the track whose index the intent gives; without an index, a paused track resumes. The
	 * track that is playing already plays on.
	 */
	void play(Intent intent)
	{
		// Without an index, only a Paused service resumes. A Stopped or Preparing service ignores
		// the intent.
		if (!intent.hasExtra(EXTRA_TRACK_INDEX))
		{
			if (state == State.Paused)
				resume();
		}

		else
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// The same index while Paused or Preparing prepares the track again from its start
			// instead of resuming.
			if (index != trackIndex || state != State.Playing)
				playTrack(index);
		}
	}

	/**
	 * With ignoreIfStopped, a stopped service stays stopped.
	 */
	void pause(boolean ignoreIfStopped)
	{
		// Without ignoreIfStopped, a Stopped service becomes Paused.
		if (state == State.Stopped && ignoreIfStopped)
			return;

		setState(State.Paused);
		// Focus is given up on every pause. The next Playing state requests it again.
		abandonFocus();
		notifyStateChanged();
	}

	void pauseIfPlaying()
	{
		if (state == State.Playing)
			pause(true);
	}

	void playIfPaused(Intent intent)
	{
		if (state == State.Paused)
			play(intent);
	}

	void skip()
	{
		// Past the last track, playTrack does nothing. After a URL, the index is -1, so this plays
		// track 0.
		playTrack(trackIndex + 1);
	}

	/**
	 * Plays the previous track; the first one starts again.
	 */
	void rewind()
	{
		// From index 0, or -1 after a URL, this plays track 0.
		playTrack(Math.max(trackIndex - 1, 0));
	}

	/**
	 * Plays the intent's data URI, outside the playlist.
	 */
	void playUrl(Intent intent)
	{
		trackIndex = -1;
		// Without data, String.valueOf gives the URI string "null".
		prepare(new Playlist.Track(String.valueOf(intent.getData()), intent.getStringExtra(EXTRA_TITLE), null, null));
	}

	/**
	 * Releases the player, leaves the foreground and focus, and stops the service.
	 */
	void stop()
	{
		// The state is set first, so notifyStateChanged requests no focus and reports Stopped.
		setState(State.Stopped);
		if (player != null)
		{
			player.release();
			player = null;
		}

		// true also removes the notification.
		stopForeground(true);
		abandonFocus();
		notifyStateChanged();
		stopSelf();
	}

	void setState(State state)
	{
		this.state = state;
	}

	String getTitle()
	{
		// Valid only once a track has been prepared; before that, track is null.
		return track.title;
	}

	void updateNotification(String text)
	{
		Notification notification = new NotificationCompat.Builder(this, String.valueOf(getChannelId()))
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(text)
				.build();
		// The notification id equals the channel id, so each call replaces the same notification.
		startForeground(getChannelId(), notification);
	}

	/**
	 * Applies the state to the player: it plays while Playing with focus and pauses when Paused.
	 */
	void notifyStateChanged()
	{
		// Focus is requested on every notify while Playing. The player starts only once focusState
		// is FOCUSED, which in this class only onFocusChanged sets.
		if (state == State.Playing)
			requestFocus();

		if (player != null)
		{
			if (state == State.Playing && focusState == FocusState.FOCUSED)
				player.start();
			else if (state == State.Paused)
				player.pause();
		}

		// Preparing and Stopped leave the player as it is, but are still reported.
		onStatusChanged(state.name());
	}

	/**
	 * Called by the focus helper: a loss pauses, a gain lets a Playing service play on.
	 */
	void onFocusChanged(boolean gained)
	{
		// A loss while Stopped leaves the service Stopped.
		if (!gained)
			pause(true);
		else
		{
			focusState = FocusState.FOCUSED;
			// A gain while Paused does not resume.
			if (state == State.Playing)
				notifyStateChanged();
		}
	}

	private void resume()
	{
		setState(State.Playing);
		notifyStateChanged();
	}

	private void playTrack(int index)
	{
		Playlist list = playlist;
		// Without a playlist, or with an out-of-range index, nothing changes and the current track
		// plays on.
		if (list != null && index >= 0 && index < list.tracks.size())
		{
			trackIndex = index;
			prepare(list.tracks.get(index));
		}
	}

	/**
	 * Prepares the track; onPrepared follows when it is ready.
	 */
	private void prepare(Playlist.Track track)
	{
		// Set before preparing, so getTitle gives the new title even if preparing fails.
		this.track = track;
		// The player is reused across tracks. A new one is made only after stop has released it.
		if (player == null)
			player = new Player(this);

		try
		{
			player.prepare(this, Uri.parse(track.file), getAudioAttributes());
			// Preparing is set only after prepareAsync was accepted. On failure, onError stops the
			// service instead.
			setState(State.Preparing);
			notifyStateChanged();
		}
		catch (IOException e)
		{
			onError(null, MediaPlayer.MEDIA_ERROR_IO, 0);
		}
	}

	/**
	 * The sound has ended.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The service stops at the end of a track; it does not move on to the next one.
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		onErrorOccurred();
		stop();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		onSeekComplete();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		onBufferingUpdate();
	}
}
