/*
 * Holds the cache record of one source URI, whose status moves through the Status values as a
 * download is queued, runs and ends; copy hands out a detached snapshot.
 */
package com.rennotia.djopusviral;

/**
 * One entry of an AudioCacheMap: the cached file of a source URI and its download state.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int size;
    int progress;

    /**
     * A fresh item with no file, as returned when there is no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, a String or an enum, so copying field by field fully detaches
     * the result from this item.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = this.fileName;
        item.cached = this.cached;
        item.status = this.status;
        item.size = this.size;
        item.progress = this.progress;
        return item;
    }
}
