package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files folder, and
 * broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService: it goes to the foreground at once, before its turn on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, android.R.drawable.ic_menu_save));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(map, getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The cache file format: a JSON array of the entries in order of use, each an object of the
     * uri and its CacheItem fields. AudioCacheLoader.read reads it back.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.getItems().entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                .put("uri", entry.getKey())
                .put("localPath", item.localPath)
                .put("downloaded", item.downloaded)
                .put("status", item.status.name())
                .put("priority", item.priority)
                .put("position", item.position));
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(entries.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * The small notification the cache services show while in the foreground, on the channel
     * AudioCacheService makes.
     */
    static Notification foregroundNotification(Context context, int icon) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(icon)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }
}
