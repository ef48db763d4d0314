package com.Solsavex.Tahseen.ac.jo;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its describing fields and its tracks.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String baseUri;
	public String fileExtension;
	public String language;
	public String options;
	public String artist;
	public String artwork;
	public String album;
	public String genre;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(final String id, final String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a {@link Playlist} in a file of the app's files directory. The file starts with
	 * the time it was written, so {@link #readHeader(Context, String)} can judge the age before
	 * {@link #readPlaylist(Context)} reads the playlist that follows.
	 */
	public static class PlaylistStorage {
		public enum CancelMode {
			NONE, CANCEL
		}

		/**
		 * Set to {@link CancelMode#CANCEL} from another thread to stop a read that has not begun.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * The time the file was written, in milliseconds.
		 */
		public long timestamp;
		private final Playlist playlist;
		private String filename;
		private boolean failed;
		private volatile boolean pending = true;
		private volatile boolean running;

		public PlaylistStorage() {
			this(null);
		}

		/**
		 * @param playlist
		 *            The {@link Playlist} that {@link #writePlaylist(Context, String)} writes.
		 */
		public PlaylistStorage(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the time the file was written. A file that holds no header fails without throwing,
		 * see {@link #hasFailed()}.
		 * 
		 * @throws java.io.FileNotFoundException
		 *             If there is no such file.
		 */
		public void readHeader(final Context context, final String filename) throws IOException {
			this.filename = filename;
			begin();
			try {
				if (isCancelled()) {
					return;
				}
				try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
					timestamp = in.readLong();
				}
			} catch (final EOFException | StreamCorruptedException e) {
				failed = true;
			} finally {
				running = false;
			}
		}

		/**
		 * Reads the playlist of the file whose header was read.
		 */
		public Playlist readPlaylist(final Context context) throws IOException {
			begin();
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				in.readLong();
				return (Playlist) in.readObject();
			} catch (final ClassNotFoundException | ClassCastException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		/**
		 * Writes the playlist, headed by the current time.
		 */
		public void writePlaylist(final Context context, final String filename) throws IOException {
			begin();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeObject(playlist);
			} finally {
				running = false;
			}
		}

		private void begin() {
			pending = false;
			running = true;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		/**
		 * @return True until a read or write begins.
		 */
		public boolean isPending() {
			return pending;
		}

		/**
		 * @return True while a read or write runs.
		 */
		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Builds a {@link Playlist} with one {@link AudioItem} per file, taking the fields set on it.
	 */
	public static class PlaylistExpander {
		public String baseUri;
		public String fileExtension;
		public String language;
		public String options;
		public String artist;
		public String artwork;
		public String album;
		public String genre;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean pending = true;
		private volatile boolean running;

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each file, with the title, description and track type at the same index.
		 * A {@link #cancel()} stops it before the next track.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			pending = false;
			running = true;
			try {
				final String prefix = baseUri == null ? "" : baseUri;
				final String suffix = fileExtension == null ? "" : fileExtension;
				for (int i = 0; i < files.length && !cancelled; i++) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], prefix + files[i] + suffix));
				}
			} finally {
				running = false;
			}
			return this;
		}

		public Playlist build() {
			final Playlist playlist = new Playlist(id, title);
			playlist.baseUri = baseUri;
			playlist.fileExtension = fileExtension;
			playlist.language = language;
			playlist.options = options;
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
