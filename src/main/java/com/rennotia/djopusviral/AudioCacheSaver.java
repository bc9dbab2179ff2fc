/*
 * Saves a registered audio cache in the background and reports SAVED or ERROR over a local
 * broadcast. onCreate puts the service in the foreground with buildNotification's notice.
 * onHandleIntent looks the cache up by name with AudioCacheService.findCache and passes it to
 * save, which writes the map's JSON through writeTo into a private app file. A name with no
 * registered cache, or a failed write, gives ERROR.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under extra FILENAME to the app's private file of that name.
 * AudioCacheService starts it in the foreground, so it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        // Names the IntentService worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so the notice is up before the first intent is
        // handled and stays until the service ends.
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // ERROR is the default, and SAVED replaces it only after save returns.
            String action = "com.rennotia.djopusviral.AudioCacheSaver.broadcast.ERROR";
            if (cache != null) {
                try {
                    AudioCacheSaver.save(this, filename, cache);
                    action = "com.rennotia.djopusviral.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    /**
     * Uses the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }
}
