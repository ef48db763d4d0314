package com.Solsavex.Tahseen.ac.jo;

/**
 * Takes the {@link TrackInfo} of a track, or null when its audio has no tags.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
