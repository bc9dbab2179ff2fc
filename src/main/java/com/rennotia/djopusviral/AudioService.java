/*
 * Plays one track at a time with a single MediaPlayer, as a started service that refuses binding.
 * onStartCommand hands each PLAY intent built by buildPlayIntent to play, which restarts the
 * player on the new file and raises a foreground notice. onCompletion and failures drop that
 * notice. The playlist whose name titles the notice is a static field set through the two playlist
 * callbacks.
 */
package com.rennotia.djopusviral;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a loaded track's file in the foreground. Its notification is titled with the playlist
 * that the playlist managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.rennotia.djopusviral.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.rennotia.djopusviral.extra.PATH";
    static final String EXTRA_TITLE = "com.rennotia.djopusviral.extra.TITLE";

    /**
     * Volatile so a value set by the callbacks on any thread is seen by play.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Gets the playlist as it was before expanding, which has the same id and name.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Intent buildPlayIntent(Context context, LoadedTrack track, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_PATH, track.path);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android O on, where a notification must name an existing channel;
            // IMPORTANCE_LOW keeps it silent.
            NotificationChannel channel = new NotificationChannel("playback",
                    this.getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            this.play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * A file the player can't open stops the playback and leaves the service running.
     */
    private void play(String path, String title) {
        try {
            // reset returns the player to its idle state, the only state setDataSource accepts,
            // whether it was playing, finished or had failed.
            this.player.reset();
            this.player.setDataSource(path);
            // prepare is synchronous and runs on the main thread, where onStartCommand is called.
            this.player.prepare();
            this.player.start();
            Playlist current = AudioService.playlist;
            this.startForeground(R.id.playback_notification, new NotificationCompat.Builder(this, "playback")
                    .setContentTitle(current != null ? current.name : this.getString(R.string.app_name))
                    .setContentText(title)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException that
            // MediaPlayer calls can throw.
            e.printStackTrace();
            this.stopForeground(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player and service stay as they are; only the foreground notice is removed.
        this.stopForeground(true);
    }

    @Override
    public void onDestroy() {
        this.player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
