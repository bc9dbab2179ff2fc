/*
 * Takes requests that carry no action from the IntentService queue, one at a time on its worker
 * thread, and streams the HTTP body into the target file. It broadcasts DOWNLOADING, then PROGRESS
 * for each buffer, then one of DOWNLOADED, CANCELLED or ERROR. onStartCommand records CANCEL
 * intents in cancelTimes on the main thread, and the worker polls that map between reads.
 * Broadcasts go through LocalBroadcastManager with the DEFAULT category, so a receiver's filter
 * must add that category to match.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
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
 * Downloads extra FROM_URI over HTTP to TO_PATH, one request at a time. Every broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.rennotia.djopusviral.FileDownloader.";

    /**
     * The time of the latest cancel per URI. A cancel applies to every request for that URI that
     * was made no later than it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is recorded here, on the main thread, so that the download running on the worker
     * thread sees it. The cancel intent itself is a no-op in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel is stamped with the current time, so it covers
                // every request for the URI stamped up to this moment.
                this.cancelTimes.put(fromUri, intent.getLongExtra("com.rennotia.djopusviral.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only download requests lack an action; anything that has one, CANCEL included, is
        // dropped here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH"));
        // Sent before connecting, so it also comes before downloads that fail or are cancelled.
        this.broadcast("broadcast.DOWNLOADING", intent);
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.rennotia.djopusviral.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode performs the request, so a connection failure surfaces here as an
            // IOException and becomes a download_failed message.
            int responseCode = connection.getResponseCode();
            String contentType = (connection.getContentType() != null ? connection.getContentType() : "");
            // "text/html; charset=utf-8" is compared as "text/html".
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.rennotia.djopusviral.extra.UNACCEPTABLE_MIME_TYPES");
            // A non-200 answer is reported before the MIME check, so a 404 page sent as HTML reads
            // as an HTTP error, not as an unacceptable type.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = this.getString(R.string.http_error, fromUri, responseCode, connection.getResponseMessage());
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                errorMessage = this.getString(R.string.unacceptable_mime_type, fromUri, mimeType);
            } else {
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // The output file is created only here, so HTTP and MIME errors never write one.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before every read, so a cancelled download stops within
                    // one 8192-byte buffer. A read that returns 0 or -1 ends the copy.
                    for (int count; ! this.isCancelled(intent) && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        Intent progressIntent = new Intent();
                        progressIntent.putExtra("com.rennotia.djopusviral.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.rennotia.djopusviral.extra.TOTAL_BYTES", totalBytes);
                        // One PROGRESS per buffer: a 20000-byte body read in full buffers reports
                        // 8192, 16384 and 20000. TOTAL_BYTES is -1 when the server sends no
                        // length.
                        this.broadcast("broadcast.PROGRESS", progressIntent.putExtras(intent));
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = this.getString(R.string.download_failed, fromUri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Cancel is checked again after the loop, so a cancel that lands after the last read still
        // ends the download as cancelled.
        if (errorMessage == null && ! this.isCancelled(intent)) {
            this.broadcast("broadcast.DOWNLOADED", intent);
            return;
        }
        // Every outcome other than success deletes the file, whether partial or never written;
        // when an error and a cancel both happen, the error is reported.
        file.delete();
        if (errorMessage == null) {
            // The entry is removed only here, after a download has ended cancelled; the timestamp
            // rule in isCancelled keeps any entry that remains from affecting requests made later.
            this.cancelTimes.remove(fromUri);
            this.broadcast("broadcast.CANCELLED", intent);
        } else {
            Intent errorIntent = new Intent();
            errorIntent.putExtra("com.rennotia.djopusviral.extra.ERROR_MESSAGE", errorMessage);
            this.broadcast("broadcast.ERROR", errorIntent.putExtras(intent));
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = this.cancelTimes.get(intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI"));
        // A request counts as cancelled when the URI's latest cancel is at or after the request's
        // TIMESTAMP. With a request at 1000 and a cancel at 1500 this gives true, and a request
        // stamped 2000 is untouched. A request without a TIMESTAMP counts as 0, so any recorded
        // cancel applies to it.
        return (cancelTime != null && cancelTime >= intent.getLongExtra("com.rennotia.djopusviral.extra.TIMESTAMP", 0));
    }

    private void broadcast(String action, Intent intent) {
        Intent broadcastIntent = new Intent(PREFIX + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
