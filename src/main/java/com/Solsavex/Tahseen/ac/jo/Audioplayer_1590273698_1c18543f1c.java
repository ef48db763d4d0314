/*
 * Shows the app's playlist as a grid of track titles and, on a tap, a dialog with that track's
 * tags. At creation it registers for the PlaylistManager's playlist broadcasts and asks that
 * service to load the saved playlist. A NOT_LOADED reply makes it build the playlist from
 * resources and request an expand that also saves it, while LOADED or EXPANDED copies the current
 * tracks into the grid. A tap shows progress dialog 3 and asks TrackInfoCache for tags, after
 * which dialog 2, built from the info fields, or a failure toast follows.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: it lists the tracks of its playlist in a grid, and tapping a track shows the
 * track's info.
 */
public class Audioplayer_1590273698_1c18543f1c extends Activity {
	/**
	 * The file the expanded playlist is saved to, and loaded from at the next start.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * The PlaylistManager's extra namespace, not this activity's, so the EXPAND intent's keys
	 * carry the manager's prefix.
	 */
	private static final String EXTRA_PREFIX = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.";

	/**
	 * The message of a failed track-info lookup, kept for display.
	 */
	String trackInfoErrorMessage;
	/**
	 * What dialog 2 shows.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Set true by each opener just before dialog 2 is shown, and false whenever dialog 2 is
	 * removed.
	 */
	boolean showingTrackInfo;

	/**
	 * The adapter's backing list, a copy of the current playlist's tracks, so the grid changes
	 * only when showTracks refills it.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Made here, before the grid exists, so any tap reaching requestTrackInfo finds it set.
	 */
	private TrackInfoCache trackInfoCache;
	private PlaylistReceiver playlistReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackInfoCache = new TrackInfoCache();

		final RecyclerView recyclerView = new RecyclerView(this);
		// The column count handed to the layout manager comes from the min_columns integer
		// resource.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.min_columns)));
		recyclerView.setAdapter(adapter);
		setContentView(recyclerView);

