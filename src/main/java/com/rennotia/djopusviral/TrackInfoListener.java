/*
 * Called on the Handler given to TrackInfo.read, and only when the read succeeded.
 */
package com.rennotia.djopusviral;

/**
 * Hears the tags that TrackInfo read; null when the file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
