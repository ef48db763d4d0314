/*
 * Each load request is handled on the service's worker thread. The static read deserializes one
 * object from the app's private file and casts it to a map; AudioCacheUpdater calls read directly
 * as well. The map is stored for AudioCacheService before the result is broadcast, so a receiver
 * of LOADED can fetch it at once. The merge flag is only passed through; this service never merges
 * or deletes anything itself.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME of the app's files directory into a map, stores it with
 * {@link AudioCacheService#putCacheMap(String, AudioCacheMap)}, and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.Solsavex.Tahseen.ac.jo.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Solsavex.Tahseen.ac.jo.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The map is stored only when the whole read succeeds, so FILE_NOT_FOUND and ERROR leave
        // AudioCacheService unchanged.
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Solsavex.Tahseen.ac.jo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag reports false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
