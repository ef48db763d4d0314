package com.Solsavex.Tahseen.ac.jo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the tags of a track's audio off the main thread and keeps them per track, so a track's tags
 * are read once. Its {@link Listener} is answered on the main thread.
 */
final class TrackInfoCache {
	/**
	 * The audio could not be opened.
	 */
	static final int ERROR_UNREADABLE = -1;
	/**
	 * No network is connected, so the audio was not tried.
	 */
	static final int ERROR_NO_NETWORK = -2;
	/**
	 * Reading the audio failed.
	 */
	static final int ERROR_RETRIEVER = -3;

	interface Listener {
		/**
		 * @param cachedTrackInfo
		 *            The track's info, or null when the lookup failed. In that case
		 *            {@link #onError(String, int)} came first and told why.
		 */
		void onTrackInfoLoaded(CachedTrackInfo cachedTrackInfo);

		void onError(String errorMsg, int code);
	}

	private final Map<String, CachedTrackInfo> trackInfos = new ConcurrentHashMap<String, CachedTrackInfo>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	void load(final AudioItem item, final Listener listener) {
		final CachedTrackInfo cached = trackInfos.get(item.url);
		if (cached != null) {
			answer(listener, cached, null, 0);
		} else if (!ConnectivityChecker.isAvailable()) {
			answer(listener, null, null, ERROR_NO_NETWORK);
		} else {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					read(item, listener);
				}
			});
		}
	}

	private void read(final AudioItem item, final Listener listener) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.url, new HashMap<String, String>());
			final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			final boolean untagged = artist.isEmpty() && album.isEmpty() && genre.isEmpty();
			final CachedTrackInfo cachedTrackInfo = new CachedTrackInfo(untagged ? null : new TrackInfo(artist, album, genre));
			trackInfos.put(item.url, cachedTrackInfo);
			answer(listener, cachedTrackInfo, null, 0);
		} catch (final IllegalArgumentException e) {
			answer(listener, null, e.getMessage(), ERROR_UNREADABLE);
		} catch (final RuntimeException e) {
			answer(listener, null, e.getMessage(), ERROR_RETRIEVER);
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	/**
	 * Answers on the main thread: a failure with onError, then onTrackInfoLoaded(null).
	 */
	private void answer(final Listener listener, final CachedTrackInfo cachedTrackInfo, final String errorMsg, final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cachedTrackInfo == null) {
					listener.onError(errorMsg, code);
				}
				listener.onTrackInfoLoaded(cachedTrackInfo);
			}
		});
	}
}
