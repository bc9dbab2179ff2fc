/*
 * load registers a receiver for the cache's broadcasts and posts the cache lookup or download
 * request to the main thread. It then waits on a latch until the receiver or the posted task
 * settles the outcome, or until two minutes pass. Results come back through one-element arrays
 * that the main thread fills before counting down the latch, which makes them visible to the
 * waiting thread.
 */
package com.rennotia.djopusviral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a playlist track available as a local file through the audio cache: the cached file when
 * there is one, else a download. load waits for the cache's broadcasts, so it runs off the main
 * thread; the cache itself is asked on the main thread, where the service lives.
 */
public class TrackLoader {

    public interface LoadListener {
        void onLoadError(String message, int code);

        void onLoaded(LoadedTrack track);
    }

    /**
     * The download failed; the message is the cache's.
     */
    static final int ERROR_DOWNLOAD = -1;
    static final int ERROR_CANCELLED = -2;
    /**
     * The cache refused the download, as it does with no network; the message says so.
     */
    static final int ERROR_REFUSED = -3;
    static final int ERROR_TIMEOUT = -4;

    /**
     * Two minutes; when the wait runs out, the listener gets ERROR_TIMEOUT with a null message.
     */
    private static final long TIMEOUT_MILLIS = 120000L;

    private final Context context;
    private final CacheServiceApi cache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(Context context, CacheServiceApi cache) {
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    /**
     * Blocks until the track is loaded or has failed, then tells the listener on this thread.
     */
    void load(final AudioItem item, LoadListener listener) {
        final CountDownLatch done = new CountDownLatch(1);
        // path, error message and error code, as the main thread leaves them
        final String[] path = new String[1];
        final String[] message = new String[1];
        // Starts as ERROR_TIMEOUT, so a wait that ends without an answer reports a timeout with no
        // extra code.
        final int[] code = {ERROR_TIMEOUT};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A broadcast that carries this item's URI as FROM_URI counts as success, and its
                // TO_PATH becomes the local file. Cache broadcasts that name the item in FILE are
                // checked for an error or a CANCELLED status. Anything else, such as a QUEUED
                // status, is ignored.
                if (item.path.equals(intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI"))) {
                    path[0] = intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH");
                } else if (! item.path.equals(intent.getStringExtra("com.rennotia.djopusviral.extra.FILE"))) {
                    return;
                } else if ("com.rennotia.djopusviral.AudioCache.broadcast.ERROR".equals(action)) {
                    message[0] = intent.getStringExtra("com.rennotia.djopusviral.extra.ERROR_MESSAGE");
                    code[0] = ERROR_DOWNLOAD;
                } else if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.rennotia.djopusviral.extra.STATUS"))) {
                    code[0] = ERROR_CANCELLED;
                } else {
                    return;
                }
                done.countDown();
            }
        };
        IntentFilter filter = new IntentFilter("com.rennotia.djopusviral.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.rennotia.djopusviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.rennotia.djopusviral.AudioCache.broadcast.ERROR");
        filter.addAction("com.rennotia.djopusviral.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        // Registered before the request is posted, so no broadcast caused by the request can
        // arrive before the receiver is listening.
        localBroadcastManager.registerReceiver(receiver, filter);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                String cachedPath = TrackLoader.this.cache.getItemPath(item.path);
                // A cache entry alone is not enough: the file must also exist, otherwise the track
                // is downloaded again.
                if (TrackLoader.this.cache.isCached(item.path) && new File(cachedPath).exists()) {
                    path[0] = cachedPath;
                    done.countDown();
                } else if (! TrackLoader.this.cache.downloadFile(item.path)) {
                    message[0] = TrackLoader.this.context.getString(R.string.download_refused, item.title);
                    code[0] = ERROR_REFUSED;
                    done.countDown();
                }
            }
        });
        try {
            // The posted task and the receiver both run on the main thread. If load were called
            // there, this wait would block them both and always end in a timeout.
            done.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // After an interrupt the flag is restored and the code reports whatever the arrays
            // hold, which is ERROR_TIMEOUT if nothing arrived.
            Thread.currentThread().interrupt();
        }
        // The receiver is removed on every path, timeout included, so it never outlives this call.
        localBroadcastManager.unregisterReceiver(receiver);
        if (path[0] != null) {
            listener.onLoaded(new LoadedTrack(path[0]));
        } else {
            listener.onLoadError(message[0], code[0]);
        }
    }
}
