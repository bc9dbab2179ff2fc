/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one at a time
 * on the IntentService worker thread and reports each outcome through local broadcasts. The
 * intent's action picks the job in onHandleIntent, and helper methods do the work through a
 * Playlist loader or builder. setStatus records progress in a volatile field and in private
 * SharedPreferences, so the static queries such as getStatus can read it from any context, even
 * with no service running. The playlist last loaded or expanded lives in a static field shared
 * across the process. Cancel intents are caught in onStartCommand on the main thread, so they can
 * flag the running job instead of waiting in the queue behind it.
 */
package com.rennotia.djopusviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599968810_3c041d5926_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so they depend on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy; volatile
     * makes the latest write visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand, on the main thread, and read by the worker; nothing in
     * this class clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any single service instance and is what getPlaylist hands to other
     * classes; replaced by setPlaylist and broadcastLoadedOrExpanded.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Serves both as the SharedPreferences file name and as the leading part of every action and
     * broadcast name.
     */
    private static final String PREF_TAG = "com.rennotia.djopusviral.Audioplayer_1599968810_3c041d5926.PlaylistManager";
    
    /**
     * Volatile because the worker creates these while onStartCommand and onDestroy, on the main
     * thread, cancel them; loader is replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    private static final String ACTION_LOAD = PREF_TAG + ".action.LOAD";
    private static final String ACTION_SAVE = PREF_TAG + ".action.SAVE";
    private static final String ACTION_EXPAND = PREF_TAG + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREF_TAG + ".action.CANCEL";
        
    /**
     * Extra keys use a shorter prefix than the actions; senders and receivers must use exactly
     * these strings.
     */
    private static final String EXTRA_FILENAME = "com.rennotia.djopusviral.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.rennotia.djopusviral.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.rennotia.djopusviral.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rennotia.djopusviral.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennotia.djopusviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennotia.djopusviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennotia.djopusviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennotia.djopusviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.rennotia.djopusviral.PlaylistManager.extra.STATUS";
    
    private static final String PREF_STATUS = "STATUS";

    /**
     * Built with prefix, so each broadcast name starts with the string getActionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = prefix("broadcast.PLAYLIST_LOADED"); 
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix("broadcast.PLAYLIST_EXPANDED"); 
    private static final String BROADCAST_PLAYLIST_SAVED = prefix("broadcast.PLAYLIST_SAVED"); 
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix("broadcast.PLAYLIST_NOT_LOADED"); 
    private static final String BROADCAST_ERROR = prefix("broadcast.ERROR"); 
    
    private static String prefix(String suffix) {
        return PREF_TAG + "." + suffix;
    }

    /**
     * Returns the leading part shared by every action and broadcast name here.
     */
    public static String getActionPrefix() {
        return PREF_TAG + ".";
    }
    
    /**
     * No locking: returns whatever was last assigned, from whichever thread assigned it.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted value, so it works with no running service and survives process
     * restarts; returns UNKNOWN when the key was never written. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The name passed to IntentService becomes the worker thread's name.
     */
    public Audioplayer_1599968810_3c041d5926_PlaylistManager() {
        super("Audioplayer_1599968810_3c041d5926_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader that is still loading or saving is flagged cancelled unless the status is SAVING. A
     * builder that is running or pending is cancelled outright.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }                
        }
        
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, which is why cancel is
     * handled here: a queued cancel would only run after the job it should stop. The cancel intent
     * is still passed on to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
           }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before any I/O so isLoadingOrExpanding reports the work
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; buildLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default max age == 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) 
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoadedOrExpanded(BROADCAST_PLAYLIST_LOADED, filename, playlist);
                    }
                    else {
                        // Here loadPlaylist returned null without a cancel, and the status extra
                        // tells why, e.g. STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename fails at once without touching a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a concurrent setPlaylist cannot swap the playlist
                // while it is being expanded.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist != null ? originalPlaylist.id : null;
                // A missing extra yields 0, and Resources.getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = 
                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. With a null filename and
                // the flag true, the flag survives and savePlaylist later reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before building so a cancel that arrived while the job was queued skips
                // the resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                else if (originalPlaylist != null) {
                	final Resources resources = getResources();
                	if (resources != null) {
                		// The new builder keeps the original id and name, and the lines below copy
                		// its metadata, so the expanded playlist keeps the original's identity
                		// while its tracks come from the four parallel arrays.
                		builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                		if (builder != null) {
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			builder.description = originalPlaylist.description;
                			builder.category = originalPlaylist.category;
                			builder.owner = originalPlaylist.owner;
                			builder.options = originalPlaylist.options;
                			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                		}
                	}
                }
                
                // As with loading, the cancel check comes before the result, so a cancelled build
                // never counts as expanded.
                if (builder != null && builder.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, originalPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the original playlist here, before
                    // broadcastLoadedOrExpanded replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastLoadedOrExpanded(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers then see the status move
                        // on to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when the job runs, not when the intent was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Opens the file, checks its age, and reads it only if fresh. With maxAge 86400000 and a
     * timestamp 90000000 ms old, elapsed exceeds maxAge, so the status becomes STALE and null is
     * returned. A timestamp in the future (negative elapsed) is also stale, and maxAge 0 or less
     * skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without an error, the status stays LOADING and null
                // is returned; the caller's cancel check then reports it.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long elapsed = now - loader.timestamp;
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before any I/O. The new loader wraps the
     * playlist so onDestroy and a cancel act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            // Set again here because on the expand path the status is EXPANDED when this is
            // reached.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        // Covers both invalid input and a failed write, reporting both the same way.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoadedOrExpanded(String action, String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending so a receiver that calls getPlaylist gets the new playlist; a
            // null playlist sends nothing and leaves it unchanged.
            currentPlaylist = playlist;
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

   private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

   /**
    * Passing 0 as max age turns off the staleness check, so the file is read however old it is;
    * the caller still has to start the service with the returned intent.
    */
   static Intent buildLoadIntent(Context context, String fileNameWithoutExtension) {
       final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599968810_3c041d5926_PlaylistManager.class);
       loadIntent.putExtra(EXTRA_FILENAME, fileNameWithoutExtension);
       loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       return loadIntent;
   }
}
