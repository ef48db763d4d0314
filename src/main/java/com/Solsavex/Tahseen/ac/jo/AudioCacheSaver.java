/*
 * Each save request runs on the worker thread. It looks up the map that AudioCacheService holds in
 * memory under the given file name and serializes it whole with write, replacing the file's
 * previous contents. The static write and startForeground are also used by AudioCacheUpdater,
 * which saves a map without going through this service. A receiver tells saves apart by the
 * FILENAME extra, since several requests can be queued.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map stored under FILENAME (see {@link AudioCacheService#getCacheMap(String)}) to
 * that file in the app's files directory, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.Solsavex.Tahseen.ac.jo.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs in onCreate, before any request is handled, so the foreground
        // notification is up as soon as the service exists.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // The result starts as ERROR, so a file name with no map in memory reports ERROR without
        // writing or truncating the file.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.Solsavex.Tahseen.ac.jo.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE without MODE_APPEND truncates the file, so each save holds exactly one
        // object, which is what AudioCacheLoader.read expects. AudioCacheMap's writeObject is
        // synchronized, so the items cannot change while they are written, and its transient
        // listeners are not saved.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(cacheMap);
        }
    }

    /**
     * Services started with startForegroundService call this at once. The channel is the one that
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // The id comes from R.id and the channel id is "audio_cache".
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }
}
