package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: what the cache knows of one uri.
 */
public class CacheItem {

    /**
     * Where an entry stands in its download and playback.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the uri's file is in the cache folder. */
    public boolean downloaded;
    /** Name of the uri's file in the cache folder; "" until one is given. */
    public String localPath = "";
    public Status status = Status.NONE;
    /** When the map is full, entries of the lowest priority are dropped first. */
    public int priority;
    /** Playback position in milliseconds. */
    public int position;

    /**
     * A new item that stands for an uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.localPath = localPath;
        item.status = status;
        item.priority = priority;
        item.position = position;
        return item;
    }
}
