/*
 * Runs playlist load, expand and save jobs for intents carrying one of the ACTION_PLAYLIST_*
 * actions, on the IntentService worker thread. Each step records a PlaylistStatus both in the
 * volatile status field and, through a synchronous commit, in private SharedPreferences under
 * "STATUS", so other components can query it via getStatus, isLoading and isSaving. Outcomes go
 * out as local broadcasts carrying the filename, playlist id or status name; loaded and expanded
 * playlists replace the static currentPlaylist, and AudioService is notified. A cancel intent is
 * acted on in onStartCommand on the main thread: it flags the running loader or expander, which
 * the worker checks after each step.
 */
package com.calvaro.dance.monkey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calvaro.dance.monkey.Playlist.PlaylistExpander;
import com.calvaro.dance.monkey.Playlist.PlaylistExpander.ExpanderState;
import com.calvaro.dance.monkey.Playlist.PlaylistLoader;
import com.calvaro.dance.monkey.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    static final String EXTRA_FILENAME = "com.calvaro.dance.monkey.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.calvaro.dance.monkey.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.calvaro.dance.monkey.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.calvaro.dance.monkey.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvaro.dance.monkey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvaro.dance.monkey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvaro.dance.monkey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.calvaro.dance.monkey.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.calvaro.dance.monkey.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOAD = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.action.CANCEL";
	private static final String PREFS_NAME = "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager";
	/**
	 * Static, so it outlives any single service instance. It is replaced when a load or expand
	 * result is broadcast, and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public PlaylistManager() {
		super(PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets onHandleIntent's default of 86400000 ms (one day).
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return "com.calvaro.dance.monkey.Audioplayer_1589204857_414c9fe02b.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is stale, the loader failed or was cancelled, or an exception
	 * occurred. In the failed and cancelled cases the status set by the caller is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus localStatus;
			try {
				
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
					// maxAge, so the status becomes STALE and null is returned. A timestamp later
					// than now (negative age) also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} 
				return playlist;
			} catch (FileNotFoundException e1) {
				// This catch must precede the IOException one because FileNotFoundException is a
				// subclass of it.
				localStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				localStatus = PlaylistStatus.ERROR_LOADING;
			} 
			
			setStatus(localStatus);
		}
		
		return playlist;
	}
	
	private void setStatus(PlaylistStatus localStatus) {
		status = localStatus;
		putStatus("STATUS", localStatus);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				// A missing or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation signal wins, even when a playlist was loaded, and reports
					// CANCELLED_LOADING instead.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static currentPlaylist; if there is none, the status
				// is ERROR_EXPANDING and the error broadcast carries no id.
				Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					currentPlaylistId = playlist.id;
					// The intent must carry all four array IDs; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylistId, playlist.title);
							
							if (expander != null) {
								// The four arrays are handed to addTracks side by side, one
								// element per track.
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the current playlist's metadata.
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// Cancellation is checked first, so a playlist built after a cancel request is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, which also makes the
						// expanded playlist current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// Runs in the same intent, after EXPANDED has been broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled.
				savePlaylist(playlist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is not marked cancelled here, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		// Only an expander that is still pending or running is cancelled.
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets this save rather than an
			// earlier load.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only together with the broadcast, so receivers see the new
			// playlist when they handle the message.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
		
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for expansion: the playlist is made current before receivers are
			// told its id.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
