/*
 * Reads artist, album and year with MediaMetadataRetriever on a new thread for each call. The
 * result is posted to the caller's Handler as a TrackInfo for the listener, or as the onFailure
 * runnable when reading fails.
 */
package com.rennotia.djopusviral;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/**
 * The tags of a local audio file. A missing tag is an empty string.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        // Null tags become empty strings, so readers of these fields need no null checks.
        this.artist = (artist != null ? artist : "");
        this.album = (album != null ? album : "");
        this.year = (year != null ? year : "");
    }

    /**
     * Reads the tags on a thread of its own and reports on the handler's thread. When the file
     * can't be read, onFailure runs there instead; if it was already posted as a timeout, it runs
     * now rather than later.
     */
    static void read(final String path, final Handler handler, final TrackInfoListener listener, final Runnable onFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // A file with none of the three tags yields null instead of a TrackInfo
                    // holding three empty strings.
                    final TrackInfo info = (artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // setDataSource throws IllegalArgumentException for an unreadable path, and
                    // that lands here. Removing any pending onFailure first keeps it from running
                    // twice.
                    handler.removeCallbacks(onFailure);
                    handler.post(onFailure);
                } finally {
                    try {
                        // release frees the retriever's native resources on success and failure
                        // alike.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "TrackInfo").start();
    }
}
