/*
 * Keeps a map of downloaded audio files keyed by source URI and coordinates four helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through in-process
 * broadcasts. Requests arrive as start intents in onStartCommand or as direct calls from bound
 * clients, and each request starts a helper with a filename or URI extra. Receivers registered in
 * onCreate match the helpers' replies against savingFilename, loadingFilename and currentFilename,
 * update the current map, and rebroadcast results to clients. Map status changes stamp
 * lastChangeTime and a save reply stamps lastSaveTime; comparing the two decides whether a save is
 * due. A static name-to-map registry lets maps be found again after a switch or after the service
 * is destroyed.
 */
package com.rennotia.djopusviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi so that clients bound through LocalBinder call these methods directly
 * instead of sending intents.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Assigned in onCreate. Every broadcast sent or received here goes through it, so no broadcast
     * method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    /**
     * URIs handed to FileDownloader whose outcome has not yet been handled. The set is created
     * lazily by addPendingDownload and set back to null whenever a removal empties it, so every
     * reader checks for null. enqueueDownload uses it to skip a URI that is already in flight.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both hold System.currentTimeMillis values and start at 0, so hasUnsavedChanges is false
     * until the first status change. Example: a change at 1000 after a save at 900 means unsaved;
     * a SAVED reply at 1200 makes it saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name under which the current map is registered, saved and loaded. An empty value means no
     * name has been chosen yet, and switchToCache then merges the unnamed entries into the map it
     * selects.
     */
    private String currentFilename = "";
    /**
     * Names of the load and save currently in flight. startLoader and startSaver drop a request
     * for the same name, and the reply handlers ignore replies for any other name. onCreate sets
     * both to "".
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A load to run once the current save reply arrives. Each saver reply handler starts a loader
     * for it when it is non-empty, and it is cleared whenever that name is loaded.
     */
    private String queuedFilename = "";

    /**
     * Number of downloads counted by startForegroundNotification that have not yet been matched by
     * a finish, cancel or error. When it drops to 0 or below, it is reset to 0, the map is saved
     * if it changed, and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Optional external listener, called after every status broadcast when it is non-null.
     */
    private CacheServiceApi.StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it is shared by every instance of this service and outlives onDestroy.
     * registerCache creates it lazily as a ConcurrentHashMap, and findCache returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cachesByName;


    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast or an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Built during field initialization with the default capacity, before cacheStatusListener
     * below has been assigned. For that reason onCreate attaches the status listener afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheListener);

    /**
     * Stamps lastChangeTime before broadcasting STATUS_CHANGE with the status name and key. Any
     * status change in the map therefore makes hasUnsavedChanges true until the next matching
     * SAVED reply.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rennotia.djopusviral.extra.STATUS", status.name());
            intent.putExtra("com.rennotia.djopusviral.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * Capacity argument passed to every AudioCacheMap created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so in-process clients reach the
        // CacheServiceApi methods without intents.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification can only be shown on an existing channel. This creates
        // "audio_cache", the id getNotificationBuilder uses, with low importance, hidden on the
        // lock screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // Makes sure a real map exists before a listener is attached, covering both null and the
        // shared EMPTY placeholder.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.cacheListener);
        }
        // cacheStatusListener was still null when the currentCache initializer ran, so this is the
        // first point where the map can be wired to it.
        this.currentCache.statusListener = this.cacheStatusListener;

        // Each receiver is registered only if it is not already set, so the same instance never
        // registers one twice. The downloader receiver listens for all five FileDownloader
        // outcomes.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennotia.djopusviral.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rennotia.djopusviral.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rennotia.djopusviral.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rennotia.djopusviral.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennotia.djopusviral.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennotia.djopusviral.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // "" means no save is in flight, which is the state the saver reply handlers
                // restore.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennotia.djopusviral.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }

        // The updater reports on maps that are not current; the DOWNLOADED handler starts it for
        // downloads tagged with another map name.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond keeping the service running. The empty SET_ITEM branch and any
        // unknown action also fall through to the return.
        String action = intent.getAction();
        if (!action.equals("com.rennotia.djopusviral.AudioCache.action.START")) {
            if (action.equals("com.rennotia.djopusviral.AudioCache.action.SAVE_CACHE")) {
                // When the FILENAME extra is missing or empty, the current name is used. If both
                // are empty, startSaver receives an empty name and does nothing.
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED false or absent the save always runs; with it true, the
                // save runs only if a status changed after the last SAVED reply.
                if (!intent.getBooleanExtra("com.rennotia.djopusviral.extra.ONLY_IF_CHANGED", false)
                        || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.rennotia.djopusviral.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Uses the same fallback as SAVE_CACHE. startLoader ignores an empty name and a
                // name that is already loading.
                this.startLoader(filename);
            } else if (action.equals("com.rennotia.djopusviral.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.rennotia.djopusviral.AudioCache.action.DOWNLOAD")) {
                // Missing boolean extras default to false. The AUTOPLAY_INTENT PendingIntent,
                // which may be null, is passed on to the downloader unchanged.
                this.enqueueDownload(intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI"),
                        intent.getBooleanExtra("com.rennotia.djopusviral.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.rennotia.djopusviral.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.rennotia.djopusviral.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.rennotia.djopusviral.AudioCache.action.DELETE")) {
                // FROM_URI serves as the map key here, the same key enqueueDownload uses.
                this.deleteItem(intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged below. The reply from that final
        // save therefore reaches no receiver of this instance, and savingFilename has already been
        // reset to "", so the save is not blocked as a duplicate.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // save if changed
        this.saveIfChanged();

        // The map may live on in the static registry. Detaching the listeners stops its later
        // events from reaching this destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * This and the next two getters return "" once currentCache is null, for example after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return (this.currentCache != null ? this.currentCache.getDirectory() : "");
    }

    public final String getItemPath(String key) {
        return (this.currentCache != null ? this.currentCache.getPath(key) : "");
    }

    public final String getTempPath(String key) {
        return (this.currentCache != null ? this.currentCache.getTempPath(key) : "");
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry under that name, and a
     * second registration under the same name replaces the first.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (AudioCacheService.cachesByName == null) {
                AudioCacheService.cachesByName = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cachesByName != null) {
                if (cache != null) {
                    AudioCacheService.cachesByName.put(name, cache);
                } else {
                    AudioCacheService.cachesByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before any map has been registered.
     */
    public static AudioCacheMap findCache(String name) {
        return (name != null && name.length() > 0 && AudioCacheService.cachesByName != null ? AudioCacheService.cachesByName.get(name) : null);
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that this cache file is gone. mergeAndDeleteCache reads the same key and then skips the
     * name. apply writes asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Clients get the message text and the key it concerns; broadcastError below sends the same
     * action without a message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennotia.djopusviral.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call adds one to the counter but reuses a single notification id. Several concurrent
     * downloads therefore share one notification, and it is removed only when the counter returns
     * to 0.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A request is dropped when the name is empty, there is no map, or a save of the same name is
     * already in flight. The map is registered under the name before the saver starts, because the
     * saver is sent only the name. It is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null
                && ! filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * loadingFilename is set before the loader starts, so the reply handlers can match its reply.
     * A second request for the same name is dropped until a reply clears loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && ! filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // A queued load that is started directly here no longer needs to run after the save.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * If no map is registered under this name, a new one is created, registered and filled by a
     * loader. The LOADED reply later calls back into this method. With freePrevious set, entries
     * of the previous map are merged into the new or found map. currentFilename is set last in
     * both branches, and the LOADED handler matches against it.
     */
    private void selectCache(String filename, boolean freePrevious) {
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            AudioCacheMap previous = this.currentCache;
            this.currentCache = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(),
                    this.cacheListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            // With freePrevious, the entries already in the previous map are copied into the fresh
            // map before the loader fills it.
            if (freePrevious && previous != null) {
                this.currentCache.mergeFrom(previous);
            }
            // register the current cache under the given filename
            AudioCacheService.registerCache(filename, this.currentCache);
            // load the new cache
            this.startLoader(filename);
        } else {
            // The found map may have been detached in onDestroy or never attached, so this
            // service's listeners are put back before it becomes current.
            cache.deleteListener = this.cacheListener;
            cache.statusListener = this.cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the found map is
            // already current.
            if (freePrevious && this.currentCache != null && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }

        this.currentFilename = filename;
    }

    /**
     * Saves under currentFilename; when that name is empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    private void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map. The item setters below do
     * nothing in that case.
     */
    public final CacheItem getCacheItem(String key) {
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return this.currentCache != null ? this.currentCache.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return this.currentCache != null ? this.currentCache.isCached(key) : false;
    }

    public final void setItemProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatusAndSize(String key, int fileSize, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatusAndSize(key, fileSize, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flagValue) {
        if (this.currentCache != null) {
            this.currentCache.setCached(key, flagValue);
        }
    }

    /**
     * filename must be non-null, because length() is called on it. Switching to the current name
     * does nothing. Example: from "a" to "b", "a" is registered and saved, then selectCache("b",
     * false) reuses a registered "b" or loads it fresh, without merging "a" into it. With no
     * current name, selectCache(filename, true) carries the unnamed entries into "b". With no map
     * at all, the last call runs without merging.
     */
    public final void switchToCache(String filename) {
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                // don't switch to current cache
                if (filename.equals(this.currentFilename)) {
                    return;
                } else if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    // register current cache
                    AudioCacheService.registerCache(this.currentFilename, this.currentCache);
                    // save current cache
                    this.saveCache(this.currentFilename);
                } else {
                    this.selectCache(filename, true);
                    return;
                }
            }
            this.selectCache(filename, false);
        }
    }

    /**
     * Loads another cache file so that its entries can be combined with the current map. The
     * loader reply handler does the merge, deletes the file and marks it not found. A name already
     * marked not found, or the current name, is skipped. loadingFilename is not set, so repeated
     * calls each start a loader.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (! notFound && ! filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
                intent.putExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Uses a strict comparison: a change stamped in the same millisecond as the last save counts
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Built once and then reused. The PROGRESS handler changes its text and progress bar, and
     * enqueueDownload clears the text before each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Ongoing notifications cannot be dismissed by the user
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created on first use and set back to null by the handlers once it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(String fromUri) {
        return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {

        return this.enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already cached on disk, or a download was
     * started. It returns false when there is no map, the URI is null or empty, or no network is
     * available. In the false case neither the counter nor the notification changes.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isDownloadPending(fromUri)) {
            return true;
        }

        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists. If the file was removed, the
            // method falls through and downloads it again.
            if (! overwrite) {
                if (this.currentCache.isCached(fromUri)) {
                    String toFile = this.currentCache.getPath(fromUri);
                    File fileRef = new File(toFile);
                    if (fileRef.exists()) {
                        this.currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toFile);
                        return true;
                    }
                }
            }

            if (NetworkUtils.isAvailable()) {

                // The foreground notification goes up only for a download that is really started;
                // the returns above leave it and the counter as they were.
                Notification notification = this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                this.startForegroundNotification(notification);

                // QUEUED is set before the downloader starts, so cancelDownload can act on the URI
                // at once.
                this.currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheDir = new File(this.currentCache.getDirectory());
                // Creates the cache directory if it is missing. An existing directory is left as
                // it is, and the result is not checked.
                cacheDir.mkdirs();

                // The target name is stored in the map first, so that getPath below returns the
                // path sent as TO_PATH.
                String toFile = this.currentCache.createFileName(fromUri);
                this.currentCache.setFileName(fromUri, toFile);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennotia.djopusviral.extra.TO_PATH", this.currentCache.getPath(fromUri));
                intent.putExtra("com.rennotia.djopusviral.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennotia.djopusviral.extra.AUTOPLAY", autoplay);
                // Tags the download with the map name that is current when it starts. The receiver
                // compares this tag with currentFilename to tell whether the reply still belongs
                // to the current map.
                intent.putExtra("com.rennotia.djopusviral.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.rennotia.djopusviral.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.rennotia.djopusviral.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.rennotia.djopusviral.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennotia.djopusviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(intent);

                // Added after the downloader starts. Later requests for the same URI return true
                // early until its outcome is handled.
                this.addPendingDownload(fromUri);

                return true;
            }

        }
        return false;
    }

    /**
     * Acts only while the entry is QUEUED or DOWNLOADING. The status changes to CANCELLED only
     * when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = this.currentCache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED
                        || status == CacheItem.Status.DOWNLOADING) {

                    Intent intent = new Intent("com.rennotia.djopusviral.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
                    intent.putExtra("com.rennotia.djopusviral.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.rennotia.djopusviral.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                    this.startService(intent);

                }
            }
        }
    }

    /*
     @param filename The name of the source file to be deleted.
    @return True if the source file was found and attempted to be deleted; false otherwise.
    */
    public final boolean deleteItem(final String filename) {
        // Returns true whenever the key is marked cached, even if its path is empty and nothing is
        // deleted. It returns false when there is no map, the key is empty, or the key is not
        // cached.
        if (this.currentCache != null) {
            if (filename != null && filename.length() > 0) {
                if (this.currentCache.isCached(filename)) {
                    final String cachedPath = this.currentCache.getPath(filename);
                    // The callback updates the map the file belongs to, even after a switch or
                    // onDestroy has replaced or cleared currentCache.
                    final AudioCacheMap cache = this.currentCache;
                    if (cachedPath != null && cachedPath.length() > 0) {
                        if (new File(cachedPath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        cache.setCached(filename, false);
                                        cache.setStatus(filename, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(filename, cachedPath);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachedPath));
                                    }
                                }
                            }).execute(cachedPath);
                        } else {
                            // The file is already gone, so the entry is reset at once without a
                            // delete task and without a DELETED broadcast.
                            AudioCacheService.this.currentCache.setCached(filename, false);
                            AudioCacheService.this.currentCache.setStatus(filename, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells clients a download finished and where the file is; both receivers send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennotia.djopusviral.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennotia.djopusviral.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennotia.djopusviral.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies a downloader reply to the current map when the reply is tagged with the current map
     * name, or when the current map holds the key. The latter covers downloads started under a map
     * that was later merged into the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.rennotia.djopusviral.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged replies rely on the contains check alone.
            boolean isCurrentCache = (audioCacheFileName != null) && audioCacheFileName.equals(AudioCacheService.this.currentFilename);

            if ("com.rennotia.djopusviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding the URI keeps the later DOWNLOADED, CANCELLED or ERROR reply
                        // counted even if the set was emptied in the meantime.
                        AudioCacheService.this.addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.rennotia.djopusviral.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.rennotia.djopusviral.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.rennotia.djopusviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri)) {
                        String toFile = intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH");

                        // cached becomes true before DOWNLOADED, so a status listener reacting to
                        // DOWNLOADED already sees the file as cached.
                        AudioCacheService.this.currentCache.setCached(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.rennotia.djopusviral.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennotia.djopusviral.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is silently skipped; the download
                                    // still counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // Computed before the removal below, because removing the URI makes
                        // isDownloadPending false.
                        boolean decrementDownloadCounter = (isCurrentCache
                                || AudioCacheService.this.isDownloadPending(fromUri));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toFile);

                        // Example: two downloads started make the counter 2. The first DOWNLOADED
                        // brings it to 1 and the notification stays; the second brings it to 0,
                        // saves the map if it changed, and stopForeground(true) removes the
                        // notification.
                        if (decrementDownloadCounter) {
                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // update inactive cache
                    if (! isCurrentCache) {
                        String toFile = intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH");

                        if (audioCacheFileName != null && ! audioCacheFileName.isEmpty()
                                && fromUri != null && ! fromUri.isEmpty()
                                && toFile != null && ! toFile.isEmpty()) {

                            Intent updateIntent = new Intent("com.rennotia.djopusviral.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the explicit KEY, PATH and map-name
                                // extras are set on top.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.rennotia.djopusviral.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.rennotia.djopusviral.extra.KEY", fromUri);
                            updateIntent.putExtra("com.rennotia.djopusviral.extra.PATH", toFile);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Each action is handled alone; the returns keep later checks from running.
                return;
            }

            if ("com.rennotia.djopusviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri)) {

                        long progressBytes = intent.getLongExtra("com.rennotia.djopusviral.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.rennotia.djopusviral.extra.TOTAL_BYTES", 0);

                        String toFile = intent.getStringExtra("com.rennotia.djopusviral.extra.TO_PATH");

                        // Keeps only the last path segment for the notification text. Example:
                        // "/files/audio/track.opus" gives "track.opus". A path without '/' is
                        // split on '\\', and one with neither separator is shown whole.
                        String filename = "";
                        if (toFile != null) {
                            filename = toFile;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }

                        // Byte counts are cast to int for the progress bar. Missing extras default
                        // to 0.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so this updates it in
                        // place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.rennotia.djopusviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri)) {

                        // CANCELLED is recorded for any matching reply, but the counter changes
                        // only when this service still tracks the download.
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrentCache || AudioCacheService.this.isDownloadPending(fromUri)) {

                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.rennotia.djopusviral.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennotia.djopusviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri)) {

                        // Status ERROR is set first. The downloader's message is forwarded when
                        // present, otherwise a generic error is sent, and then the same
                        // bookkeeping as for a cancel runs.
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.rennotia.djopusviral.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrentCache || AudioCacheService.this.isDownloadPending(fromUri)) {

                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Handles only the reply for the save in flight (savingFilename). Every outcome clears that
     * name and starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennotia.djopusviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // From this point hasUnsavedChanges stays false until the next status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.rennotia.djopusviral.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.rennotia.djopusviral.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.rennotia.djopusviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.rennotia.djopusviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE reply combines another cache file into the
     * current map. Otherwise a reply for the current name adopts the loaded map, and a reply for a
     * name that is no longer current is only announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennotia.djopusviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // The merge runs only for a name other than the current one and only if a
                        // map is registered under that name.
                        if (filename != null && filename.length() > 0 && ! filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = AudioCacheService.this.cacheListener;
                                    cache.statusListener = AudioCacheService.this.cacheStatusListener;
                                    // Current entries are merged into the loaded map, which then
                                    // becomes current and is registered under currentFilename. The
                                    // current name now points to the combined result.
                                    if (cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                        cache.mergeFrom(AudioCacheService.this.currentCache);
                                    }
                                    AudioCacheService.this.currentCache = cache;
                                    // reregister the current cache under the current filename
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                }
                                // Deletes the merged file from the app's private files directory
                                // asynchronously; the result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {}
                                    }).execute(path);
                                }
                                // After it is marked not found, mergeAndDeleteCache skips this
                                // name, and its registry entry is removed so it cannot be selected
                                // again.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cachesByName != null) {
                                    AudioCacheService.cachesByName.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // The change stamp makes the combined map count as unsaved, so the
                            // next saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {

                        // Finds the map registered under the current name and merges the entries
                        // gathered during loading into it before it becomes current.
                        AudioCacheService.this.selectCache(filename, true);

                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        // The stamp marks the merged result as unsaved, so the next saveIfChanged
                        // writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);

                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Loaded for a name that is no longer current: the loader registered the
                        // map under that name, where a later switch finds it.
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.rennotia.djopusviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                // Only the reply for the load in flight is reported; stale replies are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.rennotia.djopusviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                // A missing file during merge-and-delete is only recorded, with no client
                // broadcast. For a normal load it is reported as a generic error.
                if (intent.getBooleanExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.rennotia.djopusviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored; normal load errors are reported
                // only when they match the load in flight.
                if (! intent.getBooleanExtra("com.rennotia.djopusviral.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from updating a non-current map after its download finished, so that the
     * counter and notification still settle even though the current map was not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.rennotia.djopusviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    // get the file path
                    String path = intent.getStringExtra("com.rennotia.djopusviral.extra.PATH");
                    // autoplay
                    if (intent.getBooleanExtra("com.rennotia.djopusviral.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennotia.djopusviral.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // For a URI this service still tracks, the reply finishes the download: the
                    // URI is removed, clients are told, and the counter is decremented. For any
                    // other URI, clients are only told.
                    if (AudioCacheService.this.isDownloadPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennotia.djopusviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only settles the bookkeeping; unlike SAVED, no
                    // client broadcast is sent.
                    if (AudioCacheService.this.isDownloadPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.rennotia.djopusviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennotia.djopusviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isDownloadPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
