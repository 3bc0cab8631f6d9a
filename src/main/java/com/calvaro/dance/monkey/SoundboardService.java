/*
 * Plays short sounds on the system stream on top of AudioService, driven by intents carrying the
 * soundboard action strings. onStartCommand maps each action to a base-class operation, and play
 * rewinds a sound that is already playing so a repeat tap starts it over. Audio focus is a
 * transient, duckable gain: on Android O and later it uses one cached AudioFocusRequest, and on
 * older versions the legacy call. focusState records the outcome of each call. A receiver
 * registered in onCreate and removed in onDestroy turns the headphones-unplugged broadcast into a
 * pause sent back through onStartCommand.
 */
package com.calvaro.dance.monkey;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Soundboard service class
 */
public class SoundboardService	extends AudioService
{
	
	/** The focus request. */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final int getStreamType()
	{
		// Sounds go to the system stream rather than the music stream, so that stream's volume
		// controls them.
		return AudioManager.STREAM_SYSTEM;
	}

	@Override
	final int getChannelId()
	{
		return 0x02;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.calvaro.dance.monkey.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.calvaro.dance.monkey.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.calvaro.dance.monkey.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.calvaro.dance.monkey.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.calvaro.dance.monkey.soundboard.action.REWIND";
	}

	@Override
	final void play(Intent intent)
	{
		// Restart from the beginning if a sound is already playing
		if (state == AudioService.State.Playing && player != null)
		{
			// Only players that report SEEK_TO are rewound; any other player reaches super.play
			// with its position unchanged.
			if (player.supports(Player.Capability.SEEK_TO))
				player.seekTo(0);
		}

		super.play(intent);
	}

	@Override
	final AudioFocusRequest getFocusRequest()
	{
		// The request is built once and reused, so requestFocus and abandonFocus pass the same
		// object to the helper.
		if (focusRequest == null)
		{
			// With pause-when-ducked set, the system does not lower the volume itself and instead
			// reports ducking to the listener; delayed gain lets focus be granted later.
			focusRequest =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}

		return focusRequest;
	}

	@Override
	final void abandonFocus()
	{
		// AudioFocusRequest exists only from API 26, so older devices take the legacy branch
		// below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState == AudioService.FocusState.FOCUSED && focusHelper != null)
			{
				// focusState changes only when the helper reports success, so a failed release
				// stays FOCUSED and a later call tries again.
				if (focusHelper.abandonFocus(getFocusRequest()))
					focusState = AudioService.FocusState.NO_FOCUS;
			}
		}

		else
		{
			if (focusState == AudioService.FocusState.FOCUSED && focusHelper != null)
			{
				if (focusHelper.abandonFocus())
					focusState = AudioService.FocusState.NO_FOCUS;
			}
		}
	}

	@Override
	final void requestFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState != AudioService.FocusState.FOCUSED && focusHelper != null)
			{
				// A request that fails leaves focusState unchanged, so the next call requests
				// again.
				if (focusHelper.requestFocus(getFocusRequest()))
					focusState = AudioService.FocusState.FOCUSED;
			}
		}

		else
		{
			if (focusState != AudioService.FocusState.FOCUSED && focusHelper != null)
			{
				// The legacy path asks for the same transient duckable gain, passed as a plain
				// hint.
				if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
					focusState = AudioService.FocusState.FOCUSED;
			}
		}
	}

	@Override
	protected final void onTrackChanged(String path, long duration)
	{
	}

	@Override
	protected final void onStatusChanged(String status)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onCreate()
	{
		super.onCreate();

		// A failed registration is swallowed, so the service still starts, only without pausing on
		// unplug.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onDestroy()
	{
		super.onDestroy();

		try {
			// Unregistering throws if the receiver was never registered, as when registration
			// failed in onCreate, so that error is swallowed too.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The noisy receiver.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		public final void onReceive(Context context, Intent intent)
		{
	    	final String action = intent.getAction();

	    	if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
	    	{
	    		Intent i = new Intent("com.calvaro.dance.monkey.soundboard.action.PAUSE", null, context, AudioService.class);
	    		i.putExtra("com.calvaro.dance.monkey.extra.IGNORE_PAUSE_IF_STOPPED", true);
	    		// onStartCommand is called directly, so the PAUSE branch runs right away on this
	    		// thread and no new service start is made.
	    		onStartCommand(i, 0, 0);
	    	}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	public void onPrepared(MediaPlayer player)
	{
		// State is set before notifying, so anything reacting to notifyStateChanged sees Playing.
		setState(State.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyStateChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is ignored; START_NOT_STICKY tells the system not to recreate the service
		// after it is killed.
		if (intent == null)
			return Service.START_NOT_STICKY;

		String action = intent.getAction();

		if ("com.calvaro.dance.monkey.soundboard.action.PLAY".equals(action))
	    	play(intent);
	    else if ("com.calvaro.dance.monkey.soundboard.action.PAUSE".equals(action))
	    	pause(true);
	    else if ("com.calvaro.dance.monkey.soundboard.action.SKIP".equals(action))
	    	skip();
	    else if ("com.calvaro.dance.monkey.soundboard.action.STOP".equals(action))
	    	stop();
	    else if ("com.calvaro.dance.monkey.soundboard.action.REWIND".equals(action))
	    	rewind();
	    else if ("com.calvaro.dance.monkey.soundboard.action.URL".equals(action))
	    	playUrl(intent);
	    else if ("com.calvaro.dance.monkey.soundboard.action.PAUSE_IF_PLAYING".equals(action))
	    	pauseIfPlaying();
	    else if ("com.calvaro.dance.monkey.soundboard.action.PLAY_IF_PAUSED".equals(action))
	    	playIfPaused(intent);

		// An action that matches no branch falls through with no effect.
		return Service.START_NOT_STICKY;
	}

	@Override
	protected final void onSeekComplete() {}

	@Override
	protected final void onBufferingUpdate() {}

	@Override
	protected final void onErrorOccurred() {}

	@Override
	protected final void onReset() {}


}
