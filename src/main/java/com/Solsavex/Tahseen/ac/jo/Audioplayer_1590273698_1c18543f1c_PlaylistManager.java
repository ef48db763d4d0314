package com.Solsavex.Tahseen.ac.jo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL
 * is acted on in onStartCommand instead, so it can reach an operation already running. Every
 * status change is also written to SharedPreferences, so other components can query it through the
 * static readers.
 */
public class Audioplayer_1590273698_1c18543f1c_PlaylistManager extends IntentService {
	/**
	 * Cache for the "current" playlist that either was just loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The {@link Playlist.PlaylistStorage} instance used to load and save the playlist file.
	 */
	private volatile Playlist.PlaylistStorage storage;
	/**
	 * The {@link Playlist.PlaylistExpander} instance used to do a lengthy asynchronous expansion of the playlist. Because of the long-running processing, a {@link IntentService} is used and the progress/status is persisted in {@link SharedPreferences} and broadcasted via a LocalBroadcastManager.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is a local helper field used to track if the current process was cancelled by the user.
	 */
	private volatile boolean cancelled;
	/**
	 * The broadcast manager used to publish status broadcasts, for example if the playlist has been loaded, expanded, saved or any error occurred.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The {@link PlaylistStatus} to indicate if a playlist is loading/being expanding/expanded/saving/saved.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new IntentService.
	 */
	public Audioplayer_1590273698_1c18543f1c_PlaylistManager() {
		// The simple class name is used as the name of the worker thread.
		super(Audioplayer_1590273698_1c18543f1c_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates a new instance of {@link Intent} with the load action and the given <code>filename</code>.
	 * 
	 * @param context
	 *            The current app context used to reference the {@link Class} {@link Audioplayer_1590273698_1c18543f1c_PlaylistManager}.
	 * @param filename
	 *            The filename of the {@link Playlist} to load.
	 * @return {@link Intent} to load the playlist with the given <code>filename</code>.
	 */
	static Intent loadIntent(final Context context, final String filename) {
		// The action string must match the LOAD check in onHandleIntent exactly.
		final Intent intent = new Intent("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.LOAD", null, context, Audioplayer_1590273698_1c18543f1c_PlaylistManager.class);
		intent.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Loads a playlist file and converts its content into a {@link Playlist} instance.
	 * 
	 * @param filename
	 *            The filename to load from. A {@link FileNotFoundException} results in the status {@link PlaylistStatus#NOT_FOUND}.
	 * @param maxAge
	 *            The maximum age in milliseconds. Use 0 to load always irrespective of the age.
	 * @return The successfully loaded playlist. Returns null in case of a error or if the age of the playlist file is older than <code>maxAge</code>.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// Obtain the playlist storage instance used to persistently load the
		// playlist.
		storage = new Playlist.PlaylistStorage();

		if (storage != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();

				// Load from storage.
				storage.readHeader(this, filename);

				// If the storage holds nothing, the status is ERROR_LOADING. If it was cancelled, the
				// caller sets CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = currentTimeMillis - storage.timestamp;

					// If a maximum age is used make sure to not load the playlist if its older then the defined maximum age.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create a final playlist structure based on the stored information.
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Utility to obtain the current playlist status from the {@link SharedPreferences}.
	 * 
	 * @param contextWrapper
	 *            The current {@link ContextWrapper} used to obtain the {@link SharedPreferences} instance for the {@link Audioplayer_1590273698_1c18543f1c_PlaylistManager}.
	 * @return The current {@link PlaylistStatus} or {@link PlaylistStatus#UNKNOWN} if it is not available.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager",
				Context.MODE_PRIVATE);
		// If no status was ever stored, the result is UNKNOWN.
		if (preferences != null && preferences.contains("STATUS")) {
			// If a status is available use it.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the prefix used for the preference file and the broadcast actions.
	 * 
	 * @return The prefix used by the {@link Audioplayer_1590273698_1c18543f1c_PlaylistManager};
	 */
	public static String getPackagePrefix() {
		// The preference file name and the action and broadcast names use this prefix. The extra
		// keys use the different prefix com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.
		return "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.";
	}

	/**
	 * Sets the current {@link Playlist} instance.
	 * 
	 * @param playlist
	 *            A {@link Playlist} to cache.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the disk.
	 * 
	 * @param playlist
	 *            A {@link Playlist} to save.
	 * @param filename
	 *            The filename used to save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, a null playlist, or an IOException all end in ERROR_SAVING
		// plus an error broadcast. When the filename is null, the FILENAME extra is left out.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Split the expanded playlist into all needed attributes.
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage == null) {
				return;
			}
			try {
				// Save to filesystem.
				storage.writePlaylist(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the current {@link Playlist} status persistently.
	 * 
	 * @param status
	 *            The current {@link PlaylistStatus} to set.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field must be updated before any broadcast, because the broadcast methods copy
		// status.name() into the STATUS extra. commit() writes synchronously, so readStatus sees
		// the new value once this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts the name of the playlist file that was freshly saved.
	 * 
	 * @param filename
	 *            The filename of the playlist that was just saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts the freshly loaded playlist and caches it as the current playlist.
	 * 
	 * @param filename
	 *            The filename of the playlist that was just loaded.
	 * @param playlist
	 *            The loaded {@link Playlist}.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache is updated before the broadcast, so a receiver calling getCurrentPlaylist gets
		// this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME", filename);
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts that the playlist with the given filename could not be loaded, together with the current status.
	 * 
	 * @param filename
	 *            The filename of the playlist that was not loaded.
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts the expanded playlist and caches it as the current playlist.
	 * 
	 * @param playlist
	 *            The expanded {@link Playlist}.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache is updated before the broadcast, so a receiver calling getCurrentPlaylist gets
		// the expanded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Updates the current {@link Playlist} status in the {@link SharedPreferences}.
	 * 
	 * @param key
	 *            The key to updated or set.
	 * @param status
	 *            The {@link PlaylistStatus} to set.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the error together with the current status. Depending on the available attributes (filename and playlistId) the receiver can decide which error
	 * message to show or how to handle the error.
	 * 
	 * @param filename
	 *            The filename related to the error ({@link PlaylistStatus#ERROR_LOADING}, {@link PlaylistStatus#ERROR_SAVING}).
	 * @param playlistId
	 *            The ID of the playlist related to the error ({@link PlaylistStatus#ERROR_EXPANDING}).
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the field value last set through setStatus, so setStatus must come before every
		// broadcastError call.
		broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the currently cached {@link Playlist} instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param contextWrapper
	 *            The current {@link ContextWrapper} used to obtain the {@link SharedPreferences}.
	 * @return True if the playlist is expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            The current {@link ContextWrapper} used to obtain the {@link SharedPreferences}.
	 * @return True if the playlist is loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving.
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            The current {@link ContextWrapper} used to obtain the {@link SharedPreferences}.
	 * @return True if the playlist is saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the running storage operation unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Extract the necessary extras for all use cases.
				final String filename = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day: 1000 * 3600 * 24 = 86,400,000 ms.
				// loadIntent always passes 0 instead, which disables the age check.
				final long maxAge = intent.getLongExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600L * 24L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					// Load the playlist.
					playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive through any of three paths: the flag, the storage's
					// cancel mode, or an expander left over from an earlier EXPAND in this
					// instance. Any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Broadcast the new playlist unless the process was
						// cancelled.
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
			} else if ("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the cached current playlist. It must first be loaded or set
				// through setCurrentPlaylist, otherwise the result is ERROR_EXPANDING with no
				// playlist id.
				setStatus(PlaylistStatus.EXPANDING);

				// Obtain the current playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Extract the necessary extras for all use cases.
					final int filesResId = intent.getIntExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded here. A null filename still enables
					// saving, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.baseUri = currentPlaylist.baseUri;
								expander.fileExtension = currentPlaylist.fileExtension;
								expander.language = currentPlaylist.language;
								expander.options = currentPlaylist.options;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the process was cancelled inside the expander make sure
					// not to notify the application.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Make sure to broadcast the successfully expanded
						// playlist.
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// If enabled, the expanded playlist will also be saved to
						// the disk here.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the cached current playlist. A null cache ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Extract the necessary extras for all use cases.
				final String filename = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME");

				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.CANCEL".equals(action)) {
				// Do _not_ handle here. See onStartCommand below.
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, while onHandleIntent may still be busy
	 * with an earlier one. That is why storage, expander, cancelled and status are volatile.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel the current process if necessary. This _must_ be executed in onStartCommand to make sure, that it won't be dropped between intents.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class ever resets this flag. Once set, every later LOAD or
				// EXPAND handled by this instance reports as cancelled.
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent itself still goes to super below and is queued. onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
