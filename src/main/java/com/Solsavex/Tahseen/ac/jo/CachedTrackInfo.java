package com.Solsavex.Tahseen.ac.jo;

/**
 * What {@link TrackInfoCache} keeps for a track once its tags were read.
 */
final class CachedTrackInfo {
	/**
	 * Null when the track's audio has no tags.
	 */
	final TrackInfo trackInfo;

	CachedTrackInfo(final TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}
}
