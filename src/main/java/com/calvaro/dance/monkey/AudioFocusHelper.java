package com.calvaro.dance.monkey;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the service, and tells it of focus changes: a loss
 * pauses it, a gain lets it play on.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** API 26 and later; true if focus was granted. */
	boolean requestFocus(AudioFocusRequest request)
	{
		// A delayed grant counts as a failure here, just as a refusal does.
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Before API 26, on the service's stream; true if focus was granted. */
	boolean requestFocus(int durationHint)
	{
		// This helper is the listener, so focus changes arrive at onAudioFocusChange.
		return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request)
	{
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus()
	{
		// The framework matches this abandon to the request made with this listener by
		// requestFocus(int).
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Gains are positive, losses (ducking included, as the request will pause when ducked)
	 * negative.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// A value of zero would also count as a loss.
		service.onFocusChanged(focusChange > 0);
	}
}
