package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A screen's listener to the audio cache's status changes.
 */
public interface CacheListener extends AudioCacheInterface.StatusListener {
}
