/*
 * Holds the in-memory AudioCacheMap for the current cache file and drives downloads, loads and
 * saves by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services with intents. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. Those receivers update the map, the pending-download set and the
 * foreground notification, then re-announce events as AudioCache.broadcast.* local broadcasts.
 * Maps are shared through a static registry keyed by file name, and startSaving fills it before it
 * starts the saver. currentFilename, loadingFilename and savingFilename allow one load and one
 * save per name at a time. Each startForegroundNotification is balanced by a finishDownload, which
 * saves a dirty cache once the count drops to zero.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
     * switchCache and in onCreate.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Static registry shared by every instance and by static callers of getCacheMap.
     * registerCacheMap creates it lazily. ConcurrentHashMap rejects null keys and values, and
     * registerCacheMap screens out both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /*
     * AudioCacheMap.FileRemovalListener: deleteListener
     * Listens for success/error messages for file deletions
     */
    private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(final String uri, final String filepath, final boolean removed) {
            // Both outcomes go out as local broadcasts. A failed removal sends ERROR with the uri
            // in the FILE extra and a formatted message naming the file path.
            if (removed) {
                broadcastDeleted(uri, filepath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /*
     * Our cache map used for tracking purposes
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
        getCacheCapacity(),
        // set the listener to receive removal events
        deleteListener
    );

    /*
     * AudioCacheInterface.StatusListener: statusBroadcaster
     * Broadcasts cache entry status change to interested parties.
     */
    private StatusListener statusBroadcaster = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.Status status) {
            // Every status change counts as activity, so isCacheDirty turns true and the next
            // saveCurrentCache writes the map.
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", path);
            // Needs localBroadcastManager, which is only set in onCreate. The local broadcast
            // always goes out before the optional direct listener is told.
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(path, status);
        }
    };
    private StatusListener statusListener;


    /**
     * These setters forward to the current map. They do nothing once onDestroy has set cacheMap to
     * null, and any status callbacks the map makes go to whichever listener is attached to it at
     * that time.
     */
    public final void setItemStatus(String path, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(path, status);
    }
    public final void setItemStatusAt(String path, int index, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(path, index, status);
    }
    public final void setItemPinned(String path, boolean value) {
        if (cacheMap != null) cacheMap.setCached(path, value);
    }
    public final void setItemPriority(String path, int value) {
        if (cacheMap != null) cacheMap.setPriority(path, value);
    }
    /**
     * Keeps the playback position, in milliseconds, in the item's cache entry.
     */
    public final void setPlaybackPosition(AudioItem item, int position) {
        // Keyed by item.uri, the same key used for downloads and deletes. A null item or a missing
        // map is ignored.
        if (cacheMap != null && item != null) cacheMap.setPosition(item.uri, position);
    }

    public final CacheItem getItem(String path) {
        // With no map this returns CacheItem.empty() rather than null, so callers can read the
        // result without a null check.
        if (cacheMap != null) return cacheMap.getItem(path);
        return CacheItem.empty();
    }
    public final boolean hasItem(String path) {
        // Both lookups report false when there is no map, so after onDestroy every item looks
        // absent and uncached.
        return (cacheMap != null && cacheMap.contains(path));
    }

    public final boolean isItemCached(String path) {
        return (cacheMap != null && cacheMap.isCached(path));
    }
    public final String getItemPath(String path) {
        // An empty string stands for "no map" here and in getItemFileName. Callers cannot tell it
        // apart from an entry that has no path.
        if (cacheMap != null) return cacheMap.getPath(path);
        return "";
    }
    public final String getItemFileName(String path) {
        if (cacheMap != null) return cacheMap.getFileName(path);
        return "";
    }
    /**
     * Full path in the cache folder of a file name held in CacheItem.localPath.
     */
    public final String getLocalPath(String fileName) {
        // Resolves the name against the directory of the current map, so the result changes
        // whenever switchCache or mergeCache installs another map.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Name of the cache file backing cacheMap, set at the end of switchCache. downloadFile tags
     * each download with it, and the downloader and loader receivers compare incoming names
     * against it.
     */
    String currentFilename = "";

    // for incomplete loads
    private String queuedFilename = "";
    /**
     * Name of the load now running. loadCache will not start a second load of the same name until
     * a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result, or onCreate or onDestroy, resets it to
     * an empty string. It holds null until onCreate runs.
     */
    private String loadingFilename;

    // for incomplete saves
    private long lastActivityTime;
    /**
     * Dirty tracking compares lastActivityTime with this value. Both start at 0, so a new service
     * is clean until its first status change, load or merge. Example: activity at 5000 ms with the
     * last save at 0 is dirty. A save begun at 6000 ms that succeeds sets this to 6000, and the
     * cache is clean again.
     */
    private long lastSavedTime;
    /**
     * startSaving rejects a name equal to this, so only one save per name runs at a time. The
     * saver receiver clears it on SAVED, CANCELLED or ERROR for the same name.
     */
    private String savingFilename;
    /**
     * Time the current save started. The SAVED handler copies it into lastSavedTime, so any change
     * made while the save runs still leaves the cache dirty.
     */
    private long savingTime;

    // remembers cache files that were not found
    private static final String STATE_PREFS_NAME = "AudioCacheService";
    /**
     * Reads the notfound_<name> flag that markNotFound writes. An empty name is never looked up
     * and returns false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
            return (sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + filename, false));
        }
        return false;
    }

    /**
     * Stores notfound_<name> as true with apply(), which updates the in-memory preferences at once
     * and writes to disk in the background. Null and empty names are ignored, and nothing in this
     * class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editPrefs = sharedPreferences.edit();
                if (editPrefs != null) {
                    editPrefs.putBoolean("notfound_" + filename, true);
                    editPrefs.apply();
                }
            }
        }
    }
    /**
     * Folds the map registered under filename into the current cache. It refuses an empty name or
     * the current file's own name, and returns false when nothing is registered under that name.
     * On success the loaded map becomes current and is re-registered under currentFilename. The
     * source file is then deleted and flagged as not found, and its name is dropped from the
     * registry.
     */
    private boolean mergeCache(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loaded = getCacheMap(filename);
            if (loaded != null) {
                result = true;
                // Both listeners are attached before the loaded map becomes current, so its status
                // and removal events reach this service from then on.
                loaded.removalListener = deleteListener;
                loaded.statusListener = statusBroadcaster;
                // merge is called on the loaded map with the current map as its argument, and the
                // loaded map then replaces the field. The check skips self-merging and a missing
                // current map.
                if (loaded != cacheMap && cacheMap != null) loaded.merge(cacheMap);
                cacheMap = loaded;
                // Re-registering under currentFilename means a later startSaving for the current
                // name writes this merged map and not the one it replaced.
                registerCacheMap(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background, and its result is ignored.
                final String filepath = getFileStreamPath(filename).getAbsolutePath();
                if (new File(filepath).exists()) new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(filepath);

                // After the merge, wasNotFound reports true for this name.
                markNotFound(this, filename);

                // Passing null removes the registry entry, so getCacheMap(filename) returns null
                // from now on.
                registerCacheMap(filename, null);
            }
        }
        return result;
    }
    private boolean isCacheDirty() {
        // Example: with lastActivityTime at 7000 and lastSavedTime at 7000, the cache is clean and
        // saveCurrentCache does nothing.
        return lastActivityTime > lastSavedTime;
    }
    private void saveCurrentCache() {
        if (isCacheDirty()) {
            // startSaving does its own checks too: nothing is saved when currentFilename is empty
            // or a save of the same name is already running.
            startSaving(currentFilename, cacheMap);
        }
    }

    void saveCache(String alias) {
        // Unlike saveCurrentCache, this does not check whether the cache is dirty. The SAVE_CACHE
        // command does that check itself when ONLY_IF_CHANGED is set.
        startSaving(alias, cacheMap);
    }
    /**
     * A null map unregisters the name. A null or empty name is ignored, because the registry
     * cannot hold a null key and an empty one would never be looked up by getCacheMap.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (audioCacheMap != null) cacheMaps.put(filename, audioCacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any registry exists, and for names never
        // registered or since removed.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * With nothing registered under filename, this installs and registers a new empty map and
     * starts an asynchronous load. The old map's entries are not carried over, and the old map
     * stays registered under its own name. With a map already registered, that map gets this
     * service's listeners and becomes current. When nonEmpty is true and the map differs from the
     * current one, it is first merged with the current map.
     */
    void switchCache(String filename, boolean nonEmpty) {
        AudioCacheMap loaded = getCacheMap(filename);
        if (loaded == null) {
            cacheMap = new AudioCacheMap(
                getCacheCapacity(),
                deleteListener
            );
            // A map made here needs statusBroadcaster attached by hand. The field-initialized map
            // gets it in onCreate.
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(filename, cacheMap);
            // The LOADED handler only acts when its name equals currentFilename. That field is set
            // at the end of this method, after the load has been started.
            loadCache(filename);
        } else {
            loaded.removalListener = deleteListener;
            loaded.statusListener = statusBroadcaster;
            // The LOADED handler passes nonEmpty as true. If the registered map is the same
            // placeholder created in the first branch, loaded equals cacheMap and nothing is
            // merged.
            if (nonEmpty && cacheMap != null && loaded != cacheMap) loaded.merge(cacheMap);
            cacheMap = loaded;
        }
        currentFilename = filename;
    }

    /**
     * Detaches this service's listeners from the map registered under filename, as onDestroy does
     * for the current map. The map stays registered, so a save queued for it still finds it.
     */
    void closeCache(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.removalListener = null;
        }
    }

    void loadCache(String filename) {
        // Skips null or empty names and a load of the same name already running. Loads of
        // different names are not blocked.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly also satisfies a queued request for the same name, so the
            // queue is cleared and the load is not started twice.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * The cacheMap parameter shadows the field; saveCache and saveCurrentCache pass the field. The
     * map is registered under filename before the saver starts, so getCacheMap(filename) returns
     * it. Because of the savingFilename check, a second save of the same name is dropped, not
     * queued, while the first runs.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();

            // Started as a foreground service, so on Android 8.0 and later the saver must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public final String getCacheDirectory() {
        // An empty string when there is no map, for example after onDestroy.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }


    /*
     * Asks the AudioCacheUpdater to record a finished download in the given cache file.
     */
    private void startUpdater(
        String alias,
        String uri,
        String path,
        Intent autoPlayIntent
    ) {
        // All three strings must be non-empty, or no updater request is sent.
        if (
            alias != null && !alias.isEmpty()
                && uri != null && !uri.isEmpty()
                && path != null && !path.isEmpty()
        ) {
            Intent intent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

            // Copies every extra from the downloader's broadcast, including AUTOPLAY and
            // AUTOPLAY_INTENT, so the autoplay data travels with the request.
            if (autoPlayIntent != null) intent.putExtras(autoPlayIntent.getExtras());

            // These three are written after putExtras, so they win over any copied extra with the
            // same key.
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", alias);
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);

            ContextCompat.startForegroundService(this, intent);
        }
    }



    /*
     * Notification handling
     */
    private int activeDownloads;
    /**
     * Created once and reused. setContentText and setProgress change this shared builder, so a
     * later build keeps the last progress unless it is set again. downloadFile resets only the
     * text.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The same id is used for startForeground and for progress updates, so each update replaces
     * the foreground notification in place.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * The channel with this id is created in onCreate on Android 8.0 and later, before any
     * notification uses it.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the count and is meant to be matched by one finishDownload.
        // startForeground with the same id only refreshes the notification that is already
        // showing.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }
    private void finishDownload() {
        // Example: two downloads raise the count to 2. The first finish drops it to 1 and does
        // nothing else. The second drops it to 0, saves the cache if dirty and removes the
        // notification. Extra finishes are clamped back to 0, so the count never goes negative.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }


    /*
     * Download handling
     */
    private Set<String> pendingDownloads;

    boolean isDownloading(String uri) {
        // Null-safe. A null uri or a set that is absent or empty reports false.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }
    private void addPendingDownload(String uri) {
        // Created lazily. ArraySet ignores duplicates, so adding a uri in both downloadFile and
        // the DOWNLOADING handler stores it once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // The set is dropped once empty and rebuilt by the next add.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }


    /**
     * Handles the FileDownloader's broadcasts. A download counts as the main file's when it was
     * tagged with currentFilename. Otherwise the map is only touched when the uri already exists
     * in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast has no cache file name, so only the contains check can let
            // such events through.
            boolean mainCacheFile = (filename != null && filename.equals(currentFilename));

            // Mark the item as downloading once the download has started
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // cacheMap is used without a null check. onDestroy unregisters this receiver
                // before it sets the map to null.
                if (uri != null && uri.length() > 0 && (mainCacheFile || cacheMap.contains(uri))) {
                    final String path = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // Handle successful download of our item
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if ((mainCacheFile || cacheMap.contains(uri))) {
                        final String path = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The entry is marked cached before its status becomes DOWNLOADED, so
                        // anyone reacting to the status change already sees the item as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent is ignored. The download is still recorded
                            // and announced.
                            if (pendingIntent != null) try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }


                        // This must be worked out before removePendingDownload, because
                        // isDownloading returns false once the uri is removed.
                        boolean finish = (mainCacheFile || isDownloading(uri));
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        // A download for another cache file whose uri was not pending here does
                        // not finish now. The updater receiver finishes it when the updater
                        // reports back.
                        if (finish) finishDownload();
                    }


                    // downloads for another cache file are recorded through the AudioCacheUpdater
                    if (!mainCacheFile) {
                        // A uri from another file that also exists in the current map takes both
                        // paths: the current map is updated above, and the updater is still
                        // started.
                        final String path = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The whole broadcast is passed along so startUpdater can copy its
                        // autoplay extras.
                        startUpdater(filename, uri, path, intent);
                    }
                }
            }

            // Update the progress shown in the notification
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (mainCacheFile || cacheMap.contains(uri))) {
                    // Missing extras read as 0. Both counts are cast to int for setProgress; for
                    // example, 512000 of 2048000 bytes shows a bar one quarter full.
                    final long progress = intent.getLongExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // Shows only the last path segment. For example, a/b/song.mp3 is shown as
                    // song.mp3.
                    String title = (path != null) ? getBaseName(path) : "";

                    final Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) max, (int) progress, false)
                        .build();

                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            // Handle cancelled download messages
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (mainCacheFile || cacheMap.contains(uri))) {
                    // Unlike DOWNLOADED and ERROR, a cancel is not re-broadcast here. Only the
                    // status change reaches listeners, through statusBroadcaster.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // Same order as above: finish is read before the uri leaves the pending set.
                    final boolean finish = (mainCacheFile || isDownloading(uri));
                    removePendingDownload(uri);
                    if (finish) finishDownload();
                }
            }

            // Handle error messages
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (mainCacheFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    // A non-empty message goes out as the FILE extra through the one-argument
                    // broadcastErrorMessage. Otherwise broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    final boolean finish = (mainCacheFile || isDownloading(uri));
                    removePendingDownload(uri);
                    if (finish) finishDownload();
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Handles AudioCacheSaver results. Each one is ignored unless its name equals savingFilename,
     * which also drops results for a save of a different name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // handle successful saving of our cache
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only success moves lastSavedTime, to when the save started, so changes made
                    // during the save still count. Cancel and error leave the cache dirty, so the
                    // next saveCurrentCache tries again.
                    lastSavedTime = savingTime;
                    broadcastSaved(filename);
                    // Clearing the name lets the next save of the same file start.
                    savingFilename = "";
                    // A queued load waits until the save ends, then starts here. The cancel and
                    // error branches below do the same.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Handle cancelled saves
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime alone, so the cache stays dirty.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Handle error messages
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError carries no file name, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;


    /**
     * Handles AudioCacheLoader results. With the MERGE_AND_DELETE extra, a loaded file is folded
     * into the current cache. Without it, the result belongs to the load that loadCache started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // handle loaded cache
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // When it is a merge, loadingFilename is neither checked nor changed.
                    if (intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        // merge this cache into the currentfile
                        if (mergeCache(filename)) {
                            // Marks the merged cache dirty, so the next saveCurrentCache writes
                            // it. Nothing is broadcast when mergeCache returns false.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load only takes effect when its name is still the current one.
                        // Otherwise nothing changes.
                        if (filename.equals(currentFilename)) {
                            // switchCache finds the map registered under the name. If that is not
                            // the current map, it is merged with the current one before it becomes
                            // current.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            // Setting the activity time marks the loaded state dirty, so it is
                            // written out by the next saveCurrentCache.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // handle cancel
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // Handle file is not found
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    // For a merge, a missing file is only recorded through markNotFound. Nothing
                    // is broadcast and loadingFilename is not touched.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Handle error messages
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors from merge loads are dropped. Only the load named in loadingFilename
                // reports an error.
                if (!intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;


    /*
     * AudioCacheUpdater Receiver.
     * Handles the results of downloads recorded through the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Fires when the updater has recorded a download in another cache file. Autoplay runs
            // here with the extras startUpdater copied over.
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                // Handle successful sync
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    // run our autoplay intent if it exists
                    if (intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }

                    // isDownloading stops a second finish. If the downloader receiver already
                    // finished this uri, it left the pending set, and only the DOWNLOADED
                    // broadcast is repeated.
                    if (isDownloading(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Handle cancelled download messages
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancel and error only release the foreground count. Nothing is broadcast for
                    // them here.
                    if (isDownloading(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }

            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Handle error messages
                String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Same guard as the cancel branch: only a uri still pending is finished.
                    if (isDownloading(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Returns true when the uri is already pending, when a cached copy exists on disk, or when a
     * download was started. Returns false when there is no map, the uri is null or empty, or the
     * network check fails.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending uri returns true at once, with no second notification
        // count or intent.
        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap == null) return false;

        if (uri != null && uri.length() > 0) {
            // check if we've got that item already
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                // An entry marked cached whose file no longer exists falls through and is
                // downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    // A cached file is announced with ALREADY_IN_CACHE, not DOWNLOADED. The cache
                    // check comes before the network check, so cached items work offline.
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // Returns before any notification or status change, so a failed check leaves the
            // foreground count as it was.
            if (!NetworkState.isAvailable()) return false;

            // show the download notification
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // Update status to queued
            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

            // initialize items
            File file = new File(cacheMap.getDirectory());
            // The mkdirs result is ignored. A directory that already exists is fine.
            file.mkdirs();

            // The name is stored on the entry before getPath(uri) is read for TO_PATH below.
            String md5 = cacheMap.createFileName(uri);

            cacheMap.setFileName(uri, md5);

            Intent intent = new Intent(this, FileDownloader.class);

            // Remote file location
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);

            // Local file location
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getPath(uri));

            // Only accept audio content
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");

            // Auto play after download
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);

            // The downloader's broadcasts carry this name back, and the receiver uses it to tell
            // main-file downloads from those sent to the updater.
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
            // Records when the request was made.
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

            // Supply the play intent if we're autoplaying after download
            if (autoplayIntent != null) intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

            // Overwrite
            intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", overwrite);

            // Do not attempt to download "text/html" content
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            // Sent as a list beside ACCEPT_HEADER: audio types are asked for, and an HTML response
            // is refused.
            intent.putStringArrayListExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The downloader is started as a plain service. From here on, every outcome
            // (DOWNLOADED, CANCELLED, ERROR or the updater results) must reach finishDownload to
            // balance the count added above.
            startService(intent);

            // Added after the intent is sent, so isDownloading turns true as soon as this returns.
            addPendingDownload(uri);

            return true;
        }

        return false;
    }
    public final boolean queueDownload(String uri) {
        // A queued download never overwrites, never autoplays and follows every rule of
        // downloadFile.
        return downloadFile(uri, false, false, null);
    }
    /**
     * Returns true whenever the uri is marked cached, even though the file delete runs in the
     * background and may still fail. Returns false when there is no map, the uri is empty, or the
     * uri is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap == null) return false;

        if (uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {

                final String path = cacheMap.getPath(uri);

                if (path != null && path.length() > 0) {

                    // check if we have the file
                    if (new File(path).exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // Runs after the delete finishes. On success the entry becomes
                                // uncached and READY and DELETED is broadcast. On failure the
                                // entry is left as it was and an error is broadcast.
                                if (success) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no DELETED
                        // broadcast goes out.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }

                }

                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last forward slash, or after the last backslash when there is no
     * forward slash. Examples: dir/sub/a.mp3 gives a.mp3, C:\x\b.ogg gives b.ogg, a name with no
     * separator is returned whole, and null gives an empty string.
     */
    static String getBaseName(String path) {
        if (path == null) return "";
        int position = path.lastIndexOf('/');
        if (position < 0) position = path.lastIndexOf('\\');
        return (position >= 0) ? path.substring(position + 1) : path;
    }


    /* ----- */
    /* Messaging */
    /* ----- */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Every AudioCache.broadcast.* event goes through LocalBroadcastManager with CATEGORY_DEFAULT,
     * so a receiving filter must include that category, as this class's own filters do.
     */
    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent from both the downloader and updater receivers, so a download for another cache file
     * can announce DOWNLOADED twice.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent only from the SAVED handler, after lastSavedTime has moved.
     */
    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both cancelled saves and cancelled loads, with only the file name to tell them
     * apart.
     */
    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string here, so this error names nothing.
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This variant puts the message text itself in FILE and sets no ERROR_MESSAGE.
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This variant puts the message in ERROR_MESSAGE and the identifier in FILE. The delete
        // paths pass the uri as that identifier.
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* ----- */
    /* / messaging */
    /* ----- */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because every broadcast method and receiver registration below uses
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android 8.0 and later. The channel must exist before
        // startForeground posts a notification on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance posts without sound, and the lines below turn off lights, vibration
            // and the badge and hide the notification on the lock screen.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a new one. Otherwise the
        // map from the field initializer is kept and only gets its status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(
            getCacheCapacity(),
            deleteListener
        );
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is created and registered only if it is not already set. onDestroy
        // unregisters them and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-flight names to an empty string lets the first save or load of
                // any name start.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Any load result that arrives before a load is started finds an empty name and is
                // ignored.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach a handler after cacheMap is
        // set to null below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before the map is cleared. startSaving registers the map in the static registry,
        // so the saver can still find it after this service lets it go.
        saveCurrentCache();
        if (cacheMap != null) {
            // The map may live on in the registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // No cached data is released here; the call only reaches the base class.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Unknown actions fall through and are ignored. START and SET_ITEM do nothing but make
        // sure the service is running.
        if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {

            // nothing to do
        } else if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty or missing name falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set and the cache clean, nothing is saved. Without the
            // flag, a save starts even when nothing changed.
            if (!onlyIfChanged || isCacheDirty()) saveCache(filename);

        }   else if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With no usable name at all, loadCache does nothing.
            loadCache(filename);

        }   else if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

            // nothing to do
        }   else if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped, so a refused download (no map or no network) is not
            // reported from here.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);

        }   else if (action.equals("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

            // The result is dropped here too. Deletion outcomes reach listeners only through the
            // DELETED and ERROR broadcasts.
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task does not stop the service or save the cache here.
        super.onTaskRemoved(rootIntent);
    }
}
