package com.Solsavex.Tahseen.ac.jo;

import android.net.Uri;
import android.os.Environment;

import com.Solsavex.Tahseen.ac.jo.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, by URL. Past its capacity the least recently used item is
 * dropped and its downloaded file deleted. The saver and loader services write and read it whole.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A map that keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String uniqueKey, String fileName, boolean success);
    }

    /**
     * Told when the file of a dropped item has been deleted, or could not be.
     */
    transient DeleteListener deleteListener;

    /**
     * Told of each status change.
     */
    transient AudioCache.StatusListener statusListener;

    private final int capacity;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's items over this map's.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
        trim();
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the URL is tracked and its file downloaded.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * Sets the status, tracking an unknown URL, and tells the status listener when it changed.
     */
    public void setStatus(String url, Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            changed = item.status != status;
            item.status = status;
        }
        trim();
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        synchronized (this) {
            track(url).downloaded = downloaded;
        }
        trim();
    }

    public void setProgress(String url, int totalSize) {
        synchronized (this) {
            track(url).totalSize = totalSize;
        }
        trim();
    }

    public void setProgress(String url, int progress, Status status) {
        synchronized (this) {
            track(url).progress = progress;
        }
        setStatus(url, status);
    }

    public void setFilePath(String url, String filePath) {
        synchronized (this) {
            track(url).filePath = filePath;
        }
        trim();
    }

    public Status getStatus(String url) {
        return getItem(url).status;
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public String getFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    /**
     * The app's audio folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Solsavex.Tahseen.ac.jo/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The file in {@link #getDirectory()} that a download of the URL is written to, named from the
     * URL.
     */
    public String getTempPath(String url) {
        return new File(getDirectory(), Uri.encode(url)).getAbsolutePath();
    }

    /**
     * The URL's item, or an empty one for a URL that is not tracked.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Drops the least recently used items past the capacity and deletes their downloaded files.
     */
    private void trim() {
        Map<String, CacheItem> dropped = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                dropped.put(eldest.getKey(), eldest.getValue());
                iterator.remove();
            }
        }
        for (Map.Entry<String, CacheItem> entry : dropped.entrySet()) {
            final String url = entry.getKey();
            final String path = entry.getValue().filePath;
            if (entry.getValue().downloaded && path.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(url, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
