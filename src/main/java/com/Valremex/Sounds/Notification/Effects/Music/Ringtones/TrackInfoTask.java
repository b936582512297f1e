package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background fetch of a track's info for the track info dialog. A cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's tags on the main thread; an absent tag is an empty string.
     */
    public interface Callback {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of the retriever's data source, empty where a tag is absent.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            tags[i] = value != null ? value : "";
        }
        return tags;
    }

    /**
     * Tags of a source that cannot be read: all empty, so the dialog falls back to the playlist's text.
     */
    static String[] noTags() {
        return new String[]{"", "", "", ""};
    }
}
