/*
 * Loads a saved audio cache in the background and reports the outcome over a local broadcast.
 * onHandleIntent reads the file through load, which parses it with AudioCacheMap.readFrom at
 * AudioCacheService's default size. It then registers the result with AudioCacheService and sends
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by extra FILENAME into a cache and registers it under that
 * name. Every reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name is given to IntentService's worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
            String action;
            try {
                // load throws before registerCache runs, so a failed read registers nothing and
                // leaves any cache already under that name in place.
                AudioCacheService.registerCache(filename, AudioCacheLoader.load(this, filename));
                action = "com.rennotia.djopusviral.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.rennotia.djopusviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.rennotia.djopusviral.AudioCacheLoader.broadcast.ERROR";
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE", false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
