/*
 * Holds only the local path that TrackLoader.load hands to onLoaded.
 */
package com.rennotia.djopusviral;

/**
 * A track that TrackLoader made available on the device: its local file.
 */
public class LoadedTrack {

    final String path;

    LoadedTrack(String path) {
        this.path = path;
    }
}
