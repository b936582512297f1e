package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A live stream server's listener statistics, as its 7.html page gives them.
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    /**
     * The values in the page's order.
     */
    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong != null ? currentSong : "";
    }

    /**
     * The one instance that stands for no statistics; callers compare against it by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The song now playing, empty when unknown.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
