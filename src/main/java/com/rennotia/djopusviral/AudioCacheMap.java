/*
 * Keeps per-URI download state for the audio cache in a bounded, insertion-ordered map guarded by
 * the map's own lock. Setters create missing entries through obtain, and every insertion goes
 * through put, which evicts the eldest entries past the capacity and deletes their files. writeTo
 * and readFrom carry the whole map to and from one JSON object in entry order, and mergeFrom folds
 * another map in. The status listener is called after the lock is released, the delete listener
 * while it is held.
 */
package com.rennotia.djopusviral;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URI, in insertion order. Past its capacity the eldest
 * entry is dropped and its file deleted. The files live in the app's cache directory, which
 * Android hands every process as java.io.tmpdir.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted entry that had a file: its key, the file's absolute path, and what
     * File.delete returned.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0 every put evicts at once, so entries never stay in it and setters on it keep
     * nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheServiceApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Built with insertion order, so the first key is the eldest; putting an existing key again
     * does not move it, which is why mergeFrom removes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * An empty string when the key has no file name yet.
     */
    public final synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        // For example, a stored file name "song.wav" gives <tmpdir>/audio_cache/song.wav.
        return (item != null && item.fileName.length() > 0 ? new File(this.getDirectory(), item.fileName).getAbsolutePath() : "");
    }

    public final String getTempPath(String key) {
        String path = this.getPath(key);
        return (path.length() > 0 ? path + ".tmp" : "");
    }

    /**
     * The hash keeps apart URIs that end in the same file name. For example,
     * "http://host/a/song.wav" becomes "1f2e3d4c_song.wav".
     */
    public final String createFileName(String key) {
        // With no '/' the whole key is kept; characters other than letters, digits, '.', '_' and
        // '-' become '_', so "a b?.mp3" gives "a_b_.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public final synchronized void setFileName(String key, String fileName) {
        // obtain adds a missing key, which can evict the eldest entry.
        this.obtain(key).fileName = fileName;
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public final synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return (item != null && item.cached);
    }

    public final synchronized void setCached(String key, boolean cached) {
        this.obtain(key).cached = cached;
    }

    /**
     * Null for a key that is not in the map.
     */
    public final synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = this.items.get(key);
        return (item != null ? item.status : null);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        this.setStatusAndSize(key, -1, status);
    }

    /**
     * A negative size leaves the stored size as it was. The status listener hears only of real
     * changes, and is called outside the lock.
     */
    public final void setStatusAndSize(String key, int size, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = this.obtain(key);
            // Compared before the assignment; writing the same status again sends no notice.
            changed = (item.status != status);
            item.status = status;
            if (size >= 0) {
                item.size = size;
            }
        }
        // Read once into a local so the check and the call see the same listener.
        CacheServiceApi.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final synchronized void setProgress(String key, int progress) {
        this.obtain(key).progress = progress;
    }

    /**
     * Takes the other map's entries that this one lacks, or that are cached there and not here.
     * The other map is left unchanged.
     */
    public final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // Copied under the other map's lock, then each entry is applied under this map's lock,
            // so the two locks are never held at once.
            entries = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            synchronized (this) {
                CacheItem own = this.items.get(entry.getKey());
                // For example, an entry uncached here and cached there is replaced; one cached in
                // both keeps this map's version.
                if (own == null || (! own.cached && entry.getValue().cached)) {
                    // Removing first makes the key the newest, since put on an existing key keeps
                    // its place; put may also evict.
                    this.items.remove(entry.getKey());
                    this.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Entries are written eldest first, which readFrom restores by inserting in file order;
     * JSONException becomes IOException.
     */
    final synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("size", item.size)
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        // Entries are put in file order, so a file with more entries than the capacity evicts its
        // earliest ones while being read, deleting their files with no listener told.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("file");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.size = object.getInt("size");
                item.progress = object.getInt("progress");
                cache.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }

    /**
     * Callers must hold this map's lock; every caller does.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.put(key, item);
        }
        return item;
    }

    /**
     * Drops the eldest entries past the capacity. A dropped entry's file is deleted, and the
     * delete listener hears of it when there was a file.
     */
    private void put(String key, CacheItem item) {
        // Runs under the map's lock in every caller but readFrom, whose map is not yet shared.
        this.items.put(key, item);
        while (this.items.size() > this.capacity) {
            String eldest = this.items.keySet().iterator().next();
            // Taken before the removal, since getPath needs the entry to find the file name.
            String path = this.getPath(eldest);
            this.items.remove(eldest);
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleted(eldest, path, result);
                }
            }
        }
    }
}
