package com.Solsavex.Tahseen.ac.jo;

import java.io.Serializable;

/**
 * One URL of an {@link AudioCacheMap}: where its file lies, whether it is downloaded, and how far a
 * download of it has come.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        /** Idle: not queued, not downloading. */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;
    public int totalSize;

    /**
     * An item that no cache tracks: no file, idle, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
