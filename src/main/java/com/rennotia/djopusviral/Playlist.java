/*
 * Holds a playlist's id, name, optional metadata and ordered AudioItem tracks. PlaylistLoader
 * moves a playlist between memory and a JSON file: open parses the file and its timestamp,
 * readPlaylist turns that content into a Playlist, and save writes the Playlist the loader was
 * made with. PlaylistBuilder assembles one from parallel arrays. Both helpers use volatile fields
 * so another thread can cancel them or watch their progress.
 */
package com.rennotia.djopusviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistLoader keeps it in an app-private file,
 * PlaylistBuilder makes it from string arrays.
 */
public class Playlist {

    final String id;
    final String name;
    String description;
    String category;
    String owner;
    String options;
    String author;
    String artwork;
    String genre;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from an app-private file, or saves the one it was made with. The file is a
     * JSON object stamped with the time it was saved.
     */
    static class PlaylistLoader {

        enum CancelMode {
            NONE,
            CANCELLED
        }

        /**
         * Set from other threads; open, readPlaylist and save check it as they go.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so open must run first on the same loader.
         */
        private JSONObject content;
        /**
         * Set on a JSON failure in open and never cleared for this loader.
         */
        private boolean error;
        private volatile boolean loading;
        private volatile boolean saving;

        PlaylistLoader() {
            // A loader made this way has no playlist, so it can open and read but not save.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist. A file that holds no
         * playlist sets hasError instead of throwing.
         */
        void open(Context context, String filename) throws IOException {
            // loading stays true for the whole read and is reset in finally, even when
            // openFileInput throws.
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the read early. The bytes read so far are still parsed, and a
                // parse failure sets error instead of throwing.
                for (int count; ! isCancelled() && (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp also ends in error, although content has
                // already been set.
                timestamp = content.getLong("timestamp");
            } catch (JSONException e) {
                error = true;
            } finally {
                loading = false;
            }
        }

        /**
         * Returns null when cancelled before every track is read.
         */
        Playlist readPlaylist(Context context) throws IOException {
            loading = true;
            try {
                Playlist result = new Playlist(content.getString("id"), content.getString("name"));
                // optString with a null fallback gives null for an absent key. save never stores
                // null values, because put with null removes the key, so null fields come back as
                // null.
                result.description = content.optString("description", null);
                result.category = content.optString("category", null);
                result.owner = content.optString("owner", null);
                result.options = content.optString("options", null);
                result.author = content.optString("author", null);
                result.artwork = content.optString("artwork", null);
                result.genre = content.optString("genre", null);
                // tracks and each track's path are required: when they are missing, getJSONArray
                // or getString throws a JSONException, which is rethrown as an IOException. title,
                // description and type may be absent.
                JSONArray tracks = content.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancel is checked before each track, so a cancel partway through the list
                    // drops the partial result instead of returning a shortened playlist.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("path"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /**
         * A cancel before the file is written ends in an InterruptedIOException, and the file is
         * left as it was.
         */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONArray tracks = new JSONArray();
                // Cancel is checked only while the JSON is built; once openFileOutput is called,
                // the write runs to the end.
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // timestamp is the time of saving, which open later reads back into the loader's
                // timestamp field.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("owner", playlist.owner)
                        .put("options", playlist.options)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("genre", playlist.genre)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        boolean hasError() {
            return error;
        }
    }

    /**
     * Makes a playlist from parallel string arrays. A cancel wins over the result: build then
     * returns null.
     */
    static class PlaylistBuilder {

        private enum State {
            PENDING,
            RUNNING,
            DONE
        }

        final String id;
        final String name;
        String description;
        String category;
        String owner;
        String options;
        String author;
        String artwork;
        String genre;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * PENDING until the first build, RUNNING while a build runs and DONE afterwards; calling
         * build again moves it back to RUNNING.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays must have one length; item i is made of the i-th element of each.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The loop runs over files.length, so a shorter titles, descriptions or trackTypes
            // array throws ArrayIndexOutOfBoundsException, and extra elements in those arrays are
            // ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            state = State.RUNNING;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.category = category;
                playlist.owner = owner;
                playlist.options = options;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.genre = genre;
                // The same AudioItem objects are added, not copies, so every playlist built by
                // this builder shares them.
                for (AudioItem item : items) {
                    if (cancelled) {
                        break;
                    }
                    playlist.tracks.add(item);
                }
                // Checked again here, so a cancel that comes after the last item still returns
                // null.
                return (cancelled ? null : playlist);
            } finally {
                // DONE is set even when build throws.
                state = State.DONE;
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
