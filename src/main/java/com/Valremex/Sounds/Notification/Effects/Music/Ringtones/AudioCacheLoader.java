/*
 * Loads a saved cache file back into memory on the service's worker thread and reports the outcome
 * by a local broadcast. onHandleIntent looks up the file, has read parse it into a fresh
 * AudioCacheMap, then registers that map with AudioCacheService unless onDestroy has set stopped
 * meanwhile. AudioCacheUpdater also calls read when no map is registered under its cache file.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name with AudioCacheService, then broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED (the service
 * was stopped during the load) or ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(file);
                // Checked only after the whole file is parsed, so a stop during reading still
                // costs the read but leaves AudioCacheService's maps unchanged.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Passed through as given, false if absent; the loader itself never merges or deletes.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A new map (without listeners) of the entries in a file AudioCacheSaver.write wrote.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        JSONArray entries = new JSONArray(text.toString());
        // The map has no removal listener. If the file holds more entries than the capacity, each
        // setter's trim drops the lowest-priority entry and deletes its downloaded file, and no
        // listener is told; with capacity 2 and three saved entries, one entry and its file are
        // gone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String uri = entry.getString("uri");
            // Each setter moves the uri to the end of the order of use, so entries keep the file's
            // order; a uri that appears twice takes its later fields and position.
            map.setFileName(uri, entry.getString("localPath"));
            map.setCached(uri, entry.getBoolean("downloaded"));
            map.setPriority(uri, entry.getInt("priority"));
            map.setPosition(uri, entry.getInt("position"));
            map.setStatus(uri, CacheItem.Status.valueOf(entry.getString("status")));
        }
        return map;
    }
}
