package com.Solsavex.Tahseen.ac.jo;

/**
 * What bound clients can ask of the audio cache, see {@link AudioCacheService}.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteCache(String url);

    CacheItem getCacheItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    void setDownloaded(String url, boolean value);

    void setProgress(String url, int totalSize);

    void setProgress(String url, int progress, CacheItem.Status status);
}
