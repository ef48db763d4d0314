package com.Solsavex.Tahseen.ac.jo;

import java.io.Serializable;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The file name of the track, without the playlist's base URI and file extension.
	 */
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;
	/**
	 * The URL the track is read from: the playlist's base URI, the file and the file extension.
	 */
	public final String url;

	AudioItem(final String file, final String title, final String description, final String trackType, final String url) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.url = url;
	}
}
