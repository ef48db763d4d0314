package com.Solsavex.Tahseen.ac.jo;

/**
 * The tags of a track's audio. A tag that the audio lacks is empty.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String genre;

	TrackInfo(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
