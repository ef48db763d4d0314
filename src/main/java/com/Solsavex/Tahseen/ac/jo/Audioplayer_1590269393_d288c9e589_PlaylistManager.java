/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist's header, rejects
 * it by age, then reads the body and makes it the current playlist held in a static field. An
 * expand builds a fuller playlist from four string-array resources on top of that current playlist
 * and may then save it; a save writes the current playlist to a named file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoading can query progress from any context. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running storage or expander so the worker sees the cancel
 * mid-task.
 */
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

public class Audioplayer_1590269393_d288c9e589_PlaylistManager extends IntentService {
    /**
     * Request actions sent to this service are built from this prefix; broadcast actions use the
     * separate prefix below, so receivers can filter outcomes apart from requests.
     */
    private static final String ACTION_PREFIX = "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590269393_d288c9e589.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590269393_d288c9e589.PlaylistManager.broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    /**
     * Name of the private SharedPreferences file that holds the last status under
     * PREFERENCE_STATUS, readable by the static helpers without a service instance.
     */
    private static final String PREFERENCES_FILENAME = "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590269393_d288c9e589.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; expand starts from it and save writes it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistStorage playlistFile = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so once set every later expand request handled
     * by this instance reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1590269393_d288c9e589_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1590269393_d288c9e589_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast below goes through it, so results
        // reach only receivers inside this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight save is left to finish, while a pending or running load is told to cancel;
        // a running expansion is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here, not in onHandleIntent, because queued intents run one by one
        // on the worker thread and a cancel would otherwise wait behind the very task it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Dispatch is LOAD first, then EXPAND, then SAVE; any other action, including CANCEL,
            // returns without changing status.
            if (!ACTION_LOAD.equals(action)) {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // A local copy, so the work uses one playlist even if setCurrentPlaylist
                    // replaces the static field meanwhile.
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after expansion needs the boolean extra set to true and a
                        // filename that is not empty.
                        boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this request started aborts before any
                        // resources are read.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while addTracks runs.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist inherits artist, artwork, album and genre
                                    // from the playlist being expanded; only the tracks come from
                                    // the resource arrays.
                                    this.expander.artist = playlist.artist;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.album = playlist.album;
                                    this.expander.genre = playlist.genre;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancel during addTracks or build is checked before the result is used,
                        // so a cancelled expansion never replaces the current playlist.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so a receiver
                                // that calls getCurrentPlaylist on this broadcast gets the
                                // expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(intentBroadcast);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist then moves the status from EXPANDED to SAVING and
                                // SAVED or ERROR_SAVING, sending its own broadcast.
                                savePlaylist(expandedPlaylist, saveFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Reached when no current playlist exists, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves whatever is current; with no current playlist or no filename,
                    // savePlaylist reports ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                    return;
                }
                if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
                return;
            }
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a stored playlist older than 86400000 ms (24 hours) is stale;
            // createLoadIntent passes 0, which turns the age check off.
            long tempFileMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, tempFileMaxAgeMillisecs);
            // A cancel wins even over a successful read: the playlist is dropped, currentPlaylist
            // is left as it was and an error broadcast is sent instead.
            if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with expansion, the static field is set before the broadcast so receivers
                    // see the loaded playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcast);
                    return;
                }
                return;
            }
            // Failures other than a cancel get their own action, so receivers can fall back, e.g.
            // rebuild a stale playlist, rather than treat it as an error.
            Intent notLoadedBroadcast = new Intent();
            notLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedBroadcast);
        }
    }

    /**
     * Returns null on every failure. Each failure cause sets its own status; a failed or
     * cancelled header read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long tempFileMaxAgeMillisecs) {
        // Kept in a field so a cancel can set its cancelMode during readHeader or readPlaylist.
        this.playlistFile = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The clock is read before the header, so the time spent reading does not count
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                this.playlistFile.readHeader(this, filename);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    // A cancel then turns this into CANCELLED_LOADING in the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // E.g. a timestamp 3600000 ms ago with the default limit of 86400000 gives age
                // 3600000 and the file is used; a timestamp in the future gives a negative age and
                // is stale; a limit of 0 or less skips the check.
                long tempFileAge = timeNow - this.playlistFile.timestamp;
                if (tempFileMaxAgeMillisecs > 0 && (tempFileAge < 0 || tempFileAge > tempFileMaxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The body is read only after the header passes, so a stale file is never fully
                // parsed.
                playlist = this.playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * A null playlist, a null or empty filename, or a write that throws IOException all end in
     * ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel request can reach this write, while onDestroy leaves
            // it alone because the status is SAVING.
            this.playlistFile = new Playlist.PlaylistStorage(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Every error broadcast carries the status name, which tells receivers the failed stage, e.g.
     * CANCELLED_LOADING versus ERROR_EXPANDING; the filename and playlist id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Passes a max age of 0, so a load started from this intent accepts a stored playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent mgrIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590269393_d288c9e589_PlaylistManager.class);
        mgrIntent.putExtra(EXTRA_FILENAME, filename);
        mgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return mgrIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist so a later expand or save works without a load first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Also returns true while expanding, since expansion builds the playlist as a load does.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Reads the persisted value, so it reports the last status even after the service has stopped;
     * UNKNOWN only when no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String statusName = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The field is set first because broadcasts read this.status, and the persisted copy serves
     * the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Exposes the request prefix so callers can build or match this service's action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
