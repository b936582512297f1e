package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app plays its sounds as audio streams; it has no podcasts.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
