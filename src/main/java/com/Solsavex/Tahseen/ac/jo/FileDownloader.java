/*
 * Download requests are queued and run one after another on the service's worker thread. Cancels
 * are recorded in onStartCommand on the main thread, so a cancel takes effect without waiting
 * behind downloads queued before it. The running download checks cancelTimes before connecting and
 * after every read. Each outcome is sent as a local broadcast that echoes the request's URI,
 * target path and cache file name. Receivers see, in order, DOWNLOADING, zero or more PROGRESS,
 * and then one of DOWNLOADED, CANCELLED or ERROR. A request that was cancelled before it started
 * gets only CANCELLED.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, and reports
 * through local broadcasts. A CANCEL for a URI is acted on as it arrives, so it reaches a download
 * that is queued or already running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.Solsavex.Tahseen.ac.jo.extra.";
    private static final String BROADCAST_PREFIX = "com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.Solsavex.Tahseen.ac.jo.FileDownloader.action.CANCEL";

    /**
     * Progress is broadcast at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The TIMESTAMP of the last cancel of each URI. A download asked for no later than that is
     * cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every earlier
                // request for that URI. Recording a later cancel overwrites an earlier one.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued so that IntentService's start and stop bookkeeping
        // stays balanced. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has been acted on in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        // This is checked before connecting, so a download cancelled while it was queued opens no
        // connection and sends no DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses are accepted. A 404, for example, becomes the error message "HTTP
            // 404 Not Found" in the ERROR broadcast.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". Entries in the list must therefore be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException(getString(R.string.unacceptable_content_type, mimeType));
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgress = 0;
                // Because the cancel check comes after each read and before the write, at most one
                // more buffer is read once a cancel lands.
                for (int count; (count = in.read(buffer)) != -1;) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. For chunks at
                    // t, t+200 and t+600 ms, reports go out at t and t+600.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The streams are already closed by the try-with-resources, so the partial file
                // can be deleted.
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            Intent downloaded = result(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            // A partly written file is removed. This also catches a bad URL, an HTTP status
            // outside 2xx and a refused content type.
            file.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // The finally block disconnects on every path, including the early return after a
            // cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel counts when it is as late as or later than the request. For example, a cancel
        // at 1500 stops a request stamped 1000 but not a new one stamped 2000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /**
     * A broadcast that names the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private static Intent result(Intent request, String name) {
        // Echoing these extras lets receivers match the broadcast to its request.
        // AUDIO_CACHE_FILENAME tells them which cache file the download belongs to.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
