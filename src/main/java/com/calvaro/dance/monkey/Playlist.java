package com.calvaro.dance.monkey;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and the tracks that the audio service plays, in order.
 */
public class Playlist
{
	public String id;
	public String title;
	public String artist;
	public String album;
	public String artwork;
	public String genre;

	/** The tracks; a track's index here is the one that a PLAY intent names. */
	public final List<Track> tracks = new ArrayList<>();

	/**
	 * An empty playlist, to be filled by adding tracks.
	 */
	public Playlist()
	{
	}

	/**
	 * The playlist that the loader has read; the context is not used.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		Playlist loaded = loader.playlist;
		id = loaded.id;
		title = loaded.title;
		artist = loaded.artist;
		album = loaded.album;
		artwork = loaded.artwork;
		genre = loaded.genre;
		// Copies the list, not the tracks: both playlists then hold the same Track objects, so a
		// change to a track's fields shows in each.
		tracks.addAll(loaded.tracks);
	}

	/**
	 * A track of a playlist.
	 */
	public static class Track
	{
		/** A path or URI that MediaPlayer opens with setDataSource(Context, Uri). */
		public String file;
		public String title;
		public String description;
		public String trackType;

		public Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Saves a playlist, with the time of saving, as JSON in one of the app's own files, and reads
	 * it back.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED }

		/** Set to CANCELLED from another thread to stop a load between tracks. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in System.currentTimeMillis() terms. */
		public long timestamp;
		/**
		 * The playlist that load fills in and save writes out; the no-argument loader starts with
		 * an empty one.
		 */
		private final Playlist playlist;

		/** A loader that loads into a new playlist. */
		public PlaylistLoader()
		{
			this(new Playlist());
		}

		/** A loader that saves the playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the file; a file that holds no playlist sets the state FAILED and throws an
		 * IOException.
		 */
		public void load(Context context, String filename) throws FileNotFoundException, IOException
		{
			// A cancel set before the load starts is kept, not overwritten with RUNNING; the file
			// is still read, but no tracks are added.
			if (!isCancelled())
				state = LoaderState.RUNNING;

			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))
			{
				char[] buffer = new char[4096];
				// read returns -1 at the end of the file, which ends the loop.
				for (int n; (n = reader.read(buffer)) > 0; )
					text.append(buffer, 0, n);
			}

			try
			{
				JSONObject json = new JSONObject(text.toString());
				// timestamp and tracks are required: a file without either throws here and ends as
				// FAILED.
				timestamp = json.getLong("timestamp");
				// save leaves out null fields, since put with a null value removes the key, so
				// they come back as null through the fallback.
				playlist.id = json.optString("id", null);
				playlist.title = json.optString("title", null);
				playlist.artist = json.optString("artist", null);
				playlist.album = json.optString("album", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.genre = json.optString("genre", null);
				JSONArray tracks = json.getJSONArray("tracks");
				// A cancel stops here between tracks without an exception; the tracks already
				// added stay in the playlist.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
			}
			catch (JSONException e)
			{
				// Only a JSON error sets FAILED; an error while reading the file leaves the state
				// RUNNING.
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist and the time now to the file, replacing it.
		 */
		public void save(Context context, String filename) throws IOException
		{
			try
			{
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));

				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("artist", playlist.artist)
						.put("album", playlist.album).put("artwork", playlist.artwork).put("genre", playlist.genre)
						.put("tracks", tracks);
				// The JSON is built before the file is opened, so a JSON error leaves the old file
				// as it was.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState { PENDING, RUNNING }

		public String artist;
		public String album;
		public String artwork;
		public String genre;
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final Playlist playlist = new Playlist();
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title)
		{
			playlist.id = id;
			playlist.title = title;
		}

		/**
		 * Adds a track for each file, with the title, description and type at its index; an
		 * array that is shorter gives "". A cancel stops it between tracks.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = ExpanderState.RUNNING;
			// The files array sets the count; extra titles, descriptions or types are ignored.
			for (int i = 0; i < files.length && !cancelled; i++)
				playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));

			return this;
		}

		private static String at(String[] array, int i)
		{
			// For example, with 3 files and 2 titles, the third track's title is "".
			return i < array.length ? array[i] : "";
		}

		/** The playlist, with the metadata set on the expander. */
		public Playlist build()
		{
			// Copied when build is called, so later changes to the expander's fields do not reach
			// this playlist; each call returns the same playlist.
			playlist.artist = artist;
			playlist.album = album;
			playlist.artwork = artwork;
			playlist.genre = genre;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}
}
