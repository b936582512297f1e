package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY as downloaded to the file PATH in the map registered under AUDIO_CACHE_FILENAME, else in
 * that cache file read from the files folder, and saves the file. It broadcasts SAVED (with KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED (the file at PATH is gone) or ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService: it goes to the foreground at once, before its turn on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String alias = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        File file = new File(path);
        String result = "SAVED";
        if (!file.exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(alias);
                File cacheFile = getFileStreamPath(alias);
                if (map == null) {
                    map = cacheFile.exists() ? AudioCacheLoader.read(cacheFile)
                        : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                map.setFileName(key, file.getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(map, cacheFile);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        if (result.equals("SAVED")) {
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
