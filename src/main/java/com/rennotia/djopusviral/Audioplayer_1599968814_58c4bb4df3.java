/*
 * Drives the player screen. It binds to AudioCacheService, asks the playlist manager service to
 * load the saved playlist, falls back to expanding the bundled arrays, and fills a grid from
 * whichever playlist that manager holds as current. A tap runs TrackLoader on a new thread and
 * sends a loaded track to AudioService; a long tap reads tags of a cached file through TrackInfo,
 * guarded by a timeout. Dialogs 2 and 3 are managed dialogs, created once per id until removed,
 * and dialog 2 reads the info fields, which must all be set before it is built.
 */
package com.rennotia.djopusviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player screen. It lists the current playlist's tracks; a tap loads a track through the audio
 * cache and plays it, a long tap shows the track's info (dialog 2) after waiting for it (dialog 3).
 * Its listeners are the nested classes at its end.
 */
public class Audioplayer_1599968814_58c4bb4df3 extends Activity {

    /**
     * The same name is loaded in onCreate and given to the expand request as the file to save to.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String CACHE_FILENAME = "audio_cache";
    private static final int REQUESTED_COLUMNS = 2;
    /**
     * After 10 000 ms without tags, TrackInfoTimeout closes dialog 3 and shows a toast.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * Set by the load listener, on the loading thread, for errors the user is told of.
     */
    String trackLoadError;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set to true only once every info field above is filled; requestTrackInfo clears it before a
     * new read.
     */
    boolean trackInfoReady;

    private String infoMessage;
    /**
     * The timeout posted by requestTrackInfo; cancelTrackInfoTimeout removes it and sets it to
     * null.
     */
    private Runnable trackInfoTimeout;

