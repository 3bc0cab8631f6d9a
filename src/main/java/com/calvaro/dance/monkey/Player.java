package com.calvaro.dance.monkey;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and keeps track of its state, so that each call is made only in a state
 * where MediaPlayer allows it and never throws IllegalStateException.
 */
class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** The operations whose validity depends on the player's state. */
	enum Capability { START, PAUSE, SEEK_TO }

	/** The MediaPlayer states that tell the capabilities apart. */
	private enum PlayerState { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END }

	/**
	 * One MediaPlayer serves the whole life of the Player; prepare reuses it through reset.
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	private PlayerState playerState = PlayerState.IDLE;
	private String path;

	/**
	 * The service hears of every event of the player.
	 */
	Player(AudioService service)
	{
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// Seek and buffering events go straight to the service. They change no tracked state.
		mediaPlayer.setOnSeekCompleteListener(service);
		mediaPlayer.setOnBufferingUpdateListener(service);
	}

	/**
	 * Whether the operation is valid in the player's current state.
	 */
	boolean supports(Capability capability)
	{
		switch (capability)
		{
			case PAUSE:
				// MediaPlayer allows pause in STARTED, PAUSED and COMPLETED.
				return playerState == PlayerState.STARTED || playerState == PlayerState.PAUSED || playerState == PlayerState.COMPLETED;
			default:
				// START and SEEK_TO share these states. IDLE, PREPARING, ERROR and END allow
				// neither.
				return playerState == PlayerState.PREPARED || playerState == PlayerState.STARTED || playerState == PlayerState.PAUSED || playerState == PlayerState.COMPLETED;
		}
	}

	/**
	 * Resets the player and prepares the uri asynchronously; the service's onPrepared follows.
	 */
	void prepare(Context context, Uri uri, AudioAttributes attributes) throws IOException
	{
		// reset leaves any state except END. After release it throws, so prepare must not follow
		// release.
		mediaPlayer.reset();
		playerState = PlayerState.IDLE;
		// The service is told before the new source is set, even if setDataSource then throws.
		service.onReset();
		mediaPlayer.setAudioAttributes(attributes);
		mediaPlayer.setDataSource(context, uri);
		path = uri.toString();
		mediaPlayer.prepareAsync();
		// If setDataSource throws, the state stays IDLE and every capability is refused.
		playerState = PlayerState.PREPARING;
	}

	void start()
	{
		if (supports(Capability.START))
		{
			// Starting from COMPLETED plays the track again from its beginning.
			mediaPlayer.start();
			playerState = PlayerState.STARTED;
		}
	}

	void pause()
	{
		if (supports(Capability.PAUSE))
		{
			mediaPlayer.pause();
			playerState = PlayerState.PAUSED;
		}
	}

	void seekTo(int msec)
	{
		// Seeking does not change the tracked state.
		if (supports(Capability.SEEK_TO))
			mediaPlayer.seekTo(msec);
	}

	/**
	 * Frees the MediaPlayer; the player cannot be used after this.
	 */
	void release()
	{
		mediaPlayer.release();
		// END supports nothing, so later start, pause and seekTo calls do nothing.
		playerState = PlayerState.END;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state is set before the service hears of it, so a start made inside onPrepared is
		// accepted.
		playerState = PlayerState.PREPARED;
		// The duration is in milliseconds, and is -1 when it is not available.
		service.onTrackChanged(path, mp.getDuration());
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		playerState = PlayerState.COMPLETED;
		service.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// ERROR refuses every capability until prepare resets the player.
		playerState = PlayerState.ERROR;
		// The service returns true, so MediaPlayer does not follow up with onCompletion.
		return service.onError(mp, what, extra);
	}
}
