/*
 * Holds a playlist track's four strings; the player activity uses path as the track's audio cache
 * key.
 */
package com.rennotia.djopusviral;

/**
 * One track of a playlist. The path is the URI the track is downloaded from.
 */
public class AudioItem {

    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
