package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the sounds of a playlist.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** Playlists the playlist manager reported, by id. */
    private static final Map<String, Playlist> playlists = new HashMap<>();

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        synchronized (playlists) {
            playlists.put(playlist.playlistId, playlist);
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        synchronized (playlists) {
            playlists.put(playlist.playlistId, playlist);
        }
    }

    /**
     * The playlist the manager reported under id, or null.
     */
    static Playlist findPlaylist(String id) {
        synchronized (playlists) {
            return playlists.get(id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
