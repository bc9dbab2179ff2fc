/*
 * Runs load, expand and save requests for the shared playlist one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every status change is kept in a
 * volatile field and also written to private SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper. The loaded or expanded playlist lives in a static field that
 * expand and save both read, so a successful load or a setCurrentPlaylist call must come before
 * either. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * instance and marks the in-flight loader or builder cancelled for the worker to notice.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599968814_58c4bb4df3_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and outlives a single run of the service.
     */
    private static Playlist currentPlaylist;
    private static final String PACKAGE_PREFIX =
            "com.rennotia.djopusviral.Audioplayer_1599968814_58c4bb4df3.PlaylistManager.";
    /**
     * Actions accepted in onHandleIntent; CANCEL is acted on in onStartCommand before it is
     * queued.
     */
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    /**
     * Result broadcasts, each sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "com.rennotia.djopusviral.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.rennotia.djopusviral.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.rennotia.djopusviral.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID =
            "com.rennotia.djopusviral.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.rennotia.djopusviral.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennotia.djopusviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennotia.djopusviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, a load uses one
     * day, 24*60*60*1000 = 86,400,000 ms.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennotia.djopusviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennotia.djopusviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The prefix without its trailing dot, so the name ends in "PlaylistManager" rather than
     * "PlaylistManager.".
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    /**
     * Set only by a cancel request and never cleared, so any later LOAD or EXPAND handled by the
     * same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder for the work in flight, kept in fields so the main thread can cancel
     * them from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audioplayer_1599968814_58c4bb4df3_PlaylistManager() {
        super("Audioplayer_1599968814_58c4bb4df3_PlaylistManager");
    }

    /**
     * Max age 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599968814_58c4bb4df3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path, with status set to the reason (ERROR_LOADING, STALE or
     * NOT_FOUND) unless the open was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before open so that a cancel arriving during open can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the file's age is measured from when the request started,
                // not from when reading finished.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A file that holds no playlist ends as ERROR_LOADING. A cancelled open returns
                // null without touching status, and onHandleIntent reports CANCELLED_LOADING.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasError()) {
                    return playlist;
                }
                final long fileAgeMillis = currentTime - loader.timestamp;
                // Example with the one-day default: a timestamp 90,000,000 ms old exceeds
                // 86,400,000 and gives STALE; a timestamp in the future gives a negative age and
                // is also treated as STALE.
                if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service hears of the playlist here, before onHandleIntent broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted copy, so it answers even when no service instance is running; UNKNOWN
     * means the key was never written.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1599968814_58c4bb4df3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; an IOException from save ends the same way, and only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while status is SAVING means onDestroy will not cancel
            // this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit() is synchronous, so once this returns the new status is visible to getStatus from
     * other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum's name, which getStatus turns back into a constant with valueOf.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failure status before calling;
     * the filename and id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read SharedPreferences, not the instance field, so callers need no reference
     * to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so sends depend on onCreate having run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load or save is marked cancelled only when
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports the load while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel sources wins over the load result, even when a playlist
                // was read.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success; a failed or stale load
                        // leaves the previous one in place.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    final Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why, for example STALE or NOT_FOUND.
                    returnIntent.putExtra(EXTRA_STATUS, status.name());
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(returnIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a change to it during the build does not affect
                // this expansion.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    final String masterPlaylistId = masterPlaylist.id;
                    // The four ids must name string-array resources; an absent extra reads as 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, masterPlaylist.id);
                        return;
                    } else if (masterPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the master's id and name, copies its description,
                            // author, artwork and genre, then adds tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] tracktypes = res.getStringArray(trackTypesResID);
                                expander.description = masterPlaylist.description;
                                expander.author = masterPlaylist.author;
                                expander.artwork = masterPlaylist.artwork;
                                expander.genre = masterPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after the build, because a cancel from the main thread can land
                    // while tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, masterPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the master playlist; the expanded result
                        // becomes current just below.
                        AudioService.onPlaylistExpanded(masterPlaylist);
                        if (playlist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so status moves EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, masterPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