    /**
     * Bound to the main looper, so the timeout and the untagged-info runnable run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects and after it disconnects; loadTrack and requestTrackInfo
     * check for that.
     */
    private CacheServiceApi cacheService;
    private TrackLoader trackLoader;
    private TrackAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder<AudioCacheService>, an unchecked cast that the
            // annotation silences.
            Audioplayer_1599968814_58c4bb4df3.this.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            Audioplayer_1599968814_58c4bb4df3.this.trackLoader = new TrackLoader(Audioplayer_1599968814_58c4bb4df3.this, Audioplayer_1599968814_58c4bb4df3.this.cacheService);
            // Every connection selects the same cache file, so a reconnect switches back to it.
            Audioplayer_1599968814_58c4bb4df3.this.cacheService.switchToCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so taps after a disconnect do nothing and long taps take the untagged path.
            Audioplayer_1599968814_58c4bb4df3.this.cacheService = null;
            Audioplayer_1599968814_58c4bb4df3.this.trackLoader = null;
        }
    };

    /**
     * A playlist that was not loaded from its file is made anew from the bundled arrays.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both lead to showPlaylist, which reads the manager's current
            // playlist rather than anything in the intent.
            if (Audioplayer_1599968814_58c4bb4df3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1599968814_58c4bb4df3.this.expandBundledPlaylist();
            } else {
                Audioplayer_1599968814_58c4bb4df3.this.showPlaylist();
            }
        }
    };

    /**
     * Plays a loaded track.
     */
    private void playTrack(AudioItem item, LoadedTrack track) {
        // The item's title, not anything from the loaded track, becomes the notification text.
        this.startService(AudioService.buildPlayIntent(this, track, item.title));
    }

    /**
     * Puts the info fields into the text that dialog 2 shows.
     */
    private void formatTrackInfo() {
        // track_info is a format string filled with artist, album, year, comment and path, in that
        // order.
        this.infoMessage = this.getString(R.string.track_info, this.infoArtist, this.infoAlbum,
                this.infoYear, this.infoComment, this.infoPath);
    }

    /**
     * Ends the wait that dialog 3 showed: the pending timeout toast no longer comes.
     */
    private void cancelTrackInfoTimeout() {
        // removeCallbacks drops the runnable if it has not run yet.
        this.handler.removeCallbacks(this.trackInfoTimeout);
        this.trackInfoTimeout = null;
    }

    /**
     * Drops the dialog 2 made for an earlier track, so that showDialog(2) makes it anew.
     */
    private void removeTrackInfoDialog() {
        this.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        RecyclerView trackList = this.findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, REQUESTED_COLUMNS));
        this.adapter = new TrackAdapter();
        trackList.setAdapter(this.adapter);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intentFilter.addAction(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so a fast reply is not missed.
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);

        // Started as well as bound, so unbinding in onDestroy alone does not end the cache
        // service.
        this.startService(new Intent("com.rennotia.djopusviral.AudioCache.action.START", null, this, AudioCacheService.class));
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        this.startService(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        // Stops a pending timeout from showing its toast after the activity is gone.
        this.handler.removeCallbacks(this.trackInfoTimeout);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reads infoTitle and infoMessage only when created, so both must be set before
        // showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(this.infoTitle)
                    .setMessage(this.infoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // No buttons; the info result, the untagged path or the timeout removes it.
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.reading_track_info)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private void expandBundledPlaylist() {
        // Set as current before the expand is requested; its id is the package name and its name,
        // later the screen title, is the app name.
        Audioplayer_1599968814_58c4bb4df3_PlaylistManager.setCurrentPlaylist(new Playlist(this.getPackageName(), this.getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1599968814_58c4bb4df3_PlaylistManager.class);
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        // PLAYLIST_FILENAME is also the name onCreate asks to load.
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getCurrentPlaylist();
        // Null leaves the title and list as they were.
        if (playlist != null) {
            this.setTitle(playlist.name);
            this.adapter.setTracks(playlist.tracks);
        }
    }

    /**
     * TrackLoader waits for the download, so the load runs on a thread of its own. An error that
     * the listener kept is shown once the load is over.
     */
    private void loadTrack(final AudioItem item) {
        // Read once, so a disconnect during the load does not affect this call; a tap before
        // connection does nothing.
        final TrackLoader loader = this.trackLoader;
        if (loader != null) {
            // Cleared before starting, so an error from an earlier tap is not shown again.
            this.trackLoadError = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocks this thread until the load ends; a new listener ties any callback to
                    // this item.
                    loader.load(item, new TrackLoadListener(Audioplayer_1599968814_58c4bb4df3.this, item));
                    // Read only after load has returned, when the listener has had its call.
                    final String error = Audioplayer_1599968814_58c4bb4df3.this.trackLoadError;
                    if (error != null) {
                        Audioplayer_1599968814_58c4bb4df3.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audioplayer_1599968814_58c4bb4df3.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }, "TrackLoader").start();
        }
    }

    /**
     * Only a cached track has a file to read tags from; for another, the info is its title and
     * path alone.
     */
    private void requestTrackInfo(AudioItem item) {
        // Cleared first, so nothing sees the previous track's info as ready while this one is
        // read.
        this.trackInfoReady = false;
        this.showDialog(3);
        // A missing service falls to the untagged branch too.
        if (this.cacheService != null && this.cacheService.isCached(item.path)) {
            this.trackInfoTimeout = new TrackInfoTimeout(this);
            this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
            // The same runnable that was posted also goes to TrackInfo.read, alongside the path of
            // the cached file.
            TrackInfo.read(this.cacheService.getItemPath(item.path), this.handler,
                    new ShowTrackInfoListener(this, item), this.trackInfoTimeout);
        } else {
            // Posted, so it runs on the UI thread after this method returns.
            this.handler.post(new ShowUntaggedTrackInfo(this, item));
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Empty until a playlist is shown, so the grid starts with no items.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            // Keeps the given list itself; notifyDataSetChanged rebinds every visible holder.
            this.tracks = tracks;
            this.notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(Audioplayer_1599968814_58c4bb4df3.this.getLayoutInflater().inflate(R.layout.list_item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(this.tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return this.tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final TextView titleView;
        private final TextView descriptionView;
        /**
         * Set by bind; holders are reused, so clicks act on the item last bound.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.track_title);
            this.descriptionView = view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            this.titleView.setText(item.title);
            this.descriptionView.setText(item.description);
        }

        @Override
        public void onClick(View view) {
            // loadTrack returns at once; the load runs on its own thread.
            Audioplayer_1599968814_58c4bb4df3.this.loadTrack(this.item);
        }

        @Override
        public boolean onLongClick(View view) {
            Audioplayer_1599968814_58c4bb4df3.this.requestTrackInfo(this.item);
            // Returning true consumes the long tap, so no plain click follows it.
            return true;
        }
    }

    /**
     * Load listener tied to one item. A loaded track is passed back to the activity together with
     * that item.
     */
    private static final class TrackLoadListener implements TrackLoader.LoadListener {
        final Audioplayer_1599968814_58c4bb4df3 activity;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Any other code leaves trackLoadError as it was.
         */
        @Override
        public final void onLoadError(String message, int code) {
            // Only these error codes keep their message
            if ((code == TrackLoader.ERROR_REFUSED) || (code == TrackLoader.ERROR_DOWNLOAD))
                activity.trackLoadError = message;
        }

        @Override
        public final void onLoaded(LoadedTrack track) {
            activity.playTrack(item, track);
        }
    }

    /**
     * Fills the activity's info fields for one item, replacing dialog 3 with dialog 2.
     */
    private static final class ShowTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1599968814_58c4bb4df3 activity;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 and the timeout go first, so the toast cannot follow once info has arrived.
            activity.removeDialog(3);
            activity.cancelTrackInfoTimeout();
            // infoTitle is the playlist title of the item, not a tag.
            activity.infoTitle = item.title;
            // With no info, the fields are blanked so values from an earlier track do not show.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoYear = info.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // The comment field is always blank here, even when tags were read.
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.formatTrackInfo();
            // Set only after every info field is assigned.
            activity.trackInfoReady = true;
            activity.removeTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with title and path only, without track info. Here removeTrackInfoDialog runs
     * before the fields are filled, not after.
     */
    private static final class ShowUntaggedTrackInfo implements Runnable {
        final Audioplayer_1599968814_58c4bb4df3 activity;
        final AudioItem item;

        ShowUntaggedTrackInfo(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // This path posts no timeout of its own, but this also drops one still pending from an
            // earlier tagged request.
            activity.cancelTrackInfoTimeout();
            activity.removeTrackInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.formatTrackInfo();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1599968814_58c4bb4df3 activity;

        TrackInfoTimeout(Audioplayer_1599968814_58c4bb4df3 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the waiting dialog and tells the user; trackInfoReady stays false.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
