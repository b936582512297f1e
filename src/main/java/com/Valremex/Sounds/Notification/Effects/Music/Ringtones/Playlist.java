package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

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
    /** Item indexes in shuffled playing order; null until shuffle() runs. */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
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
}
