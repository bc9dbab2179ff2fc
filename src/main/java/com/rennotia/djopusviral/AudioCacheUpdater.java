/*
 * Marks one downloaded track as cached in a named audio cache and saves that cache, in a
 * foreground IntentService that shares AudioCacheSaver's notice. The cache is taken from
 * AudioCacheService when registered, else loaded from its file and registered first. The reply
 * goes out as a local SAVED or ERROR broadcast carrying the request's extras.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that landed after AudioCacheService switched away from the cache it was
 * started for: marks KEY cached at PATH in the cache saved under AUDIO_CACHE_FILENAME, and saves
 * that cache.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and get no reply.
        if (intent != null && "com.rennotia.djopusviral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.rennotia.djopusviral.extra.KEY");
            String path = intent.getStringExtra("com.rennotia.djopusviral.extra.PATH");
            // The reply carries every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
            Intent broadcastIntent = new Intent("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent);
            try {
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    // A missing file throws FileNotFoundException, an IOException, so it ends in
                    // ERROR.
                    cache = AudioCacheLoader.load(this, filename);
                    AudioCacheService.registerCache(filename, cache);
                }
                // Only the file name is kept and getPath rebuilds the path under the cache
                // directory, so PATH must point into that directory for getPath to find the file.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, cache);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent.setAction("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
