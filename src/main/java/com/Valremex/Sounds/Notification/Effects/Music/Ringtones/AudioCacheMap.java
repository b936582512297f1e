package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries by uri, at most capacity of them. Entries are kept in order of use: each
 * change moves its entry to the end. When the map is full, the first entry of the lowest priority
 * is dropped, and its downloaded file removed. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped entry is removed.
     */
    public interface FileRemovalListener {
        /**
         * uri is the entry's uri, filepath its file; removed is true when the file is gone.
         */
        void onFileRemoved(String uri, String filepath, boolean removed);
    }

    /** A map that holds nothing; users replace it with a map of their own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileRemovalListener removalListener;
    public AudioCacheInterface.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        setStatus(uri, Integer.MAX_VALUE, status);
    }

    /**
     * Sets the status and puts the entry at index in the order of use (0 is dropped first).
     */
    public void setStatus(String uri, int index, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = use(uri, index);
            old = item.status;
            item.status = status;
        }
        AudioCacheInterface.StatusListener listener = statusListener;
        if (old != status && listener != null) listener.onStatusChanged(uri, status);
        trim(uri);
    }

    public void setCached(String uri, boolean cached) {
        synchronized (this) {
            use(uri, Integer.MAX_VALUE).downloaded = cached;
        }
        trim(uri);
    }

    public void setPriority(String uri, int priority) {
        synchronized (this) {
            use(uri, Integer.MAX_VALUE).priority = priority;
        }
        trim(uri);
    }

    public void setFileName(String uri, String name) {
        synchronized (this) {
            use(uri, Integer.MAX_VALUE).localPath = name;
        }
        trim(uri);
    }

    public void setPosition(String uri, int position) {
        synchronized (this) {
            use(uri, Integer.MAX_VALUE).position = position;
        }
        trim(uri);
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.localPath : "";
    }

    /**
     * Full path of the uri's file in the cache folder; "" while it has no file name.
     */
    public String getPath(String uri) {
        String name = getFileName(uri);
        return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * The cache folder: "audio" in the application's cache directory. It may not exist yet.
     */
    public String getDirectory() {
        Context context = AppContext.get();
        return (context != null) ? new File(context.getCacheDir(), "audio").getAbsolutePath() : "";
    }

    /**
     * The local file name for an uri: the md5 of the uri, in hex.
     */
    public String createFileName(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) name.append(String.format("%02x", b & 0xff));
            return name.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Folds other's entries into this map, as the latest used. Where both hold an uri, other's
     * entry wins, but a downloaded file recorded only here is kept.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others = other.getItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.remove(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && mine.downloaded && !item.downloaded) {
                    item.downloaded = true;
                    item.localPath = mine.localPath;
                }
                items.put(entry.getKey(), item);
            }
        }
        trim(null);
    }

    /**
     * Copies of the entries in order of use, for saving.
     */
    synchronized Map<String, CacheItem> getItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The uri's entry, made if missing, moved to index in the order of use. Callers hold the lock.
     */
    private CacheItem use(String uri, int index) {
        CacheItem item = items.remove(uri);
        if (item == null) item = new CacheItem();
        index = Math.max(index, 0);
        if (index >= items.size()) {
            items.put(uri, item);
        } else {
            List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
            items.clear();
            for (int i = 0; i < entries.size(); i++) {
                if (i == index) items.put(uri, item);
                items.put(entries.get(i).getKey(), entries.get(i).getValue());
            }
        }
        return item;
    }

    /**
     * Drops entries past capacity, never keep, and removes their downloaded files.
     */
    private void trim(String keep) {
        List<String> uris = new ArrayList<>();
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            while (items.size() > capacity) {
                String victim = null;
                int lowest = Integer.MAX_VALUE;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (!ObjectUtils.equal(entry.getKey(), keep) && (victim == null || entry.getValue().priority < lowest)) {
                        victim = entry.getKey();
                        lowest = entry.getValue().priority;
                    }
                }
                if (victim == null) break;
                uris.add(victim);
                dropped.add(items.remove(victim));
            }
        }
        for (int i = 0; i < uris.size(); i++) {
            CacheItem item = dropped.get(i);
            if (item.downloaded && item.localPath.length() > 0) {
                File file = new File(getDirectory(), item.localPath);
                boolean removed = !file.exists() || file.delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) listener.onFileRemoved(uris.get(i), file.getAbsolutePath(), removed);
            }
        }
    }
}
