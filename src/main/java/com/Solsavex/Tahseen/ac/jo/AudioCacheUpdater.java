package com.Solsavex.Tahseen.ac.jo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Solsavex.Tahseen.ac.jo.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: SET_DOWNLOADED marks KEY as
 * downloaded to PATH in the cache AUDIO_CACHE_FILENAME and saves that file. It broadcasts SAVED
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.Solsavex.Tahseen.ac.jo.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast;
        try {
            // A map kept in memory is updated too, so a later save of it keeps the download.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
            broadcast = new Intent("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.Solsavex.Tahseen.ac.jo.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