		final String prefix = Audioplayer_1590273698_1c18543f1c_PlaylistManager.getPackagePrefix();
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		// A filter missing any category that a broadcast carries rejects it, so the default
		// category is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistReceiver();
		// Registered before the load request below, so even a quick reply broadcast reaches the
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The reply to this load decides what follows, see PlaylistReceiver.
		startService(Audioplayer_1590273698_1c18543f1c_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; while still registered, LocalBroadcastManager
		// would keep this destroyed activity reachable.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Sets the playlist that the app's resources describe as current and expands it with the app's
	 * tracks, to be saved for the next start.
	 */
	private void expandPlaylist() {
		final Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
		playlist.baseUri = getString(R.string.playlist_base_uri);
		playlist.fileExtension = getString(R.string.playlist_file_extension);
		// The intent below carries none of the id, title, base URI or file extension; they are set
		// on this playlist instead.
		Audioplayer_1590273698_1c18543f1c_PlaylistManager.setCurrentPlaylist(playlist);

		final Intent intent = new Intent(Audioplayer_1590273698_1c18543f1c_PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this,
				Audioplayer_1590273698_1c18543f1c_PlaylistManager.class);
		// Each of these extras is an array resource id, not the strings themselves.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// Saved under PLAYLIST_FILENAME, the same file onCreate asks to load, so the next start
		// finds this playlist.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks() {
		// Cleared and refilled rather than replaced, since the adapter reads this list through the
		// final field.
		tracks.clear();
		tracks.addAll(Audioplayer_1590273698_1c18543f1c_PlaylistManager.getCurrentPlaylist().tracks);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows dialog 3 while the track's tags are looked up, then dialog 2 with the track's info.
	 */
	private void requestTrackInfo(final AudioItem item) {
		// Dialog 3 cannot be cancelled, so it stays until an opener or the failure toast removes
		// it.
		showDialog(3);
		// A new listener per request binds the tapped item, so the reply fills dialog 2 with that
		// track's title and description.
		trackInfoCache.load(item, new TrackInfoListener(this, item));
	}

	private void onTrackInfoLoaded(final AudioItem item, final CachedTrackInfo cachedTrackInfo) {
		if (cachedTrackInfo != null) {
			// A track whose audio has no tags still arrives here with a null trackInfo, and the
			// opener then leaves artist, album and genre empty.
			new TrackInfoDialogOpener(this, item).onTrackInfo(cachedTrackInfo.trackInfo);
		} else if (trackInfoErrorMessage != null) {
			// The lookup failed with a message worth showing: the dialog without tags.
			runOnUiThread(new UntaggedTrackInfoDialogOpener(this, item));
		} else {
			runOnUiThread(new TrackInfoFailureToast(this));
		}
	}

	/**
	 * Drops the dialog of the track shown before, so dialog 2 is built anew from the fields.
	 */
	private void removeTrackInfoDialog() {
		showingTrackInfo = false;
		// onCreateDialog runs only for a dialog id not yet created, so without this removal
		// showDialog(2) would show the first track's dialog again.
		removeDialog(2);
	}

	private void showTrackInfoError() {
		if (trackInfoErrorMessage != null) {
			Toast.makeText(this, trackInfoErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void clearTrackInfoError() {
		trackInfoErrorMessage = null;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		if (id == 2) {
			// Built once from the info fields; track_info takes artist, album, genre, comment and
			// description as its five format arguments.
			return new AlertDialog.Builder(this).setTitle(infoTitle)
					.setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription))
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	private static final class TrackInfoListener implements TrackInfoCache.Listener {
		final AudioItem item;
		final Audioplayer_1590273698_1c18543f1c activity;

		TrackInfoListener(Audioplayer_1590273698_1c18543f1c activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(CachedTrackInfo cachedTrackInfo) {
			this.activity.onTrackInfoLoaded(this.item, cachedTrackInfo);
		}

		@Override
		public final void onError(String errorMsg, int code) {
			// Only ERROR_RETRIEVER and ERROR_UNREADABLE keep the message for later display. All
			// other error codes are dropped silently.
			if (code == TrackInfoCache.ERROR_RETRIEVER || code == TrackInfoCache.ERROR_UNREADABLE) {
				// Read by onTrackInfoLoaded when the lookup hands back no info, choosing the
				// untagged dialog over the failure toast.
				this.activity.trackInfoErrorMessage = errorMsg;
			}
		}
	}

	private static final class TrackInfoDialogOpener implements TrackInfoCallback {
		final AudioItem item;
		final Audioplayer_1590273698_1c18543f1c activity;

		TrackInfoDialogOpener(Audioplayer_1590273698_1c18543f1c activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Closes the progress dialog, then drops the old info dialog so showDialog(2) below
			// builds one from the fields set here.
			this.activity.removeDialog(3);
			this.activity.removeTrackInfoDialog();
			this.activity.infoTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoGenre = trackInfo.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			// The comment line of dialog 2 is empty on this path; only tags fill artist, album and
			// genre.
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			this.activity.clearTrackInfoError();
			this.activity.showingTrackInfo = true;
			this.activity.showTrackInfoError();
			this.activity.showDialog(2);
		}
	}

	private static final class UntaggedTrackInfoDialogOpener implements Runnable {
		final AudioItem item;
		final Audioplayer_1590273698_1c18543f1c activity;

		UntaggedTrackInfoDialogOpener(Audioplayer_1590273698_1c18543f1c activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.removeTrackInfoDialog();
			// The kept message is shown before clearTrackInfoError wipes it below, so it appears
			// once, as a toast beside the dialog.
			this.activity.showTrackInfoError();
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			this.activity.clearTrackInfoError();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	private static final class TrackInfoFailureToast implements Runnable {
		final Audioplayer_1590273698_1c18543f1c activity;

		TrackInfoFailureToast(Audioplayer_1590273698_1c18543f1c activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// No info dialog is shown on this path.
			Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Shows the current playlist once the PlaylistManager has loaded or expanded it, and expands
	 * the app's playlist when none was saved yet.
	 */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only NOT_LOADED leads to an expand; LOADED and EXPANDED both lead to listing the
			// current playlist.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				showTracks();
			}
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(final TrackHolder holder, final int position) {
			// Only the title is bound per cell; description and tags appear in dialog 2 after a
			// tap.
			holder.title.setText(tracks.get(position).title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;

		TrackHolder(final View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_title);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			// The adapter position indexes straight into tracks, which showTracks fills in the
			// current playlist's order.
			requestTrackInfo(tracks.get(getAdapterPosition()));
		}
	}
}
