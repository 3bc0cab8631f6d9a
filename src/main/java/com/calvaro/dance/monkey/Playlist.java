package com.calvaro.dance.monkey;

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
}
