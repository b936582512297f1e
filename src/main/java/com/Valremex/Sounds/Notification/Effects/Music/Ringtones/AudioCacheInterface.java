package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The audio cache as its users see it; AudioCacheService implements it.
 */
public interface AudioCacheInterface {

    /**
     * Told when the status of a cache entry changes.
     */
    interface StatusListener {
        void onStatusChanged(String path, CacheItem.Status status);
    }
}
