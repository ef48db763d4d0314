package com.Solsavex.Tahseen.ac.jo;

/**
 * Keeps the playlist that the PlaylistManagers hand over once they have loaded or expanded one.
 * The app plays nothing itself, so the playlist is only kept for those who ask for it.
 */
public final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}

	/**
	 * @return The playlist handed over last, or null.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
}
