package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of sounds with a current position, and the repeat and shuffle modes that decide
 * which sound comes next.
 */
public class Playlist {

    public enum Source { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for the next sound. AUTOMATIC: the current sound ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Identifies the playlist; here the asset folder it was built from. */
    public String playlistId;
    public String name;
    public String title;
    public String author;
    public String description;
    public String version;
    /** Asset folder of the playlist's sounds, such as "Audio531033/playlist_0". */
    public String currentPlaylist;
    /** Class name of the screen that built the playlist. */
    public String loaderName;
    public Source source = Source.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the playlist was built, in milliseconds since the epoch. */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled playing order; null until shuffle() runs, or a SHUFFLE list steps. */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a loader read from its file; context is not used.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        playlistId = read.playlistId;
        name = read.name;
        title = read.title;
        author = read.author;
        description = read.description;
        version = read.version;
        currentPlaylist = read.currentPlaylist;
        loaderName = read.loaderName;
        source = read.source;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        timestamp = loader.timestamp;
        items.addAll(read.items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Whether other holds equal items in the same order; false for null.
     */
    public boolean hasSameItems(Playlist other) {
        return other != null && items.equals(other.items);
    }

    /**
     * Index of the current item, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index current; an invalid index is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The item at index, or null when the index is invalid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random playing order of all items.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next item in playing order. When the current item ended (AUTOMATIC) and repeat
     * is ONE_TRACK it stays. Past the last item it wraps with ALL_TRACKS; otherwise a manual step
     * stays on the last item and an automatic one ends the list. Returns false when the list ended
     * or is empty.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        shuffleIfUnordered();
        if (currentIndex == -1) {
            currentIndex = orderToIndex(0);
            return true;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = indexToOrder(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                return advanceType == AdvanceType.MANUAL;
            }
        }
        currentIndex = orderToIndex(position);
        return true;
    }

    /**
     * Moves to the previous item in playing order; before the first item it wraps with
     * ALL_TRACKS and stays otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        shuffleIfUnordered();
        if (currentIndex == -1) {
            currentIndex = orderToIndex(0);
            return;
        }
        int position = indexToOrder(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = orderToIndex(position);
    }

    /**
     * A SHUFFLE list whose order is missing or does not match its items gets a new order.
     */
    private void shuffleIfUnordered() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    private int orderToIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private int indexToOrder(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Playlists of this app go through the playlist manager: loaded from the saved file, else
     * expanded from the resource arrays and saved.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Checks nothing: a playlist holds no state shared between instances.
     */
    public static void verify() {
    }

    /**
     * Builds a playlist from a folder and parallel arrays of track files, titles, descriptions
     * and type names.
     */
    public static class Builder {

        public enum DataLocation { RESOURCES }

        public String path;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String loaderName;
        public DataLocation dataLocation = DataLocation.RESOURCES;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One item per file; the other arrays are read at the same index. A type name is an
         * AudioItem.Type name.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(AudioItem.Type.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.name = path;
            playlist.currentPlaylist = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loaderName = loaderName;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. load reads the
     * playlist that Playlist(PlaylistLoader, Context) takes; save writes the one it was made with.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED }

        /** Set to CANCELLED by other threads to stop a load between items. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads filename from the app's files folder. A missing file throws FileNotFoundException
         * and a file that is not a playlist throws IOException, both leaving the state FAILED. A
         * cancel stops it between items, leaving the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(read(context, filename));
                Playlist read = new Playlist();
                read.playlistId = json.optString("playlistId", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.version = json.optString("version", null);
                read.currentPlaylist = json.optString("currentPlaylist", null);
                read.loaderName = json.optString("loaderName", null);
                read.source = Source.valueOf(json.getString("source"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(object.getString("type")),
                            object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    read.items.add(item);
                }
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static String read(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist to filename in the app's files folder, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("currentPlaylist", playlist.currentPlaylist);
                json.put("loaderName", playlist.loaderName);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("type", item.type.name());
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file: " + filename, e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist's items from parallel arrays of track files, titles, descriptions and type
     * names, for the playlist with the given id and asset folder name.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING }

        public volatile ExpanderState state = ExpanderState.PENDING;
        private volatile boolean cancelled;
        private final String playlistId;
        /** The asset folder of the playlist's sounds. */
        private final String name;
        public String title;
        public String author;
        public String description;
        public String version;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Asks a running expand to stop before its next item.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * One item per file; the other arrays are read at the same index, and a type name is an
         * AudioItem.Type name. Stops early when cancelled. Returns this expander.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    break;
                }
                items.add(new AudioItem(AudioItem.Type.valueOf(trackTypes[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * The expanded playlist; its sounds are in the asset folder named by name.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.currentPlaylist = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
