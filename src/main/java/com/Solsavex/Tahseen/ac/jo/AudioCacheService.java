/*
 * Runs as an Android service that keeps one live audio cache map in memory, answers the AudioCache
 * calls from it, and drives separate downloader, loader, saver and updater services by intent.
 * Those services report back by local broadcast, and four inner receivers match each report
 * against the file names and download keys this service is tracking before changing state and
 * re-broadcasting it as an AudioCache event. Maps are shared through a static store keyed by cache
 * file name, so a map is put there before a save starts and is read back from there when a load or
 * merge finishes. Each started download raises activeDownloads and each pending one that ends
 * lowers it; at zero, unsaved changes go to the saver and the foreground notification is removed.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Solsavex.Tahseen.ac.jo.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the in-memory audio cache, background downloads
 * and persistence of cache data.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service builds, in
     * switchCache and onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Keyed by cache file name and shared by every instance in the process, so it outlives
     * onDestroy; putCacheMap creates it lazily, which is why getCacheMap and onDestroy check it
     * for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Package-level access to the size that AudioCacheMap instances here are built with.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Optional outside listener; cacheStatusListener calls it after sending the local
     * STATUS_CHANGE broadcast, and only when it is non-null.
     */
    private AudioCache.StatusListener statusListener;

    /**
     * Handles results from AudioCacheSaver. Only a result whose FILENAME equals savingFileName is
     * acted on, so reports from an earlier or unrelated save are ignored. Each handled outcome,
     * whether saved, cancelled or failed, clears savingFileName and then starts any load waiting
     * in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Stamping the save time makes needsSave false until a later change stamps
                    // lastChangeTime past this value.
                    lastSavedTime = System.currentTimeMillis();

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(cacheIntent);

                    // Cleared before the queued load starts, so startSaver's equality check no
                    // longer refuses a later save of the same file.
                    savingFileName = "";

                    // startLoader already clears nextFileName when it starts that name; resetting
                    // it here also drops the name when startLoader skipped it because that file
                    // was already loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime alone, so needsSave stays true and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with cancellation, lastSavedTime is not touched, so the changes still
                    // count as unsaved.
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for two kinds of request: plain loads started by
     * startLoader, and merge requests from mergeCache, which set MERGE_AND_DELETE to true. Plain
     * results are matched against currentFileName or loadingFileName, while merge results are
     * handled without regard to what is loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;
                    if (mergeAndDelete) {
                        // A file equal to the current one is not merged into itself; merged stays
                        // false and nothing is broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Get the cache map to merge into the current one
                            AudioCacheMap targetCache = AudioCacheService.getCacheMap(fileName);
                            // The loaded map is looked up in the static store under the merged
                            // file's name; if none is there, the request ends with no change and
                            // no broadcast.
                            if (targetCache != null) {
                                if (targetCache != null) {
                                    // The loaded map is about to become the live map, so it gets
                                    // this service's listeners first.
                                    targetCache.deleteListener = deleteListener;
                                    targetCache.statusListener = cacheStatusListener;
                                    // The live in-memory entries go into the loaded map, which is
                                    // then stored under the current file name, not its own.
                                    // Example: with current file main and a merge of old, the map
                                    // loaded from old receives main's entries and is used and
                                    // stored as main.
                                    if (targetCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        targetCache.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = targetCache;
                                    putCacheMap(currentFileName, AudioCacheService.this.cache);
                                }
                                // The merged file's saved copy is deleted in the background, and
                                // NoOpDeleteCallback discards the result.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new NoOpDeleteCallback(AudioCacheService.this, cacheFilePath));
                                    deleteTask.execute(cacheFilePath);
                                }
                                // Flagging the name makes later mergeCache calls for it return
                                // without starting a loader.
                                markNotFound(AudioCacheService.this, fileName);
                                merged = true;
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The map now lives under currentFileName, so its old key
                                        // is removed from the static store.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so needsSave turns true and the next
                            // saveIfChanged writes the combined map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load that finishes after another file became current is ignored.
                        // switchCache with merge set folds changes made in memory during the load
                        // into the loaded map. With no file current yet, the loaded file becomes
                        // current.
                        if (fileName.equals(currentFileName) || currentFileName.length() == 0) {
                            switchCache(fileName, true);
                            // The loaded file may also be the one queued to load next; clearing it
                            // stops a second load of the same file when a save ends.
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            // The load stamps lastChangeTime, so needsSave reports true until the
                            // next save completes.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing loadingFileName lets startLoader request the same file
                            // again later.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                // Only the load this service last started is reported; a cancel for any other file
                // is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is flagged with markNotFound so mergeCache skips it
                // from then on, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are dropped without a broadcast and without
                // flagging the file, so a later mergeCache call for it starts another load.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache file other than the current one. A key that is pending here also
     * ends its part of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.KEY");
                if (uniqueKey != null && uniqueKey.length() > 0) {
                    String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY", false);

                    // The autoplay PendingIntent is sent before any bookkeeping; if it has been
                    // cancelled, the exception is swallowed and handling goes on.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pending intent was cancelled
                            }
                        }
                    }

                    // Removing the key and nulling an empty set keep the rule that
                    // pendingDownloads is null whenever no request is in flight.
                    if (isPendingDownload(uniqueKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uniqueKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uniqueKey, fileName);

                        // Each pending download that ends lowers the count, clamped at zero.
                        // Example: two downloads started give 2; the first result leaves 1 and
                        // does nothing more, the second reaches 0, saves any changes and leaves
                        // the foreground, with true removing the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced, but activeDownloads is
                        // left as it is.
                        broadcastDownloaded(uniqueKey, fileName);
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.KEY");
                // Cancel and error results for keys that are not pending are ignored entirely,
                // with no broadcast.
                if (uniqueKey != null && uniqueKey.length() > 0 && isPendingDownload(uniqueKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uniqueKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.KEY");
                if (uniqueKey != null && uniqueKey.length() > 0 && isPendingDownload(uniqueKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uniqueKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles events from FileDownloader. Each event carries the cache file name that was current
     * when the download was requested; isCurrent compares it with the current file now. An event
     * is also accepted when the live map tracks its key. Example: a download requested under file
     * a while the user has since switched to b is handled only if b's map tracks that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFile = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (intentFile != null && intentFile.equals(currentFileName));

            if ("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
                if (uniqueKey != null && uniqueKey.length() > 0
                        && (isCurrent || cache.isTracked(uniqueKey))) {
                    String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH");

                    // The key is added to pendingDownloads, so later results for it pass the
                    // pending checks in this receiver.
                    cache.setStatus(uniqueKey, Status.DOWNLOADING);

                    addPending(uniqueKey);

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.DOWNLOADING");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", uniqueKey);
                    cacheIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(cacheIntent);
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
                if (uniqueKey != null && uniqueKey.length() > 0) {

                    if (isCurrent || cache.isTracked(uniqueKey)) {
                        String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH");

                        cache.setDownloaded(uniqueKey, true);
                        cache.setStatus(uniqueKey, Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pending intent was cancelled
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads just below; read
                        // afterwards it would be false for every non-current download and the
                        // count would not drop.
                        boolean pendingDownload = isCurrent || isPendingDownload(uniqueKey);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uniqueKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uniqueKey, fileName);

                        if (pendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded through the updater service.
                    if (!isCurrent) {
                        String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH");
                        // A non-current download whose key the live map tracks is both recorded
                        // above and forwarded here; the forward needs the cache file name, key and
                        // path all non-empty.
                        if (intentFile != null && !intentFile.isEmpty()
                                && uniqueKey != null && !uniqueKey.isEmpty()
                                && fileName != null && !fileName.isEmpty()) {
                            Intent sendIntent = new Intent("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied over, and the updater's KEY and PATH extras are filled
                                // from FROM_URI and TO_PATH.
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.AUDIO_CACHE_FILENAME", intentFile);
                            sendIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.KEY", uniqueKey);
                            sendIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.PATH", fileName);
                            // Started as a foreground service through ContextCompat, so from API
                            // 26 on the updater has to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
                if (uniqueKey != null && uniqueKey.length() > 0
                        && (isCurrent || cache.isTracked(uniqueKey))) {

                    // Missing byte counts read as 0.
                    long progressBytes = intent.getLongExtra("com.Solsavex.Tahseen.ac.jo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Solsavex.Tahseen.ac.jo.extra.TOTAL_BYTES", 0);

                    String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH");

                    // Only the last path segment is shown, split at the last slash or, when there
                    // is none, at the last backslash. Example: /data/cache/a1.tmp shows a1.tmp; a
                    // path with neither separator is shown whole, and a null path shows empty
                    // text.
                    String displayFile = "";
                    Notification notification;
                    if (fileName != null) {
                        int slash = fileName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = fileName.lastIndexOf('\\');
                        }
                        displayFile = (slash < 0) ? fileName : fileName.substring(slash + 1);
                    }
                    // The longs are cast to int for setProgress(max, progress, indeterminate).
                    // Example: 500 of 2000 bytes draws a bar a quarter full. The shared builder
                    // keeps these values for the next notification built from it.
                    notification = getNotificationBuilder()
                                .setContentText(displayFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                    // Posted under the id passed to startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
                if (uniqueKey != null && uniqueKey.length() > 0
                        && (isCurrent || cache.isTracked(uniqueKey))) {

                    // Cancelled and failed downloads go through the same pending check and count
                    // decrease as finished ones, so each of these end states can release the
                    // foreground notification when the count reaches zero.
                    cache.setStatus(uniqueKey, Status.CANCELLED);

                    boolean pendingDownload = isCurrent || isPendingDownload(uniqueKey);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uniqueKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uniqueKey = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
                if (uniqueKey != null && uniqueKey.length() > 0
                        && (isCurrent || cache.isTracked(uniqueKey))) {
                    cache.setStatus(uniqueKey, Status.ERROR);

                    // Pass the downloader's error message on
                    String errorMessage = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the URL as FILE; without one,
                    // broadcastError sends an ERROR with an empty FILE and no message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.ERROR");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILE", uniqueKey);
                        cacheIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(cacheIntent);
                    } else {
                        broadcastError();
                    }

                    boolean pendingDownload = isCurrent || isPendingDownload(uniqueKey);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uniqueKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a cache map in the static store, or removes it when the map is null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so nothing is ever stored under an empty key; a null
        // map removes the entry.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /*
     * Broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /*
     * Downloader receiver
     */
    private FileDownloaderReceiver downloaderReceiver;

    /*
     * Saver receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /*
     * Loader receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /*
     * Updater receiver
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Variables that track which process is active. Initial values will be an
     * empty string.
     */

    private String currentFileName = "";

    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save of the
     * same name and the saver receiver acts only on results for it. It is null until onCreate sets
     * it to empty.
     */
    private String savingFileName;

    /**
     * Same role for the loader: set by startLoader, cleared when that load is loaded, cancelled or
     * fails.
     */
    private String loadingFileName;

    /**
     * A file waiting to load once the running save ends; the saver receiver starts it, and
     * startLoader clears it when it starts that same name.
     */
    private String nextFileName = "";

    /**
     * The live map behind every AudioCache call here; switchCache and merge results replace it,
     * and it is null after onDestroy, which is why the accessors check it.
     */
    private AudioCacheMap cache;

    /*
     * Returns the cache map stored under the given key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        // A null result covers an empty key, a store not yet created and an absent name alike.
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Marks a key as not found so we don't keep trying to load it.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        // Flags live in the private SharedPreferences file AudioCacheService under notfound_ plus
        // the key, for example notfound_old for old, which is the key mergeCache reads; apply
        // writes them asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is placed in the static store under
     * that name first. savingFileName is set before the start so results can be matched and a
     * repeat save of the same file is refused while one runs. A null or empty name or a null map
     * does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Requests an AudioCacheLoader run unless that same file is already loading; results arrive at
     * AudioCacheLoaderReceiver. A null or empty name does nothing, which covers the null
     * onStartCommand passes when no file is known.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Makes fileName's map current. With no stored map, a new one is created, stored and handed
     * to a background load, whose LOADED result calls back here with merge set. With merge set,
     * the outgoing map's entries are merged into the new or stored map.
     */
    private void switchCache(String fileName, boolean merge) {
        // Because the new map is stored under fileName before the loader starts, the loader's
        // later callback with merge set finds a stored map; the merge there runs only if that
        // stored map is no longer the one that is live.
        AudioCacheMap stored = getCacheMap(fileName);
        if (stored == null) {
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && outgoing != null) {
                cache.merge(outgoing);
            }
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            stored.deleteListener = deleteListener;
            stored.statusListener = cacheStatusListener;
            // The stored != cache test keeps a map from being merged into itself.
            if (merge && cache != null && stored != cache) {
                stored.merge(cache);
            }
            cache = stored;
        }
        // The name changes only after the live map is in place, so receivers comparing against
        // currentFileName see a matching map.
        currentFileName = fileName;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * startSaver ignores an empty current name or a null map, so with no file chosen nothing is
     * saved.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /*
     * Reports the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String uniqueKey, String fileName, boolean success) {
            // Attached to every map this service creates or adopts; a failed delete becomes an
            // ERROR broadcast whose text is the unable_to_delete_file string with the file name
            // filled in.
            if (success) {
                broadcastDeleted(uniqueKey, fileName);
            } else {
                broadcastError(uniqueKey, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /*
     * This is called whenever status of an item in current cache is changed.
     */
    private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {

        @Override
        public void onStatusChanged(String url, Status status) {
            // Each status change stamps lastChangeTime, which makes needsSave true until the next
            // SAVED result; the status is sent by enum name, for example DOWNLOADED.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.STATUS", status.name());
            intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Both times hold System.currentTimeMillis values and are compared only by needsSave; both
     * start at 0, so a new service has nothing to save until something changes.
     */
    private long lastChangeTime;

    private long lastSavedTime;

    /**
     * Counts downloads started by download() that have not yet reported an end; every decrease is
     * clamped, so it does not go below 0.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    /**
     * Built once on first use and reused, so every download notification shares one builder and
     * its settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    /** Non-null only when a download-service request is in-flight. */
    private Set<String> pendingDownloads;

    /**
     * Adds a key to the pending downloads set.
     */
    private void addPending(String key) {
        // Created only on the first add, keeping the set null while nothing is in flight.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true if this key has an in-flight download-service request.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final void setProgress(String fileName, int totalSize) {
        // These setters pass straight through to the live map and do nothing after onDestroy, when
        // cache is null.
        if (cache != null) {
            cache.setProgress(fileName, totalSize);
        }
    }

    @Override
    public final void setProgress(String fileName, int progress, Status status) {
        if (cache != null) {
            cache.setProgress(fileName, progress, status);
        }
    }

    public final void setStatus(String fileName, Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    /**
     * From API 26 on, the audio_cache channel id must match the channel created in onCreate for
     * the notification to show; setOnlyAlertOnce keeps repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // The count rises before startForeground; repeated calls use the same id and so replace
        // the one notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Queues a download of the given URL. If the file is already cached and
     * overwrite is false, the item is set to READY and no download starts.
     * Returns false when nothing could be queued.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL already in flight returns true without a second download or a second count.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again,
            // even without overwrite.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a connection false is returned before any count, status or notification
            // change.
            if (!ConnectivityChecker.isAvailable()) {
                return false;
            }
            // Counted only once a downloader starts, because only its results lower the count.
            Notification downloadNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(downloadNotification);
            cache.setStatus(fromUri, Status.QUEUED);

            // mkdirs creates any missing parent folders; its result is not checked, and an
            // existing folder is fine.
            File savePathFile = new File(cache.getDirectory());
            savePathFile.mkdirs();

            // The download target is the map's temp path, stored as the item's file path before
            // the intent reads it back for TO_PATH.
            final String toPath = cache.getTempPath(fromUri);
            cache.setFilePath(fromUri, toPath);
            Intent fileIntent = new Intent(this, FileDownloader.class);
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", fromUri);
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH", cache.getFilePath(fromUri));
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.ACCEPT_HEADER", "audio/*");
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY", autoPlay);
            // The current file name travels with the request, so FileDownloaderReceiver can
            // compare each result with currentFileName.
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.AUDIO_CACHE_FILENAME", currentFileName);
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            fileIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.OVERWRITE", false); // Always false.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            fileIntent.putStringArrayListExtra("com.Solsavex.Tahseen.ac.jo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(fileIntent);
            // Adding the key lets this request's results pass the pending checks and lower
            // activeDownloads.
            addPending(fromUri);

            return true;
        }
        return false;
    }

    /**
     * Calls {@link #download(String, boolean, boolean, PendingIntent)} without
     * overwrite or autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels a queued or running download request if it exists.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the change to CANCELLED and the
        // count decrease happen when FileDownloader reports back to FileDownloaderReceiver.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        Status status = cache.getStatus(fromUri);
        if (status == Status.QUEUED
                || status == Status.DOWNLOADING) {

            Intent cancelIntent = new Intent("com.Solsavex.Tahseen.ac.jo.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Instructs the service to delete given file from the cache directory and
     * remove it from memory.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        // Returns false with no live map, an empty key, no connection, or a URL that is not
        // cached; otherwise true, even while the delete is still running.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!ConnectivityChecker.isAvailable()) {
                return false;
            }
            if (!cache.isCached(fromUri)) {
                return false;
            }
            final String toPath = cache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // On success the item returns to READY with downloaded false and DELETED is
                    // broadcast; on failure an ERROR naming the path is sent.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleteTask.execute(toPath);
                } else {
                    // A file already gone from disk is cleared in the map at once, with no DELETED
                    // broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /*
     * Called to get status of a url from cache.
     */
    @Override
    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        // After onDestroy callers get the item from CacheItem.empty rather than null.
        return CacheItem.empty();
    }

    /*
     * Called to check whether the given url already exists in cache.
     */
    @Override
    public final boolean isTracked(String url) {
        if (cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    /*
     * Called to check whether the given url is already in cache and is
     * downloaded to device.
     */
    @Override
    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    /**
     * Returns the directory of the current cache, or an empty string.
     */
    public final String getDirectory() {
        // Like the other path getters, falls back to an empty string when no map is live.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns the local file path stored for the given url, or an empty string.
     */
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Loads the given cache file to merge it into the current cache and then
     * delete it, unless it was marked as not found before.
     */
    public final void mergeCache(String fileName) {
        // A name flagged by markNotFound, or equal to the current file, starts nothing. The loader
        // gets MERGE_AND_DELETE, and its result is handled without loadingFileName, so a merge can
        // run beside a normal load.
        if (fileName.length() > 0) {
            int length = fileName.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
                intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the given file the current cache, saving the previous one first.
     */
    public final void setCurrentFile(String fileName) {
        // Example: with current file a and a live map, setCurrentFile(b) stores a's map under a,
        // saves it, then switches to b without merging; with no current file yet, the live entries
        // are carried into b instead. An empty name does nothing.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when no map is live, so the first file is switched to without any save.
            switchCache(fileName, false);
        }
    }

    /*
     * Called when 'download' finds the item already in the cache folder, so
     * there is no need to download the file again.
     */

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", fromUri);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * All these broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay
     * within this app's process and reach receivers whose filters include that category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", fromUri);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean value) {
        if (cache != null) {
            cache.setDownloaded(fromUri, value);
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI", fromUri);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is an empty string and no ERROR_MESSAGE extra is added.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solsavex.Tahseen.ac.jo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; LOW importance shows progress without sound,
        // and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A new map of the default size is made when none is live or the shared EMPTY instance is
        // set, so the live map is one of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        this.cache.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance; onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName starts null; setting it to empty here gives the receivers and
                // startSaver a non-null value to compare with.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null below, because startSaver needs the live map to save
        // it.
        saveIfChanged();

        // Detached so that the maps still held in cacheMaps no longer call into this destroyed
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                } else {
                    fileName = null;
                }
            }
            // ONLY_IF_CHANGED skips the save unless needsSave is true; without it a save is
            // requested even when nothing changed. With no FILENAME and no current file the name
            // is null and startSaver does nothing.
            boolean skipAlreadySaved = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.ONLY_IF_CHANGED", false);
            if (!skipAlreadySaved || needsSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                } else {
                    fileName = null;
                }
            }
            // Same fallback as SAVE_CACHE: a missing FILENAME loads the current file, and with
            // none the null name is ignored by startLoader.
            startLoader(fileName);
        } else if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.SET_ITEM")) {
            // No work for this action.
        } else if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Solsavex.Tahseen.ac.jo.extra.AUTOPLAY_INTENT");
            // The returned flags of download and deleteCache are dropped here; outcomes reach
            // clients only as broadcasts.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.Solsavex.Tahseen.ac.jo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Solsavex.Tahseen.ac.jo.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
     * True when the cache changed since it was last saved.
     */
    private boolean needsSave() {
        // Example: a status change at 5000 after a save at 4000 gives true; a later SAVED at 6000
        // makes it false again.
        return lastChangeTime > lastSavedTime;
    }
}
